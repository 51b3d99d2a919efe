package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stands in for Stremio's sign-in link service, https://link.stremio.com/api/v2/: create gives a
 * code and the link a phone opens; read says "waiting" (error 101) the first time a code is read
 * and approves it from the second time on, as if a phone had signed in meanwhile, answering with
 * the token that api.strem.io (StremioApi) exchanges for a session.
 */
final class StremioLink implements Servers.Host {
    private final Map<String, Integer> reads = new HashMap<>();

    @Override public synchronized void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = Servers.query(exchange);
        if (path.equals("/api/v2/create")) {
            String code = UUID.randomUUID().toString().substring(0, 6).toUpperCase();
            reads.put(code, 0);
            Servers.json(exchange, 200, new JSONObject().put("result", new JSONObject()
                    .put("code", code).put("link", "https://link.stremio.com/?code=" + code)));
        } else if (path.equals("/api/v2/read") && reads.containsKey(query.get("code"))) {
            String code = query.get("code");
            int count = reads.merge(code, 1, Integer::sum);
            Servers.json(exchange, 200, count < 2
                    ? new JSONObject().put("error", new JSONObject().put("code", 101).put("message", "Waiting for approval"))
                    : new JSONObject().put("result", new JSONObject().put("authKey", StremioApi.approve(code))));
        } else {
            Servers.json(exchange, 200, new JSONObject()
                    .put("error", new JSONObject().put("code", 102).put("message", "Unknown code")));
        }
    }
}
