package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Continue Watching in the standalone app's local mode: a Stremio sign-in without the supporter lease. */
@RunWith(RobolectricTestRunner.class)
public class StandaloneContinueWatchingTest {
    @After
    public void signOut() throws Exception {
        SelnofenAccount.signOut();
    }

    /**
     * Progress stays on the TV; a finished episode offers the next one from the public
     * catalogue's episode list, a half-watched one its time left, and a finished last episode none.
     */
    @Test
    public void localProgressOffersTheNextEpisode() throws Exception {
        Screens.signIn();
        Context app = RuntimeEnvironment.getApplication();
        AccountState me = SelnofenAccount.current();
        assertTrue(WatchProgress.record(app, me, "series", "tt0042114:1:3", "The Lone Ranger", 29 * 60_000, 30 * 60_000, false));
        Thread.sleep(5);
        assertTrue(WatchProgress.record(app, me, "series", "tt0055662:1:1", "The Beverly Hillbillies", 6 * 60_000, 26 * 60_000, false));
        Thread.sleep(5);
        assertTrue(WatchProgress.record(app, me, "series", "tt0052451:1:3", "Bonanza", 50 * 60_000, 50 * 60_000, true));

        UpNext rail = new UpNext(app, () -> {});
        rail.resume();
        List<String> shown = new ArrayList<>();
        List<String> expected = Arrays.asList("Bonanza · S02 E01 · Next episode", "The Beverly Hillbillies · S01 E01 · 20 min left");
        for (long end = System.nanoTime() + 60_000_000_000L; !shown.equals(expected) && System.nanoTime() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            shown.clear();
            for (Recs.Pick pick : rail.items()) shown.add(pick.title + " · " + pick.meta);
        }
        assertEquals(expected, shown);
        rail.destroy();
    }
}
