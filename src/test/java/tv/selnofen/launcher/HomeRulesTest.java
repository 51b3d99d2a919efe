package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.servers.Servers;

/** The rules under Home and the title screens: watch progress and Up Next, services' apps, deep links. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void signOut() throws Exception {
        SelnofenAccount.signOut();
    }

    private boolean record(String type, String videoId, String name, long positionMs, long durationMs) throws InterruptedException {
        Thread.sleep(5);    // one event a millisecond, so the newest is the last recorded
        return WatchProgress.record(app, SelnofenAccount.current(), type, videoId, name, positionMs, durationMs, false);
    }

    /**
     * Progress that Continue Watching can't show is refused; of what is kept, the newest comes
     * first, a half-watched film tells the time left, a finished episode (90 %) becomes the next
     * one and a finished film drops out.
     */
    @Test
    public void continueWatchingFollowsTheRecordedProgress() throws Exception {
        Screens.signIn();
        Screens.paid();
        assertFalse(record("movie", "nm0000001", "Someone", 60_000, 120_000));
        assertFalse(record("series", "tt0052451:1:0", "Bonanza", 60_000, 120_000));
        assertFalse(record("movie", "tt0017136", "Metropolis", 60_000, 0));
        assertTrue(record("series", "tt0055662:1:2", "The Beverly Hillbillies", 24 * 60_000, 26 * 60_000));
        assertTrue(record("movie", "tt0017136", "Metropolis", 150 * 60_000, 153 * 60_000));
        assertTrue(record("movie", "tt0013442", "Nosferatu", 90_000, 180_000));

        UpNext rail = new UpNext(app, () -> {});
        rail.resume();
        for (long end = System.nanoTime() + 60_000_000_000L; !rail.loaded; Thread.sleep(50)) {
            assertTrue(System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> shown = new ArrayList<>();
        for (Recs.Pick pick : rail.items()) shown.add(pick.title + " · " + pick.meta);
        assertEquals(Arrays.asList("Nosferatu · 2 min left", "The Beverly Hillbillies · S01 E03 · Next episode"), shown);
        rail.destroy();
    }

    /** Home asks a signed-in account without a supporter lease to sign in, and keeps the page it was asked for. */
    @Test
    public void homeWithoutTheLeaseGoesToSignIn() throws Exception {
        Screens.signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra("open", "watchlist")).setup().get();
        assertTrue(home.isFinishing());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("resume_home", false));
        assertEquals("watchlist", next.getStringExtra("open"));
    }

    /**
     * A service opens the user's chosen app while it is installed, else the service's own app;
     * "Max" counts only as a word; Off offers none.
     */
    @Test
    public void servicesOpenTheChosenOrTheirOwnApp() {
        HomeTest.install("com.wbd.stream", "Max", null);
        HomeTest.install("com.amazon.amazonvideo.livingroom", "Prime Video", null);
        assertEquals("com.wbd.stream", Providers.app(app, 1899, "HBO Max"));
        assertNull(Providers.app(app, 1, "Maxdome"));
        assertEquals("com.amazon.amazonvideo.livingroom", Providers.app(app, 119, "Amazon Prime Video"));
        Prefs.setProvider("119", "com.example.uninstalled");
        assertEquals("com.amazon.amazonvideo.livingroom", Providers.app(app, 119, "Amazon Prime Video"));
        Prefs.setProvider("119", "com.wbd.stream");
        assertEquals("com.wbd.stream", Providers.app(app, 119, "Amazon Prime Video"));
        Prefs.setProvider("119", "off");
        assertNull(Providers.app(app, 119, "Amazon Prime Video"));
    }

    /**
     * A show's links come from its Wikidata ids and are kept on the TV; a title Wikidata has no
     * entry for gets none; a link with no app to take it is not opened.
     */
    @Test
    public void deepLinksComeFromWikidataAndNeedTheApp() throws Exception {
        Servers.start();
        Map<String, String> links = DeepLinks.find(app, "tv", 3404, "Bonanza");
        assertEquals("https://www.disneyplus.com/series/bonanza/standin-bonanza-3404", links.get("com.disney.disneyplus"));
        assertEquals("https://play.max.com/standin-bonanza", links.get("com.wbd.stream"));
        assertEquals("https://play.hbomax.com/standin-bonanza", links.get("com.hbo.hbonow"));
        assertTrue(app.getSharedPreferences("deeplinks", Context.MODE_PRIVATE).getString("tv:3404", "").contains("standin-bonanza"));
        assertTrue(DeepLinks.find(app, "movie", 961, "The General").isEmpty());
        assertFalse(DeepLinks.open(app, "com.disney.disneyplus", links.get("com.disney.disneyplus")));
    }
}
