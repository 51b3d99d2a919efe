/*
 * Checks, with the servers from stubs.servers.Servers started once for the class, that a
 * progressive trailer resolves to a googlevideo.com video URL and an empty audio URL, and that
 * mediaUrl accepts only https on the named host or its subdomains.
 */
package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of TrailerResolver beyond playing a trailer (StandaloneTrailerTest). */
@RunWith(RobolectricTestRunner.class)
public class TrailerResolverTest {
    @BeforeClass public static void servers() throws Exception { stubs.servers.Servers.start(); }

    @Test public void progressiveStreamNeedsNoSeparateAudio() throws Exception {
        TrailerResolver.Result result = TrailerResolver.resolve("stubTrlr001", "");
        // The URL is the assertion message, so a failure prints it.
        assertTrue(result.video, TrailerResolver.mediaUrl(result.video, "googlevideo.com"));
        assertEquals("", result.audio);
    }

    @Test public void mediaUrlTakesHttpsOnTheHostOrItsSubdomainsOnly() {
        assertTrue(TrailerResolver.mediaUrl("https://rr1---sn-stub.googlevideo.com/videoplayback", "googlevideo.com"));
        assertTrue(TrailerResolver.mediaUrl("https://googlevideo.com/videoplayback", "googlevideo.com"));
        assertFalse(TrailerResolver.mediaUrl("http://rr1---sn-stub.googlevideo.com/videoplayback", "googlevideo.com"));
        assertFalse(TrailerResolver.mediaUrl("https://notgooglevideo.com/videoplayback", "googlevideo.com"));
        // A host that merely ends in the name fails, and so does one that begins with it: the host
        // must be the name itself or end in a dot and the name.
        assertFalse(TrailerResolver.mediaUrl("https://googlevideo.com.example/videoplayback", "googlevideo.com"));
    }
}
