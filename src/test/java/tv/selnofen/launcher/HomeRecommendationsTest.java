package tv.selnofen.launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeRecommendationsTest {
    /** A paid account without a published Studio gets TMDB's trending titles on Home, recommended for you. */
    @Test
    public void homeRecommendsTrendingTitles() throws Exception {
        Screens.signIn();
        Screens.unpublished();
        Screens.paid();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        StandaloneTitleScreensTest.awaitRow(home, "Recommended for you", "Night of the Living Dead", "Bonanza", "Metropolis");
        SelnofenAccount.signOut();
    }
}
