package urlshortener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the URL shortener service that UrlShortener posts to, on this machine's loopback.
 * A POST of {"longUrl": url} to /urlshortener/v1/url answers {"id": shortUrl, "longUrl": url};
 * each new long URL gets the next short id, and the same URL keeps its id. Point the app at it
 * with the system property urlshortener.url set to url().
 */
public class ShortenerService {
    public static final String PATH = "/urlshortener/v1/url";

    private final HttpServer server;
    private final Map<String, String> ids = new HashMap<>();

    public ShortenerService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::shorten);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    private void shorten(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                reply.put("error", "POST only");
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String longUrl = new JSONObject(body).getString("longUrl");
                String id;
                synchronized (ids) {
                    id = ids.get(longUrl);
                    if (id == null) {
                        id = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + Integer.toString(ids.size() + 1, 36);
                        ids.put(longUrl, id);
                    }
                }
                reply.put("kind", "urlshortener#url").put("id", id).put("longUrl", longUrl);
            }
        } catch (JSONException e) {
            status = 400;
            reply = new JSONObject(Map.of("error", "body needs a longUrl"));
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
