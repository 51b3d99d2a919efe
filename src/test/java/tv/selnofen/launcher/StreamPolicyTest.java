/*
 * Unit tests for StreamPolicy's input checks: building video ids, accepting web URLs and deriving
 * add-on resource endpoints from a manifest URL. Rejections surface as an IllegalArgumentException
 * whose message is a short code such as missing_imdb, and the error helper extracts that code.
 */
package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StreamPolicyTest {
    /**
     * Runs the call, requires it to throw IllegalArgumentException and returns that exception's
     * message, so each failure is checked by its code.
     */
    private static String error(Runnable call) {
        return assertThrows(IllegalArgumentException.class, call::run).getMessage();
    }

    @Test
    public void videoIdNeedsAnImdbIdAndAnEpisodeOnlyForSeries() {
        // Season and episode both 0 give the bare id. Season 0 with episode 2 keeps the series
        // form "tt1234567:0:2". Episode 0 with season 1, or a negative season, is invalid_episode.
        assertEquals("tt1234567", StreamPolicy.videoId("tt1234567", 0, 0));
        assertEquals("tt1234567:0:2", StreamPolicy.videoId("tt1234567", 0, 2));
        // An id with only four digits after tt is rejected the same way as null.
        assertEquals("missing_imdb", error(() -> StreamPolicy.videoId("tt1234", 1, 1)));
        assertEquals("missing_imdb", error(() -> StreamPolicy.videoId(null, 1, 1)));
        assertEquals("invalid_episode", error(() -> StreamPolicy.videoId("tt1234567", 1, 0)));
        assertEquals("invalid_episode", error(() -> StreamPolicy.videoId("tt1234567", -1, 2)));
    }

    @Test
    public void webUrlsNeedAHostAndNoUserInfo() {
        // The scheme matches case-insensitively. A true second argument requires https, so plain
        // http passes only when it is false.
        assertTrue(StreamPolicy.web("HTTPS://cdn.example.org/v.mkv", true));
        assertTrue(StreamPolicy.web("http://cdn.example.org/v.mkv", false));
        assertFalse(StreamPolicy.web("http://cdn.example.org/v.mkv", true));
        assertFalse(StreamPolicy.web("ftp://cdn.example.org/v.mkv", false));
        // User info in the authority, a magnet link, a URL over 8 KiB and null are all rejected.
        assertFalse(StreamPolicy.web("https://user:pw@cdn.example.org/v.mkv", false));
        assertFalse(StreamPolicy.web("magnet:?xt=urn:btih:abc", false));
        assertFalse(StreamPolicy.web("https://cdn.example.org/" + "a".repeat(8192), false));
        assertFalse(StreamPolicy.web(null, false));
    }

    @Test
    public void endpointReplacesManifestJsonWithTheEncodedResourcePath() {
        // The trailing manifest.json is replaced by resource/type/id.json with the id
        // percent-encoded, so the colons become %3A and a space becomes %20.
        String manifest = "https://addon.example.org/cfg/manifest.json";
        assertEquals("https://addon.example.org/cfg/stream/series/tt1234567%3A1%3A2.json",
                StreamPolicy.endpoint(manifest, "series", "tt1234567:1:2"));
        assertEquals("https://addon.example.org/cfg/subtitles/movie/a%20b.json",
                StreamPolicy.resourceEndpoint(manifest, "subtitles", "movie", "a b"));
        // meta is not an accepted resource. An unknown type, plain http, a query string, or a file
        // name other than manifest.json each give invalid_addon.
        assertEquals("invalid_resource", error(() -> StreamPolicy.resourceEndpoint(manifest, "meta", "movie", "tt1234567")));
        assertEquals("invalid_addon", error(() -> StreamPolicy.endpoint(manifest, "channel", "tt1234567")));
        assertEquals("invalid_addon", error(() -> StreamPolicy.endpoint("http://addon.example.org/manifest.json", "movie", "tt1234567")));
        assertEquals("invalid_addon", error(() -> StreamPolicy.endpoint(manifest + "?a=1", "movie", "tt1234567")));
        assertEquals("invalid_addon", error(() -> StreamPolicy.endpoint("https://addon.example.org/cfg/addon.json", "movie", "tt1234567")));
    }
}
