/* Profile, space, storage purchase and feedback endpoints of the backend stand-in (see Backend). */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.Locale;
import java.util.Map;

class UserApi {

    private static final double GB = 1073741824.0;

    private final Store store;
    private final Catalog catalog;

    UserApi(Backend backend) {
        store = backend.store;
        catalog = Catalog.load(store.url);
        backend.on("admin/show_user", this::show);
        backend.on("admin/user_show_user", r -> Backend.fields("data", profile(store.user(r.get("user_phone")))));
        backend.on("admin/update_user", this::update);
        backend.on("admin/user_space", this::space);
        backend.on("admin/product", r -> {
            // the price table the app shows: 3 months of 5, 20 and 60 G, in that order
            JsonArray data = new JsonArray();
            for (JsonElement product : catalog.list("space_products")) {
                if (product.getAsJsonObject().get("space_time").getAsInt() == 3) data.add(product);
            }
            return Backend.fields("data", data);
        });
        backend.on("admin/choose_product", r -> Backend.fields("data", product(r.getInt("space_size"), r.getInt("space_time"))));
        backend.on("admin/product_pay", this::pay);
        backend.on("admin/feedback", this::feedback);
    }

    /** A user's profile as UserModel.UserBean. */
    private static Map<String, Object> profile(Store.User user) {
        return Backend.fields("user_id", user.id, "user_name", user.name, "user_portrait", user.portrait,
                "user_phone", user.phone, "user_position", user.position, "user_working_time", user.working_time,
                "user_company", user.company_type, "user_email", user.email, "user_sex", user.sex, "user_age", user.age,
                "user_contact_phone", user.contact_phone);
    }

    /** The profile, the company types and positions to pick from, and the friend and project counts. */
    private Map<String, Object> show(Backend.Request r) throws Backend.Refused {
        Store.User user = store.user(r.getInt("user_id"));
        int projects = 0;
        for (Store.Project project : store.projects.values()) {
            if (project.members.contains(user.phone)) projects++;
        }
        return Backend.fields("data", profile(user), "position", catalog.list("positions"), "type", catalog.list("company_types"),
                "count_friends", user.friends.size(), "count_project", projects);
    }

    /** Saves the profile; sex comes as 1/2, company type and position as catalogue ids, the portrait as a data URI. */
    private Map<String, Object> update(Backend.Request r) throws Backend.Refused {
        Store.User user = store.user(r.getInt("user_id"));
        String name = r.get("user_name").trim();
        if (name.isEmpty()) throw new Backend.Refused("昵称不能为空");
        String company = r.params.containsKey("user_company")
                ? pick("company_types", "id", "name", r.getInt("user_company")) : user.company_type;
        String position = r.params.containsKey("user_position")
                ? pick("positions", "position_id", "position_name", r.getInt("user_position")) : user.position;
        String age = r.get("user_age");
        String workingTime = r.get("user_working_time");
        String contactPhone = r.get("user_contact_phone");
        String email = r.get("user_email");
        String portrait = r.params.get("user_portrait");
        if (portrait != null) {
            String path = "files/portrait/" + user.id + ".jpg";
            store.files.put(path, image(portrait));
            user.portrait = store.url + path;
        }
        String sex = r.params.get("user_sex");
        if (sex != null) user.sex = "1".equals(sex) ? "男" : "女";
        user.name = name;
        user.company_type = company;
        user.position = position;
        user.age = age;
        user.working_time = workingTime;
        user.contact_phone = contactPhone;
        user.email = email;
        return null;
    }

    /** The name of the catalogue entry with that id. */
    private String pick(String list, String idKey, String nameKey, int id) throws Backend.Refused {
        for (JsonElement element : catalog.list(list)) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.get(idKey).getAsInt() == id) return entry.get(nameKey).getAsString();
        }
        throw new Backend.Refused("参数错误" + idKey);
    }

    /** The bytes of a "data:image/...;base64," string (the app's base64 has line breaks). */
    private static byte[] image(String data) throws Backend.Refused {
        try {
            return Base64.getMimeDecoder().decode(data.substring(data.indexOf(',') + 1));
        } catch (IllegalArgumentException e) {
            throw new Backend.Refused("图片格式错误");
        }
    }

    /** Bought capacity and used space; day = days left of the bought plan. */
    private Map<String, Object> space(Backend.Request r) throws Backend.Refused {
        Store.User user = store.user(r.getInt("user_id"));
        long day = Math.max(0, (user.plan_end - System.currentTimeMillis() + 86399999) / 86400000);
        return Backend.fields("data", Backend.fields("day", String.valueOf(day),
                "user_proportion", (int) Math.min(100, user.used * 100 / (long) (user.capacity * GB)),
                "user_space", user.capacity + "G",
                "user_actual_space", String.format(Locale.ROOT, "%.2fG", user.used / GB)));
    }

    private JsonObject product(int size, int months) throws Backend.Refused {
        for (JsonElement element : catalog.list("space_products")) {
            JsonObject product = element.getAsJsonObject();
            if (product.get("space_size").getAsInt() == size && product.get("space_time").getAsInt() == months) return product;
        }
        throw new Backend.Refused("没有该套餐");
    }

    /** Records an order for size G over months and returns the order string for the payment SDK. */
    private Map<String, Object> pay(Backend.Request r) throws Backend.Refused {
        Store.User user = store.user(r.getInt("user_id"));
        JsonObject product = product(r.getInt("space_size"), r.getInt("space_time"));
        String order = "out_trade_no=" + System.currentTimeMillis() + store.nextId()
                + "&subject=" + product.get("space_size").getAsInt() + "G空间" + product.get("space_time").getAsInt() + "个月"
                + "&total_amount=" + product.get("space_price").getAsString() + "&buyer=" + user.phone;
        store.orders.add(order);
        Backend.log("order " + order);
        return Backend.fields("data", order);
    }

    private Map<String, Object> feedback(Backend.Request r) throws Backend.Refused {
        String content = r.get("feed_content").trim();
        if (content.isEmpty()) throw new Backend.Refused("请填写内容");
        String phone = r.get("user_phone");
        String path = null;
        if (r.params.containsKey("feed_img")) {
            path = "files/feedback/" + (store.feedback.size() + 1) + ".jpg";
            store.files.put(path, image(r.params.get("feed_img")));
        }
        store.feedback.add(new String[]{phone, content, path});
        Backend.log("feedback from " + phone + ": " + content);
        return null;
    }
}
