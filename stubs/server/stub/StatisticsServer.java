/*
 * Stand-in for the statistics server (not the real one): a small HTTP server on 127.0.0.1 that
 * takes the SDK's POST body data=<URL-encoded Base64 of gzip JSON>, decodes it, keeps the
 * sessions and events it holds, and answers {"ok":1}. A body it cannot decode gets status 400.
 */
package stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StatisticsServer {

    private HttpServer server;
    public final List<JSONObject> sessions = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Uploads accepted, one per request. */
    public volatile int uploads;

    /** Starts on 127.0.0.1 at the given port (0: any free one) and returns its URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Events received of one type (pageView, dataExam, dataView). */
    public List<JSONObject> eventsOfType(String type) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        synchronized (events) {
            for (JSONObject e : events) {
                if (type.equals(e.getString("eventType"))) {
                    found.add(e);
                }
            }
        }
        return found;
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        int status;
        try {
            JSONObject data = decode(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            JSONArray s = data.getJSONArray("sessions");
            JSONArray e = data.getJSONArray("events");
            for (int i = 0; i < s.length(); i++) {
                sessions.add(s.getJSONObject(i));
            }
            for (int i = 0; i < e.length(); i++) {
                events.add(e.getJSONObject(i));
            }
            uploads++;
            status = 200;
            reply = "{\"ok\":1}".getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            reply = ("{\"ok\":0,\"error\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    /** data=<URL-encoded Base64 of gzip JSON> to the JSON. */
    static JSONObject decode(String body) throws Exception {
        if (!body.startsWith("data=")) {
            throw new IllegalArgumentException("no data");
        }
        String base64 = URLDecoder.decode(body.substring("data=".length()), "UTF-8");
        byte[] gzip = Base64.getMimeDecoder().decode(base64);
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
            return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
