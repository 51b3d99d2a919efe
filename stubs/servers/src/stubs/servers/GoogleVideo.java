package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for a googlevideo.com media host, https://rr1---sn-stub.googlevideo.com/videoplayback?id=…&itag=…,
 * where the URLs of the YouTube stand-in point: for a stream that data/youtube.json lists it serves
 * the stand-in Matroska file (data/media/sample.mkv), whole or as the byte range asked for (206
 * with Content-Range; 416 past the end). As on the real host, a URL only plays for the client it
 * was issued to: a User-Agent without the URL's client version gets 403.
 */
final class GoogleVideo implements Servers.Host {
    @Override public void serve(HttpExchange exchange) throws Exception {
        Map<String, String> query = Servers.query(exchange);
        if (!exchange.getRequestURI().getPath().equals("/videoplayback")
                || !listed(query.get("id"), query.get("itag"))) {
            Servers.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String agent = exchange.getRequestHeaders().getFirst("User-Agent");
        if (agent == null || query.get("cver") == null || !agent.contains(query.get("cver"))) {
            Servers.send(exchange, 403, "text/plain", new byte[0]);
            return;
        }
        Media.sendRange(exchange, Files.readAllBytes(Media.FILE), "video/webm");
    }

    private static boolean listed(String id, String itag) throws Exception {
        JSONObject video = id == null ? null : YouTube.videos().optJSONObject(id);
        for (String kind : new String[]{"formats", "adaptiveFormats"}) {
            JSONArray items = video == null ? null : video.optJSONArray(kind);
            for (int i = 0; items != null && i < items.length(); i++)
                if (String.valueOf(items.getJSONObject(i).getInt("itag")).equals(itag)) return true;
        }
        return false;
    }
}
