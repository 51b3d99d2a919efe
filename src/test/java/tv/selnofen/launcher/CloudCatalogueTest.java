package tv.selnofen.launcher;

import static org.junit.Assert.assertNotNull;

import android.view.KeyEvent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudCatalogueTest {
    /** A supporter's Home has the Plex rows and the published Studio rows; a Studio folder opens. */
    @Test
    public void homeShowsPlexAndStudioRowsAndAFolderOpens() throws Exception {
        Screens.signIn();
        Screens.paid();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Screens.await(home, "Plex · Films", "Metropolis", "The General");
        // Home shows one row at a time: Down moves on, past the Plex rows, to the Studio row.
        for (int i = 0; i < 6 && !Screens.await(home).contains("Midnight Horror"); i++, Thread.sleep(500)) {
            home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
            home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        }
        Screens.await(home, "Studio Classics", "Midnight Horror", "Silent Era", "Screwball Comedies");
        home.getWindow().getDecorView().findViewWithTag("folder:studio-folder:midnight").performClick();
        // The folder's page lists its source row's films (their captions give way to artwork).
        View film = null;
        for (long end = System.nanoTime() + 60_000_000_000L; film == null && System.nanoTime() < end; Thread.sleep(50)) {
            Screens.await(home, "Midnight Horror");
            film = home.getWindow().getDecorView().findViewWithTag("movie:tt0063350");
        }
        assertNotNull("Night of the Living Dead in the folder", film);
        SelnofenAccount.signOut();
    }
}
