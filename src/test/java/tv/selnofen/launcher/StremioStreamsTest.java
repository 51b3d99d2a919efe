/*
 * Tests which add-on manifests StremioStreams treats as serving a resource for a type and id, and
 * when a parsed stream Source is flagged as needing Stremio to play. The JSON literals use single
 * quotes and unquoted keys, which org.json accepts.
 */
package tv.selnofen.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class StremioStreamsTest {
    /**
     * Wraps a resources array in a manifest that declares movie and series, then asks whether it
     * serves the resource for a series with the given id.
     */
    private static boolean supports(String resources, String resource, String id) throws Exception {
        return StremioStreams.supportsResource(new JSONObject(
                "{types:['movie','series'],resources:" + resources + "}"), resource, "series", id);
    }

    @Test
    public void manifestResourcesMatchByNameTypeAndIdPrefix() throws Exception {
        // A plain string entry matches by name with no id filter. An object entry may narrow the
        // match by its own types and by idPrefixes. An empty prefix list matches nothing, and an
        // empty prefix matches any id.
        assertTrue(supports("['stream']", "stream", "kitsu:1"));
        assertFalse(supports("['stream']", "subtitles", "tt1234567"));
        assertTrue(supports("[{name:'stream'}]", "stream", "kitsu:1"));
        assertFalse(supports("[{name:'stream',types:['movie']}]", "stream", "tt1234567"));
        assertTrue(supports("[{name:'stream',idPrefixes:['kitsu','tt']}]", "stream", "tt1234567"));
        assertFalse(supports("[{name:'stream',idPrefixes:['tt']}]", "stream", "kitsu:1"));
        assertFalse(supports("[{name:'stream',idPrefixes:[]}]", "stream", "tt1234567"));
        assertTrue(supports("[{name:'stream',idPrefixes:['']}]", "stream", "kitsu:1"));
        // At the manifest level, a type the manifest does not list, or a null manifest, is
        // unsupported.
        assertFalse(StremioStreams.supports(new JSONObject("{types:['movie'],resources:['stream']}"),
                "series", "tt1234567"));
        assertFalse(StremioStreams.supports(null, "movie", "tt1234567"));
    }

    @Test
    public void sourcesThatAreNotHttpsOrLoseAHeaderNeedStremio() throws Exception {
        // hints closes the stream JSON after the url and adds one proxy request header. An https
        // URL with a Referer header plays without Stremio, while a Cookie header or a plain http
        // URL sets needsStremio.
        String hints = ",behaviorHints:{proxyHeaders:{request:{%s:'v'}}}}";
        assertFalse(new StremioStreams.Source("A", new JSONObject(
                "{url:'https://cdn.example.org/v'" + String.format(hints, "Referer"))).needsStremio);
        assertTrue(new StremioStreams.Source("A", new JSONObject(
                "{url:'https://cdn.example.org/v'" + String.format(hints, "Cookie"))).needsStremio);
        assertTrue(new StremioStreams.Source("A", new JSONObject("{url:'http://cdn.example.org/v'}")).needsStremio);
    }
}
