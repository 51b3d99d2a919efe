package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for Stremio's account API, https://api.strem.io/api/: loginWithToken trades the token
 * of an approved link code (StremioLink) for an authKey, getUser names its user, and
 * addonCollectionGet lists the add-ons of data/addons.json for a known authKey ({account} in a
 * transportUrl becomes the user's key at the translator add-on, SubtitleTranslator). Each approved
 * code signs in a user of its own, so accounts made by different tests never meet.
 */
final class StremioApi implements Servers.Host {
    private static final Map<String, String> TOKENS = new HashMap<>(), SESSIONS = new HashMap<>();
    private static int users;

    /** The link token of an approved code; the same on every later read. */
    static synchronized String approve(String code) {
        String token = "link-" + code;
        if (!TOKENS.containsKey(token)) TOKENS.put(token, "viewer" + ++users);
        return token;
    }

    /** The user of a session's authKey, or null. */
    static synchronized String uid(String authKey) {
        return SESSIONS.get(authKey);
    }

    @Override public void serve(HttpExchange exchange) throws Exception {
        JSONObject body = Servers.body(exchange);
        String path = exchange.getRequestURI().getPath();
        String uid;
        synchronized (StremioApi.class) {
            uid = path.equals("/api/loginWithToken") ? TOKENS.get(body.optString("token"))
                    : SESSIONS.get(body.optString("authKey"));
        }
        if (uid == null) {
            Servers.json(exchange, 200, new JSONObject()
                    .put("error", new JSONObject().put("code", 1).put("message", "Session does not exist")));
        } else if (path.equals("/api/loginWithToken")) {
            String authKey = UUID.randomUUID().toString();
            synchronized (StremioApi.class) { SESSIONS.put(authKey, uid); }
            Servers.json(exchange, 200, new JSONObject().put("result", new JSONObject()
                    .put("authKey", authKey).put("user", user(uid))));
        } else if (path.equals("/api/getUser")) {
            Servers.json(exchange, 200, new JSONObject().put("result", user(uid)));
        } else if (path.equals("/api/addonCollectionGet")) {
            Servers.json(exchange, 200, new JSONObject().put("result", new JSONObject()
                    .put("addons", new JSONArray(Servers.data("addons.json")
                            .replace("{account}", SubtitleTranslator.account(uid))))));
        } else {
            Servers.json(exchange, 404, new JSONObject().put("error", new JSONObject().put("message", "Unknown method")));
        }
    }

    private static JSONObject user(String uid) throws Exception {
        return new JSONObject().put("_id", uid).put("email", uid + "@example.com");
    }
}
