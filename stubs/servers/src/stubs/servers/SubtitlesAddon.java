/*
 * Ignores the hints segment and decodes the id to look up data/subtitles.json; it serves a file
 * only when the name is lowercase letters, digits, dots or hyphens ending in .srt and exists, and
 * anything else gets 404.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for a Stremio subtitle add-on, https://subs.addon.example: subtitles/{type}/{id}.json
 * (and the form with the stream's hints, {id}/{hints}.json) lists the subtitles that
 * data/subtitles.json holds for a title, and files/{name} serves them from data/subtitles/.
 */
final class SubtitlesAddon implements Servers.Host {
    private static final Pattern LIST = Pattern.compile("/subtitles/(movie|series)/([^/]+?)(/[^/]*)?\\.json");

    @Override public void serve(HttpExchange exchange) throws Exception {
        String file = exchange.getRequestURI().getPath().replaceFirst("^/files/", "");
        Matcher list = LIST.matcher(exchange.getRequestURI().getRawPath());
        if (list.matches()) {
            JSONArray known = new JSONObject(Servers.data("subtitles.json"))
                    .optJSONArray(URLDecoder.decode(list.group(2), "UTF-8"));
            JSONArray subtitles = new JSONArray();
            for (int i = 0; known != null && i < known.length(); i++) {
                JSONObject item = known.getJSONObject(i);
                subtitles.put(new JSONObject().put("id", item.getString("id")).put("lang", item.getString("lang"))
                        .put("url", "https://subs.addon.example/files/" + item.getString("file")));
            }
            Servers.json(exchange, 200, new JSONObject().put("subtitles", subtitles));
        } else if (file.matches("[a-z0-9.-]+\\.srt") && Files.isRegularFile(Servers.DATA.resolve("subtitles/" + file))) {
            Servers.send(exchange, 200, "application/x-subrip; charset=utf-8",
                    Files.readAllBytes(Servers.DATA.resolve("subtitles/" + file)));
        } else {
            Servers.json(exchange, 404, new JSONObject().put("err", "not found"));
        }
    }
}
