package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Files;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for two Stremio stream add-ons on https://streams.addon.example, "hd" and "web"
 * (data/addons.json lists them): {addon}/stream/{type}/{id}.json gives the streams that
 * data/streams.json holds for the title and that add-on. A stream with a file points to it on the
 * media host (Media), with its file name and size as hints; one is a dead link that the host lacks.
 */
final class StreamsAddon implements Servers.Host {
    private static final Pattern STREAM = Pattern.compile("/([a-z]+)/stream/(movie|series)/([^/]+)\\.json");

    @Override public void serve(HttpExchange exchange) throws Exception {
        Matcher request = STREAM.matcher(exchange.getRequestURI().getPath());
        if (!request.matches()) {
            Servers.json(exchange, 404, new JSONObject().put("err", "not found"));
            return;
        }
        JSONArray known = new JSONObject(Servers.data("streams.json")).optJSONArray(request.group(3));
        JSONArray streams = new JSONArray();
        for (int i = 0; known != null && i < known.length(); i++) {
            JSONObject item = known.getJSONObject(i), stream = new JSONObject();
            if (!item.getString("addon").equals(request.group(1))) continue;
            for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("addon") && !key.equals("file")) stream.put(key, item.get(key));
            }
            if (item.has("file")) stream.put("url", "https://media.example/" + item.getString("file"))
                    .put("behaviorHints", new JSONObject().put("filename", item.getString("file"))
                            .put("videoSize", Files.size(Media.file(item.getString("file")))));
            streams.put(stream);
        }
        Servers.json(exchange, 200, new JSONObject().put("streams", streams));
    }
}
