package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

import org.json.JSONObject;

/**
 * Stands in for IntroDB, https://api.introdb.app/segments?imdb_id=tt…&season=S&episode=E (or
 * &is_movie=true): the intro, recap, outro and post-credits times that data/introdb.json holds for
 * a film or an episode; 404 for any other.
 */
final class IntroDb implements Servers.Host {
    @Override public void serve(HttpExchange exchange) throws Exception {
        Map<String, String> query = Servers.query(exchange);
        String video = query.get("imdb_id") + ("true".equals(query.get("is_movie")) ? ""
                : ":" + query.get("season") + ":" + query.get("episode"));
        JSONObject found = exchange.getRequestURI().getPath().equals("/segments") ? find(video) : null;
        Servers.json(exchange, found == null ? 404 : 200, found == null ? new JSONObject().put("error", "not_found") : found);
    }

    /** The segments of a film (tt…) or an episode (tt…:S:E), or null. */
    static JSONObject find(String video) throws Exception {
        return new JSONObject(Servers.data("introdb.json")).optJSONObject(video);
    }
}
