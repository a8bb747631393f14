/*
 * Stand-in for the apps' backend, which is outside code: one small in-memory HTTP server on 127.0.0.1 (JDK HttpServer,
 * Gson), seeded from seed.json. It answers the apps' API paths in the {code,msg,data,extData} envelope, WeChat's two
 * OAuth calls in WeChat's bare shape, the few Aliyun OSS calls of the OSS SDK's uploads (any signature accepted), and
 * its own generated placeholder media under /media/.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

public final class BackendServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** One API path of an app: answers the payload of the envelope, or throws ApiError. */
    interface Route { Object handle(Req r); }

    static final class ApiError extends RuntimeException {
        final int code;
        ApiError(int code, String msg) { super(msg); this.code = code; }
    }

    /** A request's parameters: query, form fields and the (flattened) JSON body together. */
    static final class Req {
        final String method, path;
        final Map<String, String> p = new HashMap<>();
        final Store store;
        JsonObject body;

        Req(String method, String path, Store store) { this.method = method; this.path = path; this.store = store; }

        String str(String k, String def) { String v = p.get(k); return v == null || v.isEmpty() || v.equals("null") ? def : v; }
        String need(String k) { String v = str(k, null); if (v == null) throw new ApiError(1, "missing parameter " + k); return v; }
        long l(String k, long def) {
            String v = str(k, null);
            try { return v == null ? def : (long) Double.parseDouble(v); } catch (NumberFormatException e) { throw new ApiError(1, "bad parameter " + k); }
        }
        int i(String k, int def) { return (int) l(k, def); }
        /** The logged-in user of the request's token, else 401. */
        JsonObject user() {
            JsonObject u = userOrNull();
            if (u == null) throw new ApiError(401, "not logged in");
            return u;
        }
        JsonObject userOrNull() { return store.byToken(str("token", null)); }
        int uid() { return user().get("uid").getAsInt(); }
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    final Store store;
    private final Map<String, Route> cytelix = new HashMap<>(), melrevo = new HashMap<>();
    private final Media media;
    private OssFront ossFront;

    private BackendServer(HttpServer http) throws IOException {
        this.http = http;
        this.store = new Store(this);
        this.media = new Media(this);
        new CytelixRoutes(store).register(cytelix);
        new MelrevoRoutes(store).register(melrevo);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
    }

    public static BackendServer start(int port) throws IOException { return start(port, 0); }

    /** The server on port, its OSS proxy on ossPort (0: any free port for either). */
    public static BackendServer start(int port, int ossPort) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        BackendServer s = new BackendServer(http);
        http.start();
        s.ossFront = new OssFront(s.url(), ossPort);
        return s;
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); ossFront.stop(); }

    /** The port of the HTTP proxy that reaches the OSS host the STS tokens name (see OssFront). */
    public int ossProxyPort() { return ossFront.port(); }

    /** The reports of one kind that arrived so far (their parameters), for tests to check, e.g. "play", "browse", "action". */
    public List<Map<String, String>> reports(String kind) {
        synchronized (store) { return new java.util.ArrayList<>(store.reports.getOrDefault(kind, List.of())); }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        BackendServer s = start(port, port + 1);
        System.out.println("backend stand-in listening on " + s.url() + ", its OSS proxy on port " + s.ossProxyPort());
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] raw = ex.getRequestBody().readAllBytes();
            String method = ex.getRequestMethod();
            if (path.startsWith("/media/")) { media.serve(ex, path); return; }
            if (path.startsWith("/oss/")) { media.oss(ex, method, path, ex.getRequestURI().getRawQuery(), raw); return; }
            // The H5 protocol pages (software licence, user agreement) of cytelix (cy-mine).
            if (path.startsWith("/longvideoapi/h5/protocol/")) { media.serve(ex, "/media/page/protocol-" + path.substring(26) + ".html"); return; }
            Req r = new Req(method, path, store);
            parseForm(ex.getRequestURI().getRawQuery(), r.p);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.contains("json") || (raw.length > 0 && raw[0] == '{')) {
                JsonElement e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                if (e.isJsonObject()) { r.body = e.getAsJsonObject(); flatten(r.body, r.p); }
            } else if (raw.length > 0) {
                parseForm(new String(raw, StandardCharsets.UTF_8), r.p);
            }
            if (path.startsWith("/sns/")) { wechat(ex, r); return; }
            Route route = null;
            String key = path.trim();
            if (key.startsWith("/longvideoapi/")) {
                key = key.substring("/longvideoapi/".length());
                route = cytelix.containsKey(key) ? cytelix.get(key) : melrevo.get(key);
            } else if (key.startsWith("/appvideo/")) {
                route = melrevo.get(key.substring("/appvideo/".length()));
            } else {
                route = cytelix.get(key.substring(1)); // the material-search host has no base path
            }
            if (route == null) {
                System.err.println("[backend] 404 no route: " + method + " " + ex.getRequestURI());
                send(ex, 404, "application/json", envelope(404, "no such path " + path, null).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String answer;
            try {
                Object payload;
                synchronized (store) { payload = route.handle(r); }
                answer = envelope(0, "success", payload);
            } catch (ApiError e) {
                answer = envelope(e.code, e.getMessage(), null);
            }
            send(ex, 200, "application/json;charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static String envelope(int code, String msg, Object payload) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("data", payload == null ? JsonNull.INSTANCE : GSON.toJsonTree(payload));
        JsonObject ext = new JsonObject();
        ext.addProperty("abInfoData", "{}");
        ext.addProperty("abtestData", "{}");
        ext.addProperty("preRequestSize", 2); // how many videos before a list's end the app asks for more
        o.add("extData", code == 0 ? ext : JsonNull.INSTANCE);
        return GSON.toJson(o);
    }

    /** WeChat's OAuth calls answer bare JSON, as WeChat does. */
    private void wechat(HttpExchange ex, Req r) throws IOException {
        Object answer;
        synchronized (store) {
            if (r.path.equals("/sns/oauth2/access_token")) answer = store.wxAccessToken(r.str("code", null));
            else if (r.path.equals("/sns/userinfo")) answer = store.wxUserInfo(r.str("access_token", null), r.str("openid", null));
            else answer = null;
        }
        if (answer == null) {
            System.err.println("[backend] 404 no route: " + r.method + " " + ex.getRequestURI());
            send(ex, 404, "application/json", "{\"errcode\":40066,\"errmsg\":\"invalid url\"}".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/json;charset=UTF-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            String old = into.get(k);
            if (old == null || old.isEmpty()) into.put(k, v); // the first non-empty value of a repeated name wins
        }
    }

    /** JSON bodies (e.g. a request wrapper around the fields) are flattened into the parameters. */
    private static void flatten(JsonObject o, Map<String, String> into) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonObject()) flatten(v.getAsJsonObject(), into);
            else if (!v.isJsonNull()) into.putIfAbsent(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head || bytes.length == 0 ? -1 : bytes.length);
        if (!head) try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        ex.close();
    }

    static List<JsonObject> page(List<JsonObject> all, int pageNum, int pageSize) {
        int from = Math.max(0, (Math.max(pageNum, 1) - 1) * pageSize), to = Math.min(all.size(), from + Math.max(pageSize, 0));
        return from >= to ? List.of() : all.subList(from, to);
    }
}
