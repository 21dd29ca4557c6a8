/* State of the backend stand-in (see Backend): everything lives in memory for one run. */
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class Store {

    public static class User {
        public int id;
        public String phone;
        public String password;
        public String name;
        public String portrait = "";
        public String company = "";
        public int first_project;
        /** Bought capacity in GB; each account starts with 2 G. */
        public int capacity = 2;
        /** Bytes of the files this user has put in projects. */
        public long used;
        /** End of the bought space plan (ms); 0 while only the free space is held. */
        public long plan_end;
        /** Profile as the app shows it; "未填写" / "请选择" are the app's own placeholders. */
        public String age = "未填写";
        public String sex = "请选择";
        public String company_type = "请选择";
        public String position = "请选择";
        public String working_time = "请选择";
        public String contact_phone = "未填写";
        public String email = "未填写";
        /** Phones of this user's friends (always both ways). */
        public final Set<String> friends = new LinkedHashSet<>();
    }

    /** A project; its members (phones, founder first) are also its chat group. */
    public static class Project {
        public int id;
        public String group_id;
        public String name;
        public String founder;
        public final List<String> members = new ArrayList<>();
        /** Each member's role by phone: 0 创建者, 1 管理员, 2 组员, 3 非组成员. */
        public final Map<String, Integer> roles = new HashMap<>();
        /** The portrait's URL on this server. */
        public String portrait;
        /** Ids in catalog.json's "categories" and "addresses". */
        public int category;
        public int address;
        public String created_at;
        /** Folder paths ("A", "A/B"), in the order they were made. */
        public final List<String> folders = new ArrayList<>();
        /** Every stored version of every file, oldest first. */
        public final List<ProjectFile> files = new ArrayList<>();

        /** A member's role; refuses anyone who is not a member. */
        public int role(String phone) throws Backend.Refused {
            Integer role = roles.get(phone);
            if (role == null) throw new Backend.Refused("您不是该项目成员");
            return role;
        }
    }

    /** One stored version of a project file; its bytes are in files under path. */
    public static class ProjectFile {
        public int id;
        public int project_id;
        public String folder_path;
        /** The name it was put in with (file_hidden_name). */
        public String name;
        public int version;
        /** The name of this version (file_name): "V2_" + name. */
        public String stored;
        public long size;
        /** The uploader's phone. */
        public String uploader;
        public String created_at;
        public String path;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<Integer, Project> projects = new LinkedHashMap<>();
    /** Chat events waiting for each user's client (by phone), taken by the chat paths. */
    public final Map<String, List<Map<String, Object>>> chatEvents = new HashMap<>();
    /** Each user's chat history (by phone): the messages the user sent and those polled, in order. */
    public final Map<String, List<Map<String, Object>>> chatHistory = new HashMap<>();
    /** Files the server hands back from its own address, by path ("files/..."). */
    public final Map<String, byte[]> files = new HashMap<>();
    /** This server's own address (Backend.url()), set when it starts; links to files are built on it. */
    public String url = "";
    /** The last SMS code sent for each purpose and phone ("register:138..."). */
    public final Map<String, String> codes = new HashMap<>();
    /** Orders handed to the payment SDK (admin/product_pay). Nothing here confirms a payment, so none raises a capacity. */
    public final List<String> orders = new ArrayList<>();
    /** Feedback as sent: phone, text and the path of the image in files (or null). */
    public final List<String[]> feedback = new ArrayList<>();
    private final Random random = new Random();
    private int lastId;

    /** What is left of a user's space, as the app shows it ("1.99G"). */
    public String spaceLeft(User user) {
        return String.format(java.util.Locale.ROOT, "%.2fG", user.capacity - user.used / 1073741824.0);
    }

    /** The phones in a chat group: the members of the project with that group_id. */
    public List<String> groupMembers(String groupId) {
        for (Project project : projects.values()) {
            if (project.group_id.equals(groupId)) return project.members;
        }
        return new ArrayList<>();
    }

    /** Queues a chat event (a message, an invitation, ...) for one user's client. */
    public void pushChat(String phone, Map<String, Object> event) {
        List<Map<String, Object>> queue = chatEvents.get(phone);
        if (queue == null) chatEvents.put(phone, queue = new ArrayList<>());
        queue.add(event);
    }

    /** Adds a message event to one user's chat history. */
    public void keepChat(String phone, Map<String, Object> event) {
        chatHistory.computeIfAbsent(phone, p -> new ArrayList<>()).add(event);
    }

    public int nextId() {
        return ++lastId;
    }

    public User user(String phone) throws Backend.Refused {
        User user = users.get(phone);
        if (user == null) throw new Backend.Refused("该手机号未注册");
        return user;
    }

    public Project project(int id) throws Backend.Refused {
        Project project = projects.get(id);
        if (project == null) throw new Backend.Refused("项目不存在");
        return project;
    }

    public User user(int id) throws Backend.Refused {
        for (User user : users.values()) {
            if (user.id == id) return user;
        }
        throw new Backend.Refused("用户不存在");
    }

    /** Makes a new 6-digit code; the SMS gateway is not rebuilt, so the code goes to the log. */
    public String sendCode(String purpose, String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(purpose + ":" + phone, code);
        Backend.log("SMS code for " + phone + " (" + purpose + "): " + code);
        return code;
    }

    /** A code is good once, for the purpose and phone it was sent for. */
    public void useCode(String purpose, String phone, String code) throws Backend.Refused {
        if (code == null || !code.equals(codes.get(purpose + ":" + phone))) {
            throw new Backend.Refused("验证码错误");
        }
        codes.remove(purpose + ":" + phone);
    }
}
