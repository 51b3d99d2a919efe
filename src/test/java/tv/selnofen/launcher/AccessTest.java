package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stubs.servers.Servers;

/** The process start, its memory trim and the supporter lease while screens are open. */
// A package with no classes gives the tests a sandbox of their own, whose static state starts
// afresh as in a new process: Home's resume below is then the process's first.
@Config(instrumentedPackages = "tv.selnofen.launcher.process")
@RunWith(RobolectricTestRunner.class)
public class AccessTest {
    private final App app = (App) RuntimeEnvironment.getApplication();

    /** Moves the clock on in the watchdog's 5 s steps, letting each lease renewal finish. */
    private static void pass(Duration time) throws InterruptedException {
        for (long step = 0; step < time.getSeconds(); step += 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("selnofen-supporter-access")) thread.join(20_000);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void signOut() throws Exception {
        SelnofenAccount.signOut();
    }

    /** The start moves an "auto" theme to dark; the account is kept encrypted for the next start. */
    @Test
    public void startUpSetsTheThemeAndTheVaultKeepsTheAccountEncrypted() throws Exception {
        Screens.signIn();
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("theme", "auto").commit();
        app.onCreate();
        assertEquals("dark", Prefs.theme());

        AccountState account = SelnofenAccount.current();
        new SessionVault(app).save(account);
        String stored = app.getSharedPreferences("selnofen_account_encrypted", Context.MODE_PRIVATE)
                .getAll().toString();
        assertFalse(stored, stored.contains(account.authKey) || stored.contains(account.uid));
        assertEquals(account.authKey, new SessionVault(app).load().authKey);
    }

    /** A trim once no screen is shown empties the image memory cache; a lighter trim keeps it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void trimOnceTheUiIsHiddenEmptiesTheImageCache() throws Exception {
        Servers.start();
        String poster = "https://image.tmdb.org/t/p/w342/metropolis-poster.png";
        Screens.waitFor(() -> image(poster).getDrawable());
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertNotNull(image(poster).getDrawable());
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertNull(image(poster).getDrawable());
    }

    /** A poster view that loads the image, at once when the memory cache holds it. */
    private ImageView image(String url) {
        ImageView view = new ImageView(app);
        view.setLayoutParams(new ViewGroup.LayoutParams(200, 300));
        Images.load(view, url);
        return view;
    }

    /**
     * Home's first resume of the process fetches the key the cloud holds now; while
     * Home stays open the watchdog renews the 5-minute lease; once the membership ends (the
     * account server answers the lease inactive), the renewal loses access, Home closes and
     * sign-in opens, and the account stays signed in.
     */
    @Test
    public void homeSyncsThenTheWatchdogRenewsTheLeaseUntilTheMembershipEnds() throws Exception {
        Screens.signIn();
        Screens.paid();
        Screens.paid(300, "renewed-tmdb-key");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        for (long end = System.nanoTime() + 60_000_000_000L;
                !SelnofenAccount.tmdbKey().equals("renewed-tmdb-key") && System.nanoTime() < end; ) {
            Thread.sleep(50);
        }
        assertEquals("renewed-tmdb-key", SelnofenAccount.tmdbKey());

        pass(Duration.ofMinutes(6));
        assertTrue(SelnofenAccount.ready());
        assertFalse(home.get().isFinishing());

        Screens.paid(0, "renewed-tmdb-key");
        pass(Duration.ofSeconds(65));
        assertTrue(home.get().isFinishing());
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("resume_home", false));
        assertTrue(SelnofenAccount.current().signedIn());
        assertEquals("", SelnofenAccount.current().tmdbKey);
    }

    /**
     * A new sign-in drops the lease until the next sync; a lease over five minutes is refused and
     * blanks the key but keeps the sign-in.
     */
    @Test
    public void leaseIsDroppedByANewSignInAndRefusedOverFiveMinutes() throws Exception {
        Screens.signIn();
        Screens.paid();
        assertTrue(SelnofenAccount.ready());
        Screens.signIn();
        assertFalse(SelnofenAccount.ready());
        assertFalse(AppAccess.ready(app));
        assertTrue(AppAccess.allows(true, true, false));

        Screens.paid(301, "stand-in-tmdb-key");
        assertEquals("supporter_required", failure());
        assertTrue(SelnofenAccount.current().signedIn());
        assertEquals("", SelnofenAccount.current().tmdbKey);
    }

    private static String failure() {
        try {
            SelnofenAccount.sync();
            return "";
        } catch (Exception error) {
            return error.getMessage();
        }
    }
}
