/*
 * Stand-in for the product's resource server (not the real one): a small HTTP server on
 * 127.0.0.1 that serves the catalog in stubs/catalog.json. It answers the app's config, list,
 * search and download-notice requests, and hosts the files, checking the signed auth_key and
 * answering Range requests. File content is generated from the resource id and size.
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StudyServer {

    public static final int PAGE_SIZE = 20;

    private final JSONObject catalog;
    private final String privateKey;
    private HttpServer server;
    private String base;
    /** The msg of the config reply; anything but "success" asks the app to update. */
    public volatile String configMessage = "success";
    /** Bytes a second for each file response; 0 sends at full speed (a slow network). */
    public volatile int throttleBytesPerSecond = 0;
    /** Download notices received, by resource id. */
    public final Map<String, Integer> notices = new ConcurrentHashMap<>();

    public StudyServer(File catalogFile) throws Exception {
        catalog = new JSONObject(new String(Files.readAllBytes(catalogFile.toPath()), StandardCharsets.UTF_8));
        privateKey = catalog.getString("private_key");
    }

    /** Starts on 127.0.0.1 at the given port (0: any free one) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    /** The bytes of a resource's file, as the file host serves them. */
    public static byte[] content(String id, int size) {
        byte[] data = new byte[size];
        int seed = id.hashCode();
        for (int i = 0; i < size; i++) {
            seed = seed * 1103515245 + 12345;
            data[i] = (byte) (seed >>> 16);
        }
        return data;
    }

    public JSONArray resources() throws Exception {
        return catalog.getJSONArray("resources");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.equals("/config")) {
                json(ex, config());
            } else if (path.equals("/list")) {
                List<JSONObject> found = filter(q.get("module"), q.get("grade"), q.get("subject"), q.get("edition"),
                        q.get("press"), q.get("name"));
                json(ex, page(found, number(q.get("page"), 1), number(q.get("number"), PAGE_SIZE)));
            } else if (path.equals("/search")) {
                String key = q.get("key");
                if (key == null || key.isEmpty()) {
                    json(ex, new JSONObject().put("msg", "缺少搜索关键字").put("errno", "6003"));
                    return;
                }
                List<JSONObject> found = filter(q.get("module"), null, null, null, null, key);
                JSONObject reply = found.isEmpty()
                        ? new JSONObject().put("msg", "没有找到相关资源").put("errno", "6004")
                        : page(found, number(q.get("page"), 1), PAGE_SIZE);
                json(ex, reply);
            } else if (path.equals("/download")) {
                notices.merge(q.get("id") == null ? "" : q.get("id"), 1, Integer::sum);
                json(ex, new JSONObject().put("msg", "success").put("errno", 0));
            } else if (path.startsWith("/files/")) {
                file(ex, ex.getRequestURI().getRawPath(), path.substring("/files/".length()), q.get("auth_key"));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private JSONObject config() throws Exception {
        if (!"success".equals(configMessage)) {
            return new JSONObject().put("msg", configMessage).put("errno", "6001").put("url", base + "update.apk");
        }
        JSONObject data = new JSONObject(catalog.getJSONObject("config").toString());
        data.put("private_key", privateKey);
        data.put("server_timestamp", System.currentTimeMillis() / 1000);
        data.put("host", base);
        return new JSONObject().put("msg", "success").put("errno", 0).put("data", data).put("url", base + "update.apk");
    }

    /** Resources matching every given filter; module is a comma list of module keys. */
    private List<JSONObject> filter(String modules, String grade, String subject, String edition, String press,
            String name) throws Exception {
        List<String> titles = new ArrayList<>();
        if (modules != null && !modules.isEmpty()) {
            JSONObject moduleTitles = catalog.getJSONObject("config").getJSONObject("module");
            for (String key : modules.split(",")) {
                titles.add(moduleTitles.optString(key, key));
            }
        }
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = resources();
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            if ((titles.isEmpty() || titles.contains(r.getJSONObject("file").getString("module")))
                    && matches(grade, r.getString("grade")) && matches(subject, r.getString("subject"))
                    && matches(edition, r.getJSONObject("edition").getString("name"))
                    && matches(press, r.getString("press"))
                    && (name == null || name.isEmpty() || r.getString("name").contains(name))) {
                found.add(r);
            }
        }
        return found;
    }

    private static boolean matches(String wanted, String value) {
        return wanted == null || wanted.isEmpty() || wanted.equals(value);
    }

    private static JSONObject page(List<JSONObject> found, int page, int number) throws Exception {
        JSONArray res = new JSONArray();
        int from = Math.max(0, (page - 1) * number);
        for (int i = from; i < Math.min(found.size(), from + number); i++) {
            res.put(found.get(i));
        }
        JSONObject data = new JSONObject().put("res", res).put("is_end", from + number >= found.size())
                .put("count", found.size());
        return new JSONObject().put("msg", "success").put("errno", 0).put("data", data);
    }

    /** Serves a file when auth_key is md5(path-time-0-0-key) for a time not yet past. */
    private void file(HttpExchange ex, String rawPath, String fileName, String authKey) throws Exception {
        String[] parts = authKey == null ? new String[0] : authKey.split("-");
        boolean valid = parts.length == 4
                && Long.parseLong(parts[0]) >= System.currentTimeMillis() / 1000
                && md5(rawPath + "-" + parts[0] + "-0-0-" + privateKey).equals(parts[3]);
        if (!valid) {
            send(ex, 403, "text/plain", "auth_key refused".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        JSONObject r = null;
        JSONArray all = resources();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getJSONObject("file").getString("bin_url").equals("files/" + fileName)) {
                r = all.getJSONObject(i);
            }
        }
        if (r == null) {
            send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        byte[] data = content(r.getString("_id"), r.getJSONObject("file").getInt("size"));
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(ex, 200, "application/octet-stream", data, null);
            return;
        }
        String[] bounds = range.substring("bytes=".length()).split("-", -1);
        int start = Integer.parseInt(bounds[0]);
        int end = bounds[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(bounds[1]), data.length - 1);
        if (start > end) {
            send(ex, 416, "text/plain", new byte[0], "bytes */" + data.length);
            return;
        }
        sendSlowly(ex, 206, Arrays.copyOfRange(data, start, end + 1), "bytes " + start + "-" + end + "/" + data.length);
    }

    private static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static int number(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static void json(HttpExchange ex, JSONObject body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, String contentRange)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (contentRange != null) {
            ex.getResponseHeaders().set("Content-Range", contentRange);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void sendSlowly(HttpExchange ex, int status, byte[] body, String contentRange) throws Exception {
        int rate = throttleBytesPerSecond;
        if (rate <= 0) {
            send(ex, status, "application/octet-stream", body, contentRange);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Content-Range", contentRange);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; i < body.length; i += 1024) {
                out.write(body, i, Math.min(1024, body.length - i));
                out.flush();
                Thread.sleep(1000L * 1024 / rate);
            }
        }
    }
}
