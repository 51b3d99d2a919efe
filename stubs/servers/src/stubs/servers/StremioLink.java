package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stands in for Stremio's sign-in link service, https://link.stremio.com/api/v2/: create gives a
 * code and the link a phone opens (https://link.stremio.com/?code=…). Opening that link signs the
 * phone's user in and approves the code; until then read says "waiting" (error 101), from then on
 * it answers with the token that api.strem.io (StremioApi) exchanges for a session.
 */
final class StremioLink implements Servers.Host {
    /** The codes made, and whether a phone has approved each. */
    private final Map<String, Boolean> codes = new HashMap<>();

    @Override public synchronized void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = Servers.query(exchange);
        if (path.equals("/api/v2/create")) {
            String code = UUID.randomUUID().toString().substring(0, 6).toUpperCase();
            codes.put(code, false);
            Servers.json(exchange, 200, new JSONObject().put("result", new JSONObject()
                    .put("code", code).put("link", "https://link.stremio.com/?code=" + code)));
        } else if (path.equals("/")) {
            boolean known = codes.replace(String.valueOf(query.get("code")), true) != null;
            Servers.send(exchange, known ? 200 : 404, "text/plain; charset=utf-8", (known
                    ? "Signed in: your TV is connected." : "Unknown code.").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/v2/read") && codes.containsKey(query.get("code"))) {
            String code = query.get("code");
            Servers.json(exchange, 200, !codes.get(code)
                    ? new JSONObject().put("error", new JSONObject().put("code", 101).put("message", "Waiting for approval"))
                    : new JSONObject().put("result", new JSONObject().put("authKey", StremioApi.approve(code))));
        } else {
            Servers.json(exchange, 200, new JSONObject()
                    .put("error", new JSONObject().put("code", 102).put("message", "Unknown code")));
        }
    }
}
