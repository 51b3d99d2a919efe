package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for Stremio's public catalogue, https://v3-cinemeta.strem.io, over data/cinemeta.json
 * (films and series in order of popularity): catalog/{type}/top/skip=N.json pages through them,
 * catalog/{type}/top/search=Q[&skip=N].json keeps those whose name holds every word of Q, and
 * meta/{type}/{tt}.json gives one title, with its episodes (videos) for a series.
 */
final class Cinemeta implements Servers.Host {
    private static final Pattern CATALOG = Pattern.compile("/catalog/(movie|series)/top/(.*)\\.json");
    private static final Pattern META = Pattern.compile("/meta/(movie|series)/(tt[0-9]+)\\.json");
    private static final int PAGE = 50;

    @Override public void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath();
        Matcher catalog = CATALOG.matcher(path), meta = META.matcher(path);
        if (catalog.matches()) {
            String search = "";
            int skip = 0;
            for (String raw : catalog.group(2).split("&")) {
                String extra = URLDecoder.decode(raw, "UTF-8");
                if (extra.startsWith("search=")) search = extra.substring(7).toLowerCase(Locale.ROOT);
                if (extra.startsWith("skip=")) skip = Integer.parseInt(extra.substring(5));
            }
            JSONArray all = metas(catalog.group(1)), page = new JSONArray();
            for (int i = 0, matched = 0; i < all.length() && page.length() < PAGE; i++) {
                JSONObject item = new JSONObject(all.getJSONObject(i).toString());
                String name = item.getString("name").toLowerCase(Locale.ROOT);
                if (!Arrays.stream(search.split("\\s+")).allMatch(name::contains) || matched++ < skip) continue;
                item.remove("videos");
                page.put(item);
            }
            Servers.json(exchange, 200, new JSONObject().put("metas", page));
            return;
        }
        JSONObject found = meta.matches() ? find(meta.group(1), meta.group(2)) : null;
        Servers.json(exchange, found == null ? 404 : 200, new JSONObject().put("meta", found == null ? JSONObject.NULL : found));
    }

    private static JSONArray metas(String type) throws Exception {
        return new JSONObject(Servers.data("cinemeta.json")).getJSONArray(type);
    }

    private static JSONObject find(String type, String id) throws Exception {
        JSONArray all = metas(type);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
        }
        return null;
    }

    /** A series' episodes in airing order; none for an unknown id. */
    static JSONArray episodes(String id) throws Exception {
        JSONObject series = find("series", id);
        return series == null ? new JSONArray() : series.getJSONArray("videos");
    }

    /** The episode after video, or null after the last. */
    static String next(String id, String video) throws Exception {
        JSONArray videos = episodes(id);
        for (int i = 0; i + 1 < videos.length(); i++) {
            if (videos.getJSONObject(i).getString("id").equals(video)) return videos.getJSONObject(i + 1).getString("id");
        }
        return null;
    }
}
