package tv.selnofen.launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.tv.AndroidKeyStore;
import stubs.servers.Account;
import stubs.servers.LauncherCloud;
import stubs.servers.Servers;

@RunWith(RobolectricTestRunner.class)
public class HomeRecommendationsTest {
    /** C5: a paid account without a published Studio gets TMDB's trending titles on Home, recommended for you. */
    @Test
    public void homeRecommendsTrendingTitles() throws Exception {
        Servers.start();
        AndroidKeyStore.install();
        OnboardingActivity screen = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        Screens.await(screen, Ui.string(screen, R.string.login_supporter_required));
        Account.paid(SelnofenAccount.current().uid, 300, "stand-in-tmdb-key");
        LauncherCloud.unpublished(SelnofenAccount.current().uid);
        Screens.text(screen, Ui.string(screen, R.string.login_retry)).performClick();
        Screens.text(screen, Ui.string(screen, R.string.login_start)).performClick();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        StandaloneTitleScreensTest.awaitRow(home, "Recommended for you", "Night of the Living Dead", "Bonanza", "Metropolis");
        SelnofenAccount.signOut();
    }
}
