/*
 * Chat paths (the chat SDK stand-in's server side) endpoints of the backend stand-in (see Backend):
 * login, sending messages, contact invitations, the groups (projects) of a user, the poll that
 * hands a client its queued events (Store.chatEvents), and a user's chat history (Store.chatHistory).
 */
package backend;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class ChatApi {

    private final Backend backend;
    private final Store store;

    ChatApi(Backend backend) {
        this.backend = backend;
        store = backend.store;
        backend.on("chat/login", this::login);
        backend.on("chat/send", this::send);
        backend.on("chat/invite", this::invite);
        backend.on("chat/poll", this::poll);
        backend.on("chat/groups", this::groups);
        backend.on("chat/history", this::history);
    }

    /** Any registered phone may log in; the chat password is not checked. */
    private Map<String, Object> login(Backend.Request r) throws Backend.Refused {
        store.user(r.get("user"));
        return null;
    }

    /** Queues a "message" event for the peer, or for every other member of the group. */
    private Map<String, Object> send(Backend.Request r) throws Backend.Refused {
        String from = store.user(r.get("from")).phone;
        String to = r.get("to");
        String chatType = r.get("chat_type");
        List<String> receivers;
        if ("groupchat".equals(chatType)) {
            receivers = store.groupMembers(to);
            if (!receivers.contains(from)) throw new Backend.Refused("不在该群组中");
        } else {
            receivers = Collections.singletonList(store.user(to).phone);
        }
        String msgId = r.get("msg_id");
        String type = r.get("type");
        String body = r.get("body");
        if ("image".equals(type)) {
            // the image comes along (Base64); the message carries its URL on this server instead of the sender's path
            String name = new File(body).getName();
            String path = "files/chat/" + msgId + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
            store.files.put(path, Base64.getDecoder().decode(r.get("file")));
            body = backend.url() + path;
        }
        Map<String, Object> event = Backend.fields("kind", "message", "msg_id", msgId, "from", from, "to", to,
                "chat_type", chatType, "type", type, "body", body, "time", System.currentTimeMillis());
        store.keepChat(from, event);
        for (String phone : receivers) {
            if (!phone.equals(from)) store.pushChat(phone, event);
        }
        return null;
    }

    /** Queues a "contact_invited" event for the invited user. */
    private Map<String, Object> invite(Backend.Request r) throws Backend.Refused {
        String from = store.user(r.get("from")).phone;
        String to = store.user(r.get("to")).phone;
        store.pushChat(to, Backend.fields("kind", "contact_invited", "from", from, "reason", r.get("reason")));
        return null;
    }

    /** Hands over the caller's queued events and clears them; the messages among them join the caller's history. */
    private Map<String, Object> poll(Backend.Request r) throws Backend.Refused {
        String user = store.user(r.get("user")).phone;
        List<Map<String, Object>> events = store.chatEvents.remove(user);
        if (events == null) events = new ArrayList<>();
        for (Map<String, Object> event : events) {
            if ("message".equals(event.get("kind"))) store.keepChat(user, event);
        }
        return Backend.fields("events", events);
    }

    /** The caller's chat history: the messages sent and those delivered by the poll, oldest first. */
    private Map<String, Object> history(Backend.Request r) throws Backend.Refused {
        List<Map<String, Object>> history = store.chatHistory.get(store.user(r.get("user")).phone);
        return Backend.fields("messages", history == null ? new ArrayList<Map<String, Object>>() : new ArrayList<>(history));
    }

    /** The groups of the caller: group_id and name of each project the caller is a member of. */
    private Map<String, Object> groups(Backend.Request r) throws Backend.Refused {
        String user = store.user(r.get("user")).phone;
        List<Map<String, Object>> groups = new ArrayList<>();
        for (Store.Project project : store.projects.values()) {
            if (project.members.contains(user)) {
                groups.add(Backend.fields("group_id", project.group_id, "group_name", project.name));
            }
        }
        return Backend.fields("data", groups);
    }
}
