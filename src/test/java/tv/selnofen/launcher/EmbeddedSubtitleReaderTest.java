/*
 * Checks EmbeddedSubtitleReader against local HTTPS servers started once for the class. A read of
 * an MKV URL must return its English cues untouched, while a host that answers ranged requests
 * with the whole body must fail with a fixed message. The rank checks pin the order in which
 * candidate tracks are preferred. Each read takes a source built by the source helper, a language,
 * two numbers, a translation lookup, and preview and progress callbacks. Here the callbacks do
 * nothing, and the lookup either fails the test or returns null.
 */
package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The source of a subtitle translation: the embedded text track of the stream, read over HTTPS byte ranges. */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedSubtitleReaderTest {
    /**
     * Both read tests fetch from these servers, so they must be running before any test starts.
     */
    @BeforeClass public static void servers() throws Exception { stubs.servers.Servers.start(); }

    @Test public void readsTheEmbeddedEnglishTrackOfTheStream() throws Exception {
        // The lookup throws, so the test fails if the reader ever asks for a translation of a
        // track already in the requested language.
        EmbeddedSubtitleReader.Result result = EmbeddedSubtitleReader.read(
                source("https://media.example/Night.of.the.Living.Dead.1968.1080p.BluRay.x264.mkv"),
                "en", 8_000, 0, (hash, count, method) -> { throw new AssertionError("no translation to look up"); },
                preview -> { }, percent -> { });
        assertEquals("en", result.language);
        assertFalse(result.translated);
        assertEquals(3, result.cues.size());
        TimedSubtitles.Cue first = result.cues.get(0);
        assertEquals("They're coming to get you, Barbara.", first.text);
        assertEquals(500, first.start);
        assertEquals(2500, first.end);
        // Only the first and third of the three cues are checked for text.
        assertEquals("It's morning.", result.cues.get(2).text);
    }

    @Test public void serverIgnoringRangeIsUnreadable() {
        // The image host answers every request whole (200), as a server without Range support does.
        IOException failure = assertThrows(IOException.class, () -> EmbeddedSubtitleReader.read(
                source("https://image.tmdb.org/t/p/original/film.mkv"), "en", 0, 0,
                (hash, count, method) -> null, preview -> { }, percent -> { }));
        // The message is a fixed key rather than prose, so the test compares it exactly.
        assertEquals("range_unavailable", failure.getMessage());
    }

    @Test public void rankPutsLanguageThenUnforcedThenNonSdhThenDefault() {
        // Lower wins: each rule outweighs every rule after it.
        assertTrue(EmbeddedSubtitleReader.rank("pt", "pt", true, true, false)
                < EmbeddedSubtitleReader.rank("en", "pt", false, false, true));
        // With the language equal, an unforced track beats a forced one whatever its SDH and
        // default flags are.
        assertTrue(EmbeddedSubtitleReader.rank("pt", "pt", false, true, false)
                < EmbeddedSubtitleReader.rank("pt", "pt", true, false, true));
        // Next, a non-SDH track beats an SDH one even when the SDH track is the default.
        assertTrue(EmbeddedSubtitleReader.rank("pt", "pt", false, false, false)
                < EmbeddedSubtitleReader.rank("pt", "pt", false, true, true));
        // Last, with all else equal, the default flag lowers the rank.
        assertTrue(EmbeddedSubtitleReader.rank("pt", "pt", false, false, true)
                < EmbeddedSubtitleReader.rank("pt", "pt", false, false, false));
    }

    /**
     * The reader takes the stream address from the JSON object's url key; the display name is
     * fixed.
     */
    private static StremioStreams.Source source(String url) throws Exception {
        return new StremioStreams.Source("Stand-in HD", new JSONObject().put("url", url));
    }
}
