/*
 * Catalogue data of the backend stand-in (see Backend), read from catalog.json beside it, and the
 * endpoints that serve it: adverts, industries, services and experts, plus each user's collected experts.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

class Catalog {

    private static final int PER_PAGE = 10;

    private JsonObject data;
    private String url;
    /** The experts each user collected (by user id): expert id -> when. */
    private final Map<Integer, Map<Integer, String>> collects = new HashMap<>();

    /** Reads the data file; its "{url}" marks stand for this server's own address. */
    static Catalog load(String url) {
        Catalog catalog = new Catalog();
        Scanner scanner = new Scanner(Catalog.class.getResourceAsStream("/backend/catalog.json"), "UTF-8").useDelimiter("\\A");
        catalog.data = Backend.GSON.fromJson(scanner.next().replace("{url}", url), JsonObject.class);
        catalog.url = url;
        return catalog;
    }

    JsonArray list(String name) {
        return data.getAsJsonArray(name);
    }

    void register(Backend backend) {
        Store store = backend.store;
        // adverts of one position: GET api/adv?advposition=N; expert adverts carry their expert
        backend.on("api/adv", r -> {
            JsonArray adverts = new JsonArray();
            for (JsonElement element : list("adverts")) {
                JsonObject advert = element.getAsJsonObject().deepCopy();
                if (r.opt("advposition", "1").equals(advert.get("advposition").getAsString())) {
                    int expert = advert.get("experts_id").getAsInt();
                    if (expert != 0) advert.add("experts", summary(expert(expert)));
                    adverts.add(advert);
                }
            }
            return Backend.fields("data", adverts);
        });
        // the expert tabs; the first one labels the home tab
        backend.on("api/industry", r -> Backend.fields("data", list("industries")));
        backend.on("api/sers", r -> Backend.fields("data", list("services")));
        backend.on("api/indexskill", r -> {
            JsonArray experts = new JsonArray();
            for (JsonElement expert : list("experts")) experts.add(summary(expert.getAsJsonObject()));
            return Backend.fields("data", experts);
        });
        // one industry's experts, PER_PAGE a page: GET api/experts?page=N&industryid=M; or those
        // whose name, title or nickname holds keyword (the search): GET api/experts?page=N&keyword=K
        backend.on("api/experts", r -> {
            String keyword = r.opt("keyword", "");
            int industry = keyword.isEmpty() ? r.getInt("industryid") : 0;
            int page = Math.max(1, r.getInt("page"));
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement element : list("experts")) {
                JsonObject expert = element.getAsJsonObject();
                if (keyword.isEmpty() ? expert.get("industry_id").getAsInt() == industry
                        : (expert.get("name").getAsString() + expert.get("title").getAsString()
                        + expert.get("nickname").getAsString()).contains(keyword)) found.add(expert);
            }
            int from = (page - 1) * PER_PAGE;
            int last = Math.max(1, (found.size() + PER_PAGE - 1) / PER_PAGE);
            JsonArray experts = new JsonArray();
            for (int i = from; i < Math.min(found.size(), from + PER_PAGE); i++) experts.add(summary(found.get(i)));
            String link = url + "api/experts?" + (keyword.isEmpty() ? "industryid=" + industry : "keyword=" + keyword) + "&page=";
            return Backend.fields("data", Backend.fields("current_page", page, "from", experts.size() > 0 ? from + 1 : null, "last_page", last,
                    "next_page_url", page < last ? link + (page + 1) : null, "per_page", PER_PAGE,
                    "prev_page_url", page > 1 ? link + (page - 1) : null, "to", experts.size() > 0 ? from + experts.size() : null,
                    "total", found.size(), "data", experts));
        });
        // GET api/expertinfo?userid=&experid=: the expert, his skills and whether I collected him
        backend.on("api/expertinfo", r -> {
            JsonObject expert = expert(r.getInt("experid")).deepCopy();
            expert.addProperty("islove", collected(r.getInt("userid")).containsKey(expert.get("experts_id").getAsInt()) ? 1 : 0);
            return Backend.fields("data", expert);
        });
        // GET api/dolove?userid=&expertsid=: collects the expert, or drops him if collected
        backend.on("api/dolove", r -> {
            int user = store.user(r.getInt("userid")).id;
            int expert = expert(r.getInt("expertsid")).get("experts_id").getAsInt();
            Map<Integer, String> mine = collected(user);
            if (mine.remove(expert) == null) {
                mine.put(expert, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            }
            collects.put(user, mine);
            return Backend.fields("islove", mine.containsKey(expert) ? 1 : 0);
        });
        // GET api/collect?userid=: my collected experts, created_at = when collected
        backend.on("api/collect", r -> {
            JsonArray experts = new JsonArray();
            for (Map.Entry<Integer, String> entry : collected(store.user(r.getInt("userid")).id).entrySet()) {
                JsonObject expert = summary(expert(entry.getKey()));
                expert.addProperty("created_at", entry.getValue());
                experts.add(expert);
            }
            return Backend.fields("data", Backend.fields("data", experts));
        });
    }

    private JsonObject expert(int id) throws Backend.Refused {
        for (JsonElement expert : list("experts")) {
            if (expert.getAsJsonObject().get("experts_id").getAsInt() == id) return expert.getAsJsonObject();
        }
        throw new Backend.Refused("专家不存在");
    }

    private Map<Integer, String> collected(int user) {
        Map<Integer, String> mine = collects.get(user);
        return mine == null ? new LinkedHashMap<Integer, String>() : mine;
    }

    /** An expert as the lists carry one (ExpertModel), with how many users collected him. */
    private JsonObject summary(JsonObject expert) {
        JsonObject item = new JsonObject();
        for (String key : new String[]{"experts_id", "img", "name", "title", "nickname", "created_at"}) {
            item.add(key, expert.get(key));
        }
        int id = expert.get("experts_id").getAsInt();
        int count = 0;
        for (Map<Integer, String> mine : collects.values()) {
            if (mine.containsKey(id)) count++;
        }
        item.addProperty("collectNum", count);
        return item;
    }
}
