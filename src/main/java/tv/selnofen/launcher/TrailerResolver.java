package tv.selnofen.launcher;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns a TMDB YouTube trailer into stream URLs the built-in player can open directly.
 */
final class TrailerResolver {
    // The URLs YouTube returns are tied to the client that asked, so the player sends the same
    // agent.
    private static final String CLIENT_VERSION = "19.09.37";
    private static final String UA = "com.google.android.youtube/" + CLIENT_VERSION + " (Linux; U; Android 11) gzip";

    static final class Result {
        final String video, audio, userAgent;

        // An empty audio means the video URL is a progressive stream with its own sound.
        Result(String video, String audio, String userAgent) {
            this.video = video;
            this.audio = audio;
            this.userAgent = userAgent;
        }
    }

    private TrailerResolver() {
    }

    // A YouTube video of type Trailer wins; any other YouTube video (teaser, clip) is the fallback.
    static String youtubeKey(JSONObject tmdbDetails) {
        JSONObject videos = tmdbDetails == null ? null : tmdbDetails.optJSONObject("videos");
        JSONArray results = videos == null ? null : videos.optJSONArray("results");
        String other = null;
        for (int i = 0; results != null && i < results.length(); i++) {
            JSONObject video = results.optJSONObject(i);
            if (video == null || !"YouTube".equals(video.optString("site"))
                    || video.optString("key").isEmpty()) continue;
            if ("Trailer".equals(video.optString("type"))) return video.optString("key");
            if (other == null) other = video.optString("key");
        }
        return other;
    }

    /**
     * Asks YouTube's player endpoint for the video. The best video-only and audio-only pair wins
     * (the player merges them); a progressive stream is used when there is no pair. Only plain
     * https URLs on googlevideo.com are taken; ciphered formats are skipped.
     */
    static Result resolve(String youtubeKey, String imdbId) throws Exception {
        JSONObject client = new JSONObject().put("clientName", "ANDROID")
                .put("clientVersion", CLIENT_VERSION).put("androidSdkVersion", 30)
                .put("hl", "en").put("gl", "US");
        JSONObject body = new JSONObject().put("videoId", youtubeKey)
                .put("context", new JSONObject().put("client", client));
        JSONObject player = new JSONObject(post("https://www.youtube.com/youtubei/v1/player", body));
        JSONObject status = player.optJSONObject("playabilityStatus");
        if (status == null || !"OK".equals(status.optString("status")))
            throw new IOException(status == null ? "unplayable" : status.optString("reason", "unplayable"));
        JSONObject streaming = player.optJSONObject("streamingData");
        if (streaming == null) throw new IOException("no_stream");
        JSONObject video = null, audio = null, progressive = null;
        JSONArray adaptive = streaming.optJSONArray("adaptiveFormats");
        for (int i = 0; adaptive != null && i < adaptive.length(); i++) {
            JSONObject format = adaptive.optJSONObject(i);
            if (format == null || !mediaUrl(format.optString("url"), "googlevideo.com")) continue;
            String mime = format.optString("mimeType");
            if (mime.startsWith("video/") && better(format, video)) video = format;
            else if (mime.startsWith("audio/") && better(format, audio)) audio = format;
        }
        if (video != null && audio != null)
            return new Result(video.getString("url"), audio.getString("url"), UA);
        JSONArray formats = streaming.optJSONArray("formats");
        for (int i = 0; formats != null && i < formats.length(); i++) {
            JSONObject format = formats.optJSONObject(i);
            if (format != null && mediaUrl(format.optString("url"), "googlevideo.com")
                    && better(format, progressive)) progressive = format;
        }
        if (progressive == null) throw new IOException("no_stream");
        return new Result(progressive.getString("url"), "", UA);
    }

    // The taller picture wins, then the higher bitrate; audio has no height and goes by bitrate.
    private static boolean better(JSONObject format, JSONObject best) {
        if (best == null) return true;
        int height = format.optInt("height"), bestHeight = best.optInt("height");
        return height != bestHeight ? height > bestHeight : format.optLong("bitrate") > best.optLong("bitrate");
    }

    static boolean mediaUrl(String url, String hostSuffix) {
        // web() refuses anything but https with a host and no user info.
        if (!StreamPolicy.web(url, true)) return false;
        String host = URI.create(url).getHost().toLowerCase(Locale.ROOT);
        return host.equals(hostSuffix) || host.endsWith("." + hostSuffix);
    }

    private static String post(String address, JSONObject body) throws Exception {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(8000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("User-Agent", UA);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setFixedLengthStreamingMode(bytes.length);
        try {
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            if (connection.getResponseCode() != 200)
                throw new IOException("player_" + connection.getResponseCode());
            return Tmdb.readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }
}
