/* Account endpoints of the backend stand-in (see Backend): codes, registering, login, password. */
package backend;

import java.util.Map;

class AccountApi {

    private final Store store;

    AccountApi(Backend backend) {
        store = backend.store;
        backend.on("admin/code", r -> code("register", r, false));
        backend.on("admin/updateCode", r -> code("login", r, true));
        backend.on("admin/updatescode", r -> code("password", r, true));
        backend.on("admin/registered", this::register);
        backend.on("admin/user_login", this::login);
        backend.on("admin/updatePass", this::updatePassword);
    }

    private Map<String, Object> code(String purpose, Backend.Request r, boolean registered) throws Backend.Refused {
        String phone = r.tail;
        if (phone.length() != 11) throw new Backend.Refused("手机号格式错误");
        if (registered) store.user(phone);
        else if (store.users.containsKey(phone)) throw new Backend.Refused("该手机号已注册");
        store.sendCode(purpose, phone);
        return null;
    }

    private Map<String, Object> register(Backend.Request r) throws Backend.Refused {
        String phone = r.get("user_phone");
        if (store.users.containsKey(phone)) throw new Backend.Refused("该手机号已注册");
        if (!"1".equals(r.opt("terms", ""))) throw new Backend.Refused("请同意用户条款");
        String password = r.get("password");
        if (password.length() < 6) throw new Backend.Refused("密码不能少于6位");
        store.useCode("register", phone, r.get("code"));
        Store.User user = new Store.User();
        user.id = store.nextId();
        user.phone = phone;
        user.password = password;
        user.name = phone;
        store.users.put(phone, user);
        return account(user);
    }

    private Map<String, Object> login(Backend.Request r) throws Backend.Refused {
        Store.User user = store.user(r.get("user_phone"));
        if ("2".equals(r.opt("login_status", "1"))) {
            store.useCode("login", user.phone, r.get("code"));
        } else if (!user.password.equals(r.get("password"))) {
            throw new Backend.Refused("密码错误");
        }
        return account(user);
    }

    private Map<String, Object> updatePassword(Backend.Request r) throws Backend.Refused {
        Store.User user = store.user(r.get("user_phone"));
        String password = r.get("password");
        if (password.length() < 6) throw new Backend.Refused("密码不能少于6位");
        store.useCode("password", user.phone, r.get("code"));
        user.password = password;
        return null;
    }

    /** The top-level fields every login screen reads. */
    private Map<String, Object> account(Store.User user) {
        return Backend.fields("user_id", user.id, "user_phone", user.phone, "user_name", user.name,
                "user_portrait", user.portrait, "user_space", store.spaceLeft(user), "first_project", user.first_project,
                "user_commany", user.company);
    }
}
