/*
 * Stand-in for the app's backend at http://api.example/api/AppID, which can't be had here.
 * It keeps each installation's registration token, on 127.0.0.1:
 * POST {"appId": ..., "registrationToken": ...} stores it, GET ?id=<appId> answers it as a JSON string.
 */
package example.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppIdServer {
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    public AppIdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/AppID", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/AppID";
    }

    public String token(String appId) {
        return tokens.get(appId);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply = null;
        int status = 404;
        if ("POST".equals(exchange.getRequestMethod())) {
            status = 400;
            try {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                tokens.put(body.getString("appId"), body.getString("registrationToken"));
                reply = body.toString();
            } catch (JSONException e) {
                // not the JSON that registerApp sends
            }
        } else {
            String query = exchange.getRequestURI().getQuery();
            String token = query != null && query.startsWith("id=") ? tokens.get(query.substring(3)) : null;
            if (token != null) {
                reply = JSONObject.quote(token);
            }
        }
        byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply == null ? status : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
