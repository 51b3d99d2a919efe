/*
 * Runs the whole link-code sign-in against stub servers with the stub key store installed. The
 * screen shows a code and the simulated phone opens its link. The unpaid account stops at the
 * supporter gate; once it is marked paid and Retry is pressed, Start opens Home.
 */
package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.tv.AndroidKeyStore;
import stubs.servers.Servers;

@RunWith(RobolectricTestRunner.class)
public class OnboardingSignInTest {
    /**
     * The phone scans the screen's QR code, the link of the code it shows, and opening it signs
     * in; the unpaid account meets the supporter gate, a paid one gets Home.
     */
    @Test
    public void linkCodeSignInStopsAtTheSupporterGateUntilTheAccountIsPaid() throws Exception {
        Servers.start();
        AndroidKeyStore.install();
        OnboardingActivity screen = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        List<String> shown = Screens.await(screen, Ui.string(screen, R.string.login_scan_help));
        String link = Screens.phone(screen);
        // The link prefix is 31 characters long, so substring(31) is the bare code, which the
        // screen must show followed by a blank line and the link host.
        assertTrue(link, link.startsWith("https://link.stremio.com/?code=")
                && shown.contains(link.substring(31) + "\n\nhttps://link.stremio.com"));

        Screens.await(screen, Ui.string(screen, R.string.login_supporter_required));
        // The account is only marked paid here, so the gate awaited just before is the unpaid
        // case.
        Screens.paid(300, "stand-in-tmdb-key");
        Screens.text(screen, Ui.string(screen, R.string.login_retry)).performClick();
        Screens.text(screen, Ui.string(screen, R.string.login_start)).performClick();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        SelnofenAccount.signOut();
    }
}
