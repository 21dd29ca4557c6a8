/* Projects, members, roles, invitations and join requests endpoints of the backend stand-in (see Backend). */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class ProjectApi {

    /** A user waiting to come into a project: invited by a member, or asking in by the project's code. */
    static class Pending {
        int member_id;
        int project_id;
        String phone;
        int role;
        /** Who invited (a phone); null for a join request. */
        String inviter;
    }

    private final Store store;
    private final Catalog catalog;
    private final List<Pending> invitations = new ArrayList<>();
    private final List<Pending> requests = new ArrayList<>();

    ProjectApi(Backend backend) {
        store = backend.store;
        catalog = Catalog.load(store.url);
        backend.on("admin/project_category", r -> Backend.fields("data", catalog.list("categories")));
        backend.on("admin/project_address", r -> Backend.fields("data", catalog.list("addresses")));
        backend.on("admin/user_founder", this::found);
        // my projects, the ones I take part in, both; search looks among the ones I take part in
        backend.on("admin/project_member", r -> list(r, true, false));
        backend.on("admin/user_participate", r -> list(r, false, true));
        backend.on("admin/user_all_project", r -> list(r, true, true));
        backend.on("admin/project_search", r -> list(r, false, true));
        backend.on("admin/project_first", this::first);
        backend.on("admin/project_member_user", this::members);
        backend.on("admin/project_collection", this::collection);
        backend.on("admin/invitation", this::invite);
        backend.on("admin/project_join", r -> admit(invitations, r));
        backend.on("admin/add_project", this::ask);
        backend.on("admin/project_join_query", this::requests);
        backend.on("admin/project_add_join", r -> admit(requests, r));
        backend.on("admin/project_exit", this::exit);
        backend.on("admin/update_role", this::updateRole);
        backend.on("admin/project_del", this::dissolve);
    }

    /** Creates a project: the founder is the user, or with project_founder "1" the one an agent acts for. */
    private Map<String, Object> found(Backend.Request r) throws Backend.Refused {
        Store.User founder = store.user("1".equals(r.get("project_founder")) ? r.get("agent_phone") : r.get("project_phone"));
        Store.Project project = new Store.Project();
        project.name = r.get("project_name").trim();
        if (project.name.isEmpty()) throw new Backend.Refused("请填写项目名");
        project.category = r.getInt("project_type_id");
        project.address = r.getInt("project_address");
        project.id = store.nextId();
        project.group_id = String.valueOf(store.nextId());
        project.founder = founder.phone;
        project.created_at = FileApi.now();
        project.members.add(founder.phone);
        project.roles.put(founder.phone, 0);
        // [{"project_member_phone":138..., "role":2, "project_member_id":7, "first_project":1}, ...]
        for (JsonElement element : Backend.GSON.fromJson(r.opt("project_member", "[]"), JsonArray.class)) {
            JsonObject member = element.getAsJsonObject();
            Store.User user = store.user(member.get("project_member_phone").getAsString());
            if (project.members.contains(user.phone)) continue;
            project.members.add(user.phone);
            project.roles.put(user.phone, role(member.get("role").getAsString()));
        }
        // "data:image/jpg;base64,..." with line breaks in the base64
        String portrait = r.get("project_portrait");
        String path = "files/project/" + project.id + ".jpg";
        store.files.put(path, Base64.getMimeDecoder().decode(portrait.substring(portrait.indexOf(',') + 1)));
        project.portrait = store.url + path;
        for (String folder : FileApi.FIRST_FOLDERS) project.folders.add(folder);
        // a first project names the founder's space
        if (!r.opt("user_commany", "").isEmpty()) founder.company = r.get("user_commany");
        founder.first_project = 1;
        store.projects.put(project.id, project);
        return Backend.fields("project_id", project.id, "group_id", project.group_id);
    }

    private Map<String, Object> list(Backend.Request r, boolean founded, boolean joined) throws Backend.Refused {
        Store.User user = store.user(r.getInt("user_id"));
        String name = r.opt("project_name", "");
        List<Object> data = new ArrayList<>();
        for (Store.Project project : store.projects.values()) {
            boolean mine = project.founder.equals(user.phone);
            if (project.members.contains(user.phone) && (mine ? founded : joined) && project.name.contains(name)) {
                long size = 0;
                for (Store.ProjectFile file : project.files) size += file.size;
                data.add(Backend.fields("project_id", project.id, "project_name", project.name,
                        "project_portrait", project.portrait, "project_size", FileApi.size(size), "group_id", project.group_id));
            }
        }
        return Backend.fields("data", data);
    }

    private Map<String, Object> first(Backend.Request r) throws Backend.Refused {
        Store.Project project = store.project(r.getInt("project_id"));
        project.role(store.user(r.getInt("user_id")).phone);
        return Backend.fields("data", Backend.fields("project_id", project.id, "project_name", project.name,
                "count", project.members.size(), "group_id", project.group_id, "project_portrait", project.portrait,
                "name", name("categories", "id", project.category, "name"), "project_phone", project.founder,
                "created_at", project.created_at, "add_name", name("addresses", "add_id", project.address, "add_name")));
    }

    /** The viewer's role, the viewer as project_user, and the other members in data. */
    private Map<String, Object> members(Backend.Request r) throws Backend.Refused {
        Store.Project project = store.project(r.getInt("project_id"));
        Store.User viewer = store.user(r.getInt("user_id"));
        int role = project.role(viewer.phone);
        List<Object> data = new ArrayList<>();
        for (String phone : project.members) {
            if (!phone.equals(viewer.phone)) data.add(member(project, store.user(phone)));
        }
        return Backend.fields("role", role, "project_user", member(project, viewer), "data", data);
    }

    private Map<String, Object> collection(Backend.Request r) throws Backend.Refused {
        Store.User user = store.user(r.getInt("user_id"));
        List<Object> invited = new ArrayList<>();
        for (Pending pending : invitations) {
            if (!pending.phone.equals(user.phone)) continue;
            Store.Project project = store.project(pending.project_id);
            invited.add(Backend.fields("member_id", pending.member_id, "project_id", project.id, "project_name", project.name,
                    "project_phone", pending.inviter, "group_id", project.group_id, "project_portrait", project.portrait));
        }
        List<Object> created = new ArrayList<>();
        List<Object> joined = new ArrayList<>();
        for (Store.Project project : store.projects.values()) {
            if (!project.members.contains(user.phone)) continue;
            (project.founder.equals(user.phone) ? created : joined).add(Backend.fields("project_id", project.id,
                    "project_name", project.name, "group_id", project.group_id, "project_portrait", project.portrait,
                    "countCreate", project.members.size(), "countParticipate", project.members.size()));
        }
        return Backend.fields("dataInvitation", invited, "dataCreate", created, "dataParticipate", joined);
    }

    /** A founder or 管理员 invites a user; the user sees it in project_collection and in chat. */
    private Map<String, Object> invite(Backend.Request r) throws Backend.Refused {
        Store.Project project = store.project(r.getInt("project_id"));
        String inviter = r.get("project_phone");
        int inviterRole = project.role(inviter);
        int role = role(r.get("role"));
        // 管理员 may not make another 管理员
        if (inviterRole > 1 || inviterRole == 1 && role == 1) throw new Backend.Refused("权限不足");
        Store.User user = store.user(r.get("project_member_phone"));
        if (project.members.contains(user.phone)) throw new Backend.Refused("该用户已是项目成员");
        for (Pending pending : invitations) {
            if (pending.project_id == project.id && pending.phone.equals(user.phone)) throw new Backend.Refused("已邀请过该用户");
        }
        Pending pending = new Pending();
        pending.member_id = store.nextId();
        pending.project_id = project.id;
        pending.phone = user.phone;
        pending.role = role;
        pending.inviter = inviter;
        invitations.add(pending);
        store.pushChat(user.phone, Backend.fields("kind", "group_invite", "group_id", project.group_id,
                "group_name", project.name, "inviter", inviter, "reason", "邀请您加入项目" + project.name));
        return null;
    }

    /** A join request from a scanned project code; a founder or 管理员 approves it (project_add_join). */
    private Map<String, Object> ask(Backend.Request r) throws Backend.Refused {
        Store.User user = store.user(r.getInt("user_id"));
        Store.Project project = store.project(r.getInt("project_id"));
        if (project.members.contains(user.phone)) throw new Backend.Refused("您已是该项目成员");
        for (Pending pending : requests) {
            if (pending.project_id == project.id && pending.phone.equals(user.phone)) throw new Backend.Refused("请勿重复申请");
        }
        Pending pending = new Pending();
        pending.member_id = store.nextId();
        pending.project_id = project.id;
        pending.phone = user.phone;
        pending.role = 2;
        requests.add(pending);
        return null;
    }

    /** The project's join requests, for its founder and 管理员 only. */
    private Map<String, Object> requests(Backend.Request r) throws Backend.Refused {
        Store.Project project = store.project(r.getInt("project_id"));
        List<Object> data = new ArrayList<>();
        if (project.role(store.user(r.getInt("user_id")).phone) < 2) {
            for (Pending pending : requests) {
                if (pending.project_id != project.id) continue;
                Store.User user = store.user(pending.phone);
                data.add(Backend.fields("member_id", pending.member_id, "user_name", user.name, "user_phone", user.phone,
                        "group_id", project.group_id, "user_portrait", user.portrait));
            }
        }
        return Backend.fields("data", data);
    }

    /** Ends an invitation or request (member_id, for project_member_phone); join_status "1" lets the user in. */
    private Map<String, Object> admit(List<Pending> list, Backend.Request r) throws Backend.Refused {
        int id = r.getInt("member_id");
        String phone = r.get("project_member_phone");
        for (Iterator<Pending> it = list.iterator(); it.hasNext(); ) {
            Pending pending = it.next();
            if (pending.member_id != id || !pending.phone.equals(phone)) continue;
            it.remove();
            Store.Project project = store.project(pending.project_id);
            if ("1".equals(r.get("join_status")) && !project.members.contains(phone)) {
                project.members.add(phone);
                project.roles.put(phone, pending.role);
            }
            return null;
        }
        throw new Backend.Refused("该申请已处理");
    }

    /** A member quits, or a manager removes them (user_id is the one who leaves). */
    private Map<String, Object> exit(Backend.Request r) throws Backend.Refused {
        Store.Project project = store.project(r.getInt("project_id"));
        Store.User user = store.user(r.getInt("user_id"));
        if (project.role(user.phone) == 0) throw new Backend.Refused("创建者不能退出，请解散该组");
        project.members.remove(user.phone);
        project.roles.remove(user.phone);
        return null;
    }

    private Map<String, Object> updateRole(Backend.Request r) throws Backend.Refused {
        Store.Project project = store.project(r.getInt("project_id"));
        Store.User user = store.user(r.getInt("project_member_id"));
        if (project.role(user.phone) == 0) throw new Backend.Refused("不能修改创建者的角色");
        project.roles.put(user.phone, role(r.get("role")));
        return null;
    }

    /** The founder dissolves the project: its members, folders, files and pending invitations go. */
    private Map<String, Object> dissolve(Backend.Request r) throws Backend.Refused {
        Store.Project project = store.project(r.getInt("project_id"));
        if (!project.founder.equals(store.user(r.getInt("user_id")).phone)) throw new Backend.Refused("只有创建者可以解散该组");
        for (Store.ProjectFile file : project.files) FileApi.free(store, file);
        store.files.remove("files/project/" + project.id + ".jpg");
        store.projects.remove(project.id);
        invitations.removeIf(pending -> pending.project_id == project.id);
        requests.removeIf(pending -> pending.project_id == project.id);
        return null;
    }

    private Map<String, Object> member(Store.Project project, Store.User user) {
        return Backend.fields("user_id", user.id, "user_name", user.name, "user_phone", user.phone,
                "user_portrait", user.portrait, "role", project.roles.get(user.phone));
    }

    /** A role a member may be given: 1 管理员, 2 组员, 3 非组成员. */
    private static int role(String role) throws Backend.Refused {
        if (!role.equals("1") && !role.equals("2") && !role.equals("3")) throw new Backend.Refused("角色错误");
        return Integer.parseInt(role);
    }

    /** The name of a catalogue entry by its id, "" if there is none. */
    private String name(String list, String idKey, int id, String nameKey) {
        for (JsonElement element : catalog.list(list)) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.get(idKey).getAsInt() == id) return entry.get(nameKey).getAsString();
        }
        return "";
    }
}
