/*
 * Drives OnboardingActivity under Robolectric, starting the servers and key store for each test.
 * It covers the optional cloud info pages and their chooser, and browsing without an account into
 * HomeActivity. It also covers the sign-in round trip from StreamsActivity: a valid selection
 * reopens after the phone approves the code, with its position and percent clamped, while an
 * invalid one is dropped.
 */
package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.servers.Servers;
import stubs.tv.AndroidKeyStore;

/** The standalone app's sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class StandaloneOnboardingTest {
    /**
     * Kept so the teardown can run the activity through its remaining lifecycle.
     */
    private ActivityController<OnboardingActivity> controller;

    private OnboardingActivity open(Intent intent) throws Exception {
        Servers.start();
        AndroidKeyStore.install();
        controller = Robolectric.buildActivity(OnboardingActivity.class, intent).setup();
        return controller.get();
    }

    @After
    public void close() throws Exception {
        // The activity is finished before signing out, so the next test starts with no account.
        controller.pause().stop().destroy();
        SelnofenAccount.signOut();
    }

    /** The cloud screen shows a page's QR, switches page through the chooser and goes Back to sign-in. */
    @Test
    public void cloudInfoShowsTheChosenPageAndBackReturnsToSignIn() throws Exception {
        OnboardingActivity screen = open(new Intent());
        Screens.text(screen, "About Velto cloud (optional)").performClick();
        Screens.await(screen, "Velto cloud · optional", "Scan with your phone · Membership plans · velto.example",
                "Connect free Stremio account first");

        Screens.text(screen, "Choose website page").performClick();
        // Item index 2 picks the third page, which the next await expects to be the setup page.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(2);
        // Runs what the item click posted to the main looper before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        Screens.await(screen, "Scan with your phone · TMDB setup · velto.example");
        Screens.text(screen, "Back").performClick();
        Screens.await(screen, "Connect Stremio", "Browse without signing in");
    }

    /** Browsing without an account opens Home and passes on what was asked to open. */
    @Test
    public void browseWithoutSigningInOpensHome() throws Exception {
        OnboardingActivity screen = open(new Intent().putExtra("open", "watchlist"));
        Screens.text(screen, "Browse without signing in").performClick();
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("watchlist", home.getStringExtra("open"));
        // CLEAR_TOP must be set on the intent that opens Home.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /**
     * Sources asked for before signing in reopen after the sign-in, the resume point kept to
     * seven days and the progress to 100 %.
     */
    @Test
    public void sourcesAskedForBeforeSignInReopenAfterIt() throws Exception {
        // Asks for sources with a 30-day position and a 150 % progress, both beyond what sign-in
        // carries.
        Activity sources = Robolectric.buildActivity(StreamsActivity.class, new Intent()
                .putExtra("type", "movie").putExtra("videoId", "tt0063350")
                .putExtra("positionMs", 30L * 86_400_000L).putExtra("resumePercent", 150.0)).setup().get();
        // Reuses the intent StreamsActivity started, so the selection travels as it would on the
        // device.
        OnboardingActivity screen = open(shadowOf(sources).getNextStartedActivity());
        // The phone scans the shown QR code and opens its link, which completes the sign-in.
        Screens.phone(screen);
        Intent reopened = null;
        // Polls for up to 60 s of real time, idling the main looper, until the screen starts
        // another activity.
        for (long end = System.nanoTime() + 60_000_000_000L; reopened == null && System.nanoTime() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            reopened = shadowOf(screen).getNextStartedActivity();
        }
        assertEquals(StreamsActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals("tt0063350", reopened.getStringExtra("videoId"));
        // 30 × 86,400,000 ms is clamped to 7 × 86,400,000 = 604,800,000.
        assertEquals(604_800_000L, reopened.getLongExtra("positionMs", 0));
        // 150 is clamped to 100.
        assertEquals(100.0, reopened.getDoubleExtra("resumePercent", 0), 0);
    }

    /** A selection that fails the check (an episode 0) is not carried through the sign-in. */
    @Test
    public void invalidSelectionIsNotCarriedThroughSignIn() throws Exception {
        Activity sources = Robolectric.buildActivity(StreamsActivity.class, new Intent()
                .putExtra("type", "series").putExtra("videoId", "tt0063350:1:0")).setup().get();
        Intent login = shadowOf(sources).getNextStartedActivity();
        // Episode 0 fails the check, so no after_login extra is attached.
        assertNull(login.getStringExtra("after_login"));
        OnboardingActivity screen = open(login);
        Screens.phone(screen);
        // With nothing to reopen, the screen stays on its own connected state.
        Screens.await(screen, "Stremio connected", "Start");
    }
}
