package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLEncoder;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for YouTube's InnerTube player endpoint, POST https://www.youtube.com/youtubei/v1/player
 * with {videoId, context:{client:{clientName, clientVersion, …}}}. A video that data/youtube.json
 * knows gets playabilityStatus OK and its streams, each with a plain url on the googlevideo.com
 * stand-in (GoogleVideo) that names the client it was issued to; any other key gets status ERROR,
 * as YouTube answers for a missing video.
 */
final class YouTube implements Servers.Host {
    static final String MEDIA_HOST = "rr1---sn-stub.googlevideo.com";

    @Override public void serve(HttpExchange exchange) throws Exception {
        if (!exchange.getRequestMethod().equals("POST")
                || !exchange.getRequestURI().getPath().equals("/youtubei/v1/player")) {
            Servers.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        JSONObject body = Servers.body(exchange);
        JSONObject context = body.optJSONObject("context");
        JSONObject client = context == null ? null : context.optJSONObject("client");
        String key = body.optString("videoId");
        if (key.isEmpty() || client == null || client.optString("clientName").isEmpty()
                || client.optString("clientVersion").isEmpty()) {
            Servers.json(exchange, 400, new JSONObject().put("error",
                    new JSONObject().put("code", 400).put("status", "INVALID_ARGUMENT")));
            return;
        }
        JSONObject video = videos().optJSONObject(key);
        if (video == null) {
            Servers.json(exchange, 200, new JSONObject().put("playabilityStatus",
                    new JSONObject().put("status", "ERROR").put("reason", "This video is unavailable")));
            return;
        }
        JSONObject streaming = new JSONObject().put("expiresInSeconds", "21540");
        for (String kind : new String[]{"formats", "adaptiveFormats"}) {
            JSONArray items = video.optJSONArray(kind);
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject format = items.getJSONObject(i);
                // Every format reports the size of the one Media.FILE, whereas real formats each
                // give their own stream's length.
                format.put("contentLength", String.valueOf(Files.size(Media.FILE)))
                        .put("url", "https://" + MEDIA_HOST + "/videoplayback?id=" + key
                                + "&itag=" + format.getInt("itag")
                                + "&c=" + URLEncoder.encode(client.getString("clientName"), "UTF-8")
                                + "&cver=" + URLEncoder.encode(client.getString("clientVersion"), "UTF-8"));
            }
            if (items != null) streaming.put(kind, items);
        }
        Servers.json(exchange, 200, new JSONObject()
                .put("playabilityStatus", new JSONObject().put("status", "OK"))
                .put("videoDetails", new JSONObject().put("videoId", key)
                        .put("lengthSeconds", String.valueOf(video.getInt("lengthSeconds"))))
                .put("streamingData", streaming));
    }

    static JSONObject videos() throws Exception {
        return new JSONObject(Servers.data("youtube.json")).getJSONObject("videos");
    }
}
