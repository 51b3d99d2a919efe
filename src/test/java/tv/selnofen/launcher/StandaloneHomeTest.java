package tv.selnofen.launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.servers.Servers;

@RunWith(RobolectricTestRunner.class)
public class StandaloneHomeTest {
    /** Without an account or a TMDB key, Home shows the public catalogue's popular rows. */
    @Test
    public void homeShowsThePublicCatalogueRows() throws Exception {
        Servers.start();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Screens.await(home, "Popular Movies", "Night of the Living Dead", "Popular Series");
    }
}
