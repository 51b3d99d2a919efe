/*
 * Exercises OnboardingActivity in three states: managing a signed-in paid account, a signed-in
 * account whose cloud key fails the check, and no account at all. open builds the screen from an
 * Intent and keeps its controller. close uses that controller after every test to tear the screen
 * down, then signs out.
 */
package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.servers.Servers;

/** The launcher's sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    /**
     * open sets this and close reads it, so every test has to call open before it ends.
     */
    private ActivityController<OnboardingActivity> controller;

    private OnboardingActivity open(Intent intent) {
        controller = Robolectric.buildActivity(OnboardingActivity.class, intent).setup();
        return controller.get();
    }

    private static String text(OnboardingActivity screen, int id) {
        return Ui.string(screen, id);
    }

    @After
    public void close() throws Exception {
        // Ends the screen's worker, which would otherwise go on polling a new code.
        controller.pause().stop().destroy();
        SelnofenAccount.signOut();
    }

    /** Settings ▸ Account shows the supporter's account; Sign out, confirmed, returns to a new code. */
    @Test
    public void manageScreenShowsTheAccountAndSignOutReturnsToTheCode() throws Exception {
        Screens.signIn();
        Screens.paid();
        // Setting the manage extra to true selects the view of the existing account instead of a
        // new sign-in code.
        OnboardingActivity screen = open(new Intent().putExtra("manage", true));
        Screens.await(screen, text(screen, R.string.login_connected), SelnofenAccount.current().label,
                text(screen, R.string.login_start), text(screen, R.string.login_refresh),
                text(screen, R.string.login_home_setup));

        Screens.text(screen, text(screen, R.string.login_sign_out)).performClick();
        // Sign out only takes effect once the positive button of the confirm dialog is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the sign-out has finished
        // before it is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SelnofenAccount.current().signedIn());
        Screens.await(screen, text(screen, R.string.login_title), text(screen, R.string.login_new_code));
    }

    /** A cloud TMDB key that fails the check asks to finish the TMDB setup; the sign-in stays. */
    @Test
    public void cloudKeyThatFailsTheCheckAsksToFinishTmdbSetup() throws Exception {
        Screens.signIn();
        // The account is paid, but its cloud key is text that cannot pass the key check.
        Screens.paid(300, "not a key");
        OnboardingActivity screen = open(new Intent());
        Screens.await(screen, text(screen, R.string.login_link_tmdb), text(screen, R.string.login_retry),
                text(screen, R.string.login_sign_out));
        // ready and signedIn differ here: the session is kept while setup is still incomplete.
        assertFalse(SelnofenAccount.ready());
        assertTrue(SelnofenAccount.current().signedIn());
    }

    /** Before signing in, the help buttons lead out; Back only asks to sign in. */
    @Test
    public void helpButtonsLeadOutWhileBackOnlyAsksToSignIn() throws Exception {
        Servers.start();
        OnboardingActivity screen = open(new Intent());
        Screens.text(screen, text(screen, R.string.licenses_title)).performClick();
        // Each help button starts its own screen; next reads the intent that was started.
        assertEquals(LicensesActivity.class.getName(), next(screen).getComponent().getClassName());
        Screens.text(screen, text(screen, R.string.login_home_setup)).performClick();
        assertEquals(HomeSetupActivity.class.getName(), next(screen).getComponent().getClassName());
        Screens.text(screen, text(screen, R.string.login_tv_settings)).performClick();
        assertEquals(Settings.ACTION_SETTINGS, next(screen).getAction());

        // Back before sign-in shows a prompt and leaves the activity running instead of finishing
        // it.
        screen.onBackPressed();
        Screens.await(screen, text(screen, R.string.login_required));
        assertFalse(screen.isFinishing());
    }

    /**
     * Takes the next intent the shadow recorded, so each call returns the one after the one read
     * before.
     */
    private static Intent next(OnboardingActivity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }
}
