/*
 * Validates stream lookup inputs and builds add-on URLs. videoId checks an IMDb-style id and
 * episode numbers. web accepts only parseable http or https URLs that have a host and no user
 * info. resourceEndpoint turns an https manifest URL ending in /manifest.json into the stream or
 * subtitles URL for a title. Invalid input throws IllegalArgumentException carrying a short reason
 * code.
 */
package tv.selnofen.launcher;

import java.net.URI;
import java.net.URLEncoder;

final class StreamPolicy {

    static String videoId(String imdbId, int season, int episode) {
        if (imdbId == null || !imdbId.matches("tt[0-9]{5,12}")) {
            throw new IllegalArgumentException("missing_imdb");
        }
        // Episode 0 means the whole title and requires season 0. Season 0 with a positive episode
        // is allowed.
        if (season < 0 || episode < 0 || (episode == 0 && season != 0)) {
            throw new IllegalArgumentException("invalid_episode");
        }
        // For example, ("tt1234567", 1, 2) gives "tt1234567:1:2", and ("tt1234567", 0, 0) gives
        // "tt1234567".
        return episode == 0 ? imdbId : imdbId + ":" + season + ":" + episode;
    }

    static boolean web(String url, boolean requireHttps) {
        try {
            URI uri = new URI(url);
            // URLs longer than 8192 characters, and URLs with no host or with user info, are
            // rejected. A parse failure, including a null url, lands in the catch and returns
            // false.
            if (url.length() > 8192 || uri.getHost() == null
                    || uri.getUserInfo() != null) return false;
            if ("https".equalsIgnoreCase(uri.getScheme())) return true;
            return !requireHttps && "http".equalsIgnoreCase(uri.getScheme());
        } catch (Exception ignored) {
            return false;
        }
    }

    static String endpoint(String manifestUrl, String type, String videoId) {
        return resourceEndpoint(manifestUrl, "stream", type, videoId);
    }

    static String resourceEndpoint(String manifestUrl, String resource,
                                   String type, String videoId) {
        if (!resource.equals("stream") && !resource.equals("subtitles")) {
            throw new IllegalArgumentException("invalid_resource");
        }
        if (!web(manifestUrl, true) || (!"movie".equals(type)
                && !"series".equals(type))) {
            throw new IllegalArgumentException("invalid_addon");
        }
        URI manifest = URI.create(manifestUrl);
        String path = manifest.getRawPath();
        if (manifest.getRawQuery() != null || manifest.getRawFragment() != null
                || path == null || !path.endsWith("/manifest.json")) {
            throw new IllegalArgumentException("invalid_addon");
        }
        try {
            // URLEncoder writes spaces as "+", which is then turned into "%20"; the colons in a
            // video id become "%3A".
            String encodedVideo = URLEncoder.encode(videoId, "UTF-8")
                    .replace("+", "%20");
            // Removes only "manifest.json" and keeps the slash, so ".../manifest.json" with type
            // "series" and id "tt1234567:1:2" becomes ".../stream/series/tt1234567%3A1%3A2.json".
            String addon = manifestUrl.substring(
                    0, manifestUrl.length() - "manifest.json".length());
            return addon + resource
                    + "/" + type + "/" + encodedVideo + ".json";
        } catch (Exception ignored) {
            throw new IllegalArgumentException("invalid_addon");
        }
    }
}
