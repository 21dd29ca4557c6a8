/*
 * Stand-in for the app's REST server (UrlUtil.URL), which can't be had here: a small working
 * replacement on 127.0.0.1, plain JDK HttpServer + Gson, all state in memory. Every answer is
 * {"status":2000, ...fields} on success or {"status":4000,"msg":...} when refused, as the app's
 * VolleyRequest expects. SMS codes are written to this server's log instead of being sent.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class Backend {

    /** One endpoint: reads the request, returns the fields that go beside "status":2000. */
    public interface Handler {
        Map<String, Object> handle(Request request) throws Refused;
    }

    /** A refused request: answered with its own status and msg. */
    public static class Refused extends Exception {
        public Refused(String msg) {
            super(msg);
        }
    }

    /** What a handler sees: the path after the base, the part after the endpoint, and all params. */
    public static class Request {
        public String path;
        public String tail = "";
        public final Map<String, String> params = new HashMap<>();

        public String get(String name) throws Refused {
            String value = params.get(name);
            if (value == null) throw new Refused("缺少参数" + name);
            return value;
        }

        public String opt(String name, String def) {
            String value = params.get(name);
            return value == null ? def : value;
        }

        public int getInt(String name) throws Refused {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (NumberFormatException e) {
                throw new Refused("参数错误" + name);
            }
        }
    }

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    public final Store store = new Store();
    private final Map<String, Handler> handlers = new HashMap<>();
    private HttpServer server;


    /** Registers the endpoint's handler; gives the one it replaces, if any. */
    public Handler on(String path, Handler handler) {
        return handlers.put(path, handler);
    }

    /** The base address the app's UrlUtil.URL must take, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public Backend start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        store.url = url();
        new AccountApi(this);
        new FriendApi(this);
        new UserApi(this);
        new ProjectApi(this);
        new FileApi(this);
        new ChatApi(this);
        Catalog.load(url()).register(this);
        server.start();
        log("listening on " + url());
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void log(String line) {
        System.out.println("[backend] " + line);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = read(exchange.getRequestBody());
        Request request = new Request();
        parse(exchange.getRequestURI().getRawQuery(), request.params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body, StandardCharsets.UTF_8), request.params);
        }
        if (path.startsWith("files/")) {
            byte[] file = store.files.get(path);
            if (file == null) {
                try (InputStream art = Backend.class.getResourceAsStream("/backend/" + path)) {
                    if (art != null) file = read(art);
                }
            }
            if (file != null) {
                send(exchange, "application/octet-stream", file);
                return;
            }
        }
        // the longest registered prefix names the endpoint: admin/code/138... is admin/code
        String key = path;
        while (!handlers.containsKey(key) && key.contains("/")) {
            key = key.substring(0, key.lastIndexOf('/'));
        }
        Handler handler = handlers.get(key);
        if (handler == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        request.path = key;
        request.tail = path.substring(key.length()).replaceFirst("^/", "");
        Map<String, Object> answer = new LinkedHashMap<>();
        try {
            Map<String, Object> fields;
            synchronized (store) {
                fields = handler.handle(request);
            }
            answer.put("status", 2000);
            answer.put("msg", "成功");
            if (fields != null) answer.putAll(fields);
        } catch (Refused refused) {
            answer.put("status", 4000);
            answer.put("msg", refused.getMessage());
        }
        send(exchange, "application/json;charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void parse(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Runs the stand-in alone: java backend.Backend [port] */
    public static void main(String[] args) throws Exception {
        new Backend().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Thread.currentThread().join();
    }

    /** Shorthand for handlers: a field map from name, value pairs. */
    public static Map<String, Object> fields(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }
}
