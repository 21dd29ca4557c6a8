/* Friends, contacts, user look-ups and agents endpoints of the backend stand-in (see Backend). */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class FriendApi {

    /** A friend request, pending until the one asked deals with it. */
    private static class Request {
        int id;
        String from;
        String to;
        String note;
    }

    /** The user principal has made the user agent his agent. */
    private static class Agent {
        int id;
        int principal;
        int agent;
    }

    private final Store store;
    private final List<Request> requests = new ArrayList<>();
    private final List<Agent> agents = new ArrayList<>();
    /** The platform's service accounts, everyone's default contacts. */
    private final List<Store.User> service = new ArrayList<>();

    FriendApi(Backend backend) {
        store = backend.store;
        for (JsonElement element : Catalog.load(store.url).list("service_users")) {
            JsonObject account = element.getAsJsonObject();
            Store.User user = new Store.User();
            user.id = store.nextId();
            user.phone = account.get("user_phone").getAsString();
            user.name = account.get("user_name").getAsString();
            user.portrait = account.get("user_portrait").getAsString();
            user.password = UUID.randomUUID().toString();
            store.users.put(user.phone, user);
            service.add(user);
        }
        backend.on("admin/add_friends", this::add);
        backend.on("admin/friends_request", this::waiting);
        backend.on("admin/deal", this::deal);
        backend.on("admin/friends_select", r -> Backend.fields("data", friends(store.user(r.getInt("user_id")))));
        backend.on("admin/delete_friends", this::delete);
        backend.on("admin/judge_friends", r -> Backend.fields("judge",
                store.user(r.getInt("user_id")).friends.contains(store.user(r.getInt("user_ids")).phone) ? 1 : 0));
        backend.on("admin/user_information", this::information);
        backend.on("admin/search_friends", this::search);
        backend.on("admin/contacts", this::contacts);
        backend.on("admin/administrator", r -> {
            List<Map<String, Object>> data = new ArrayList<>();
            for (Store.User user : service) data.add(bean(user));
            return Backend.fields("data", data);
        });
        backend.on("admin/create_agent", this::createAgent);
        backend.on("admin/agent_query", r -> agents(store.user(r.getInt("user_id")), true));
        backend.on("admin/agent_user_query", r -> agents(store.user(r.getInt("user_id")), false));
        backend.on("admin/del_user_agent", this::deleteAgent);
    }

    /** A user as the friend lists carry one (FriendsModel.FriendBean). */
    private static Map<String, Object> bean(Store.User user) {
        return Backend.fields("user_ids", user.id, "user_names", user.name, "user_phones", user.phone,
                "first_project", user.first_project, "user_portraits", user.portrait);
    }

    private List<Map<String, Object>> friends(Store.User user) throws Backend.Refused {
        List<Map<String, Object>> data = new ArrayList<>();
        for (String phone : user.friends) data.add(bean(store.user(phone)));
        return data;
    }

    /** A request from user_phone to user_phones, with an optional note; asking again replaces the note. */
    private Map<String, Object> add(Backend.Request r) throws Backend.Refused {
        Store.User me = store.user(r.get("user_phone"));
        Store.User other = store.user(r.get("user_phones"));
        if (me == other) throw new Backend.Refused("不能添加自己为好友");
        if (me.friends.contains(other.phone)) throw new Backend.Refused("对方已是您的好友");
        Request request = null;
        for (Request each : requests) {
            if (each.from.equals(me.phone) && each.to.equals(other.phone)) request = each;
        }
        if (request == null) {
            request = new Request();
            request.id = store.nextId();
            request.from = me.phone;
            request.to = other.phone;
            requests.add(request);
        }
        request.note = r.opt("note", "");
        return null;
    }

    /** The requests waiting for user_id, each with the requester's name and portrait. */
    private Map<String, Object> waiting(Backend.Request r) throws Backend.Refused {
        Store.User me = store.user(r.getInt("user_id"));
        List<Map<String, Object>> data = new ArrayList<>();
        for (Request request : requests) {
            if (!request.to.equals(me.phone)) continue;
            Store.User from = store.user(request.from);
            data.add(Backend.fields("friends_id", request.id, "user_id", from.id, "user_name", from.name,
                    "user_portrait", from.portrait, "user_phone", from.phone, "user_phones", me.phone, "note", request.note));
        }
        return Backend.fields("data", data);
    }

    /** agreed "2" accepts (both become friends), anything else refuses; the requester is told. */
    private Map<String, Object> deal(Backend.Request r) throws Backend.Refused {
        int id = r.getInt("friends_id");
        boolean accept = "2".equals(r.get("agreed"));
        Request request = null;
        for (Request each : requests) {
            if (each.id == id) request = each;
        }
        if (request == null) throw new Backend.Refused("该请求已处理");
        requests.remove(request);
        if (accept) {
            store.user(request.from).friends.add(request.to);
            store.user(request.to).friends.add(request.from);
            for (Request each : new ArrayList<>(requests)) {
                if (each.from.equals(request.to) && each.to.equals(request.from)) requests.remove(each);
            }
            store.pushChat(request.from, Backend.fields("kind", "contact_agreed", "from", request.to));
        } else {
            store.pushChat(request.from, Backend.fields("kind", "contact_refused", "from", request.to));
        }
        return null;
    }

    /** Ends the friendship both ways and tells the one deleted. */
    private Map<String, Object> delete(Backend.Request r) throws Backend.Refused {
        Store.User me = store.user(r.get("user_phone"));
        Store.User other = store.user(r.get("user_phones"));
        if (!me.friends.remove(other.phone)) throw new Backend.Refused("对方不是您的好友");
        other.friends.remove(me.phone);
        store.pushChat(other.phone, Backend.fields("kind", "contact_deleted", "from", me.phone));
        return null;
    }

    /** Looks up user_phone; with phone (the asker, when adding a friend) oneself and friends are refused. */
    private Map<String, Object> information(Backend.Request r) throws Backend.Refused {
        Store.User user = store.user(r.get("user_phone"));
        String phone = r.opt("phone", "");
        if (phone.equals(user.phone)) throw new Backend.Refused("不能添加自己为好友");
        if (user.friends.contains(phone)) throw new Backend.Refused("对方已是您的好友");
        return Backend.fields("data", Backend.fields("user_id", user.id, "user_name", user.name,
                "user_portrait", user.portrait, "user_phone", user.phone));
    }

    /** My friends whose name or phone contains search_friends. */
    private Map<String, Object> search(Backend.Request r) throws Backend.Refused {
        String text = r.get("search_friends").trim();
        List<Map<String, Object>> data = new ArrayList<>();
        if (!text.isEmpty()) {
            for (String phone : store.user(r.get("user_phone")).friends) {
                Store.User friend = store.user(phone);
                if (friend.name.contains(text) || friend.phone.contains(text)) data.add(bean(friend));
            }
        }
        return Backend.fields("data", data);
    }

    /**
     * One entry per phone in user_tel, in the order sent: user_status "0" not registered,
     * "1" registered (can be added), "2" already a friend (or oneself).
     */
    private Map<String, Object> contacts(Backend.Request r) throws Backend.Refused {
        Store.User me = store.user(r.get("user_phone"));
        List<Map<String, Object>> data = new ArrayList<>();
        for (String tel : r.get("user_tel").split(",")) {
            String phone = tel.replaceAll("[^0-9]", "");
            if (phone.length() == 13 && phone.startsWith("86")) phone = phone.substring(2);
            String status = !store.users.containsKey(phone) ? "0"
                    : phone.equals(me.phone) || me.friends.contains(phone) ? "2" : "1";
            data.add(Backend.fields("user_phone", tel, "user_status", status));
        }
        return Backend.fields("data", data);
    }

    /** user_id makes the friend user_ids his agent. */
    private Map<String, Object> createAgent(Backend.Request r) throws Backend.Refused {
        Store.User me = store.user(r.getInt("user_id"));
        Store.User friend = store.user(r.getInt("user_ids"));
        if (!me.friends.contains(friend.phone)) throw new Backend.Refused("只能设置好友为代理人");
        for (Agent each : agents) {
            if (each.principal == me.id && each.agent == friend.id) throw new Backend.Refused("对方已是您的代理人");
        }
        Agent agent = new Agent();
        agent.id = store.nextId();
        agent.principal = me.id;
        agent.agent = friend.id;
        agents.add(agent);
        return null;
    }

    /** mine: the agents I set (agent_query); otherwise the people I act for (agent_user_query). */
    private Map<String, Object> agents(Store.User me, boolean mine) throws Backend.Refused {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Agent agent : agents) {
            if ((mine ? agent.principal : agent.agent) != me.id) continue;
            Store.User user = store.user(mine ? agent.agent : agent.principal);
            data.add(Backend.fields("agent_id", agent.id, "user_id", user.id, "user_name", user.name,
                    "user_phone", user.phone, "user_portrait", user.portrait, "first_project", user.first_project));
        }
        return Backend.fields("data", data);
    }

    private Map<String, Object> deleteAgent(Backend.Request r) throws Backend.Refused {
        int id = r.getInt("agent_id");
        for (Agent agent : agents) {
            if (agent.id == id) {
                agents.remove(agent);
                return null;
            }
        }
        throw new Backend.Refused("代理关系不存在");
    }
}
