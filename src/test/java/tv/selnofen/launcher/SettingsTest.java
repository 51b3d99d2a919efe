package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import stubs.tv.Device;
import stubs.tv.Tv;

/** The settings screen and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;

    /** Opens Settings on the TV's display, whose frames come with the clock: Settings asks for every frame. */
    private void openSettings() {
        Tv.display();
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = controller.get();
        // The screen drops an OK that follows a TalkBack click within 0.6 s of uptime.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    }

    @After
    public void signOut() throws Exception {
        SelnofenAccount.signOut();
    }

    private void press(int... keys) {
        for (int key : keys) {
            settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
    }

    /** The screen that Settings opened; Settings pauses under it, as on the TV. */
    private Intent opened() {
        controller.pause();
        return shadowOf(settings).getNextStartedActivity();
    }

    /** The language cycles both ways, Where to watch turns off, TV settings and the licences open. */
    @Test
    public void settingsChangeValuesAndOpenTvSettingsAndTheLicences() throws Exception {
        openSettings();
        press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("es", Prefs.language());
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("en", Prefs.language());

        press(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(Prefs.whereToWatch());
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Settings.ACTION_SETTINGS, opened().getAction());
        controller.resume();
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        Activity licences = Robolectric.buildActivity(LicensesActivity.class, opened()).setup().get();
        String notices = Screens.await(licences, "Licenses").toString();
        assertTrue(notices, notices.contains("— dejavu-fonts.txt —") && notices.contains("— qrcodegen.txt —"));
    }

    /** Services lists the region's services with the TV's apps; Netflix goes to its app until turned off. */
    @Test
    public void servicesMapNetflixToItsAppUntilTurnedOff() throws Exception {
        Screens.signIn();
        Screens.paid();
        Device.install();
        openSettings();
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        Activity services = Robolectric.buildActivity(ServicesActivity.class, opened()).setup().get();
        Screens.await(services, "Netflix", "Automatic · Netflix", "Globoplay", "Automatic · Globoplay");

        ((View) Screens.text(services, "Netflix").getParent()).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("off", Prefs.provider("8"));
        assertFalse(Screens.await(services, "Netflix").contains("Automatic · Netflix"));
    }

    /**
     * The TMDB account connects once the phone approves the code, and Disconnect forgets it;
     * without a TMDB key the screen sends the user to the key setup instead.
     */
    @Test
    public void tmdbAccountConnectsAndDisconnectsButNeedsAKey() throws Exception {
        Screens.signIn();
        Activity keyless = Robolectric.buildActivity(TmdbLoginActivity.class).setup().get();
        assertEquals(TmdbSetupActivity.class.getName(),
                shadowOf(keyless).getNextStartedActivity().getComponent().getClassName());

        Screens.signIn();
        Screens.paid();
        Activity login = Robolectric.buildActivity(TmdbLoginActivity.class).setup().get();
        Screens.phone(login);
        Screens.await(login, "TMDB account connected");
        assertTrue(Tmdb.signedIn(login));
        Screens.text(login, "Disconnect").performClick();
        assertFalse(Tmdb.signedIn(login));
        assertTrue(login.isFinishing());
    }

    /** Leaving the TMDB login before its code arrives ends the wait for approval at once. */
    @Test
    public void tmdbLoginLeftBeforeItsCodeStopsWaiting() throws Exception {
        Screens.signIn();
        Screens.paid();
        Activity login = Robolectric.buildActivity(TmdbLoginActivity.class).create().destroy().get();
        // The left screen is off the window, so its column is read directly: the status is its last line.
        ViewGroup root = (ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup column = (ViewGroup) root.getChildAt(0);
        Screens.waitFor(() -> "The link expired. Go back and open it again.".equals(
                ((TextView) column.getChildAt(column.getChildCount() - 1)).getText().toString()) ? true : null);
    }
}
