/*
 * Robolectric tests of the catalogue screens with no signed-in account: home, free explore search
 * and free detail. Servers.start runs before each test. The flows use HomeTest helpers to find
 * tiles, pick menu entries and read the intents a screen started, then build the next activity
 * from those intents. search() idles the looper so the search dialog is up. It then types into the
 * first EditText found in that dialog, presses the positive button and idles again so the results
 * can draw.
 */
package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.servers.Servers;

/** The public catalogue without an account or a TMDB key. */
@RunWith(RobolectricTestRunner.class)
public class StandalonePublicCatalogueTest {
    @Before public void start() throws Exception {
        Servers.start();
    }

    private static void search(String text) {
        // Runs pending tasks so the search dialog is shown before it is read as the latest
        // AlertDialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) field(dialog.getWindow().getDecorView())).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the looper again lets the results or the no-match text appear before the caller
        // awaits them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View field(View view) {
        // Searches depth first and stops at the first EditText. If there is none, the view itself
        // comes back, and the cast in search() then fails.
        for (int i = 0; !(view instanceof EditText) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = field(((ViewGroup) view).getChildAt(i));
            if (found instanceof EditText) return found;
        }
        return view;
    }

    /** A card's options put the title on My list, and the My list page shows it. */
    @Test
    public void cardOptionsPutATitleOnMyList() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A long press opens the card's options, where "Add to My list" is picked.
        HomeTest.tile(home, "Night of the Living Dead").performLongClick();
        HomeTest.pick("Add to My list");
        HomeTest.menu(home, "My list");
        StandaloneTitleScreensTest.awaitRow(home, "My list", "Night of the Living Dead");
    }

    /** Home's Search opens the free search; matches list and a card opens its title; no match says so. */
    @Test
    public void searchListsMatchesAndOpensOne() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Screens.await(home, "Popular Movies");
        HomeTest.menu(home, "Search");
        Intent opened = HomeTest.started(home);
        Activity explore = Robolectric.buildActivity(FreeExploreActivity.class, opened).setup().get();
        // Both words must match for the film to be listed.
        search("night dead");
        HomeTest.tile(explore, "Night of the Living Dead").performClick();
        Intent detail = HomeTest.started(explore);
        assertEquals(FreeDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the film's IMDb id under the "imdb" extra.
        assertEquals("tt0063350", detail.getStringExtra("imdb"));

        // Explore from the menu brings up the search dialog again for the second query.
        HomeTest.menu(explore, "Explore");
        search("nothing like this");
        Screens.await(explore, "No titles found.");
    }

    /**
     * A series lists its seasons, a season its episodes, and an episode goes to its sources;
     * a title the catalogue doesn't know offers Retry.
     */
    @Test
    public void seriesLeadsToAnEpisodesSources() throws Exception {
        Activity series = Robolectric.buildActivity(FreeDetailActivity.class, new Intent()
                .putExtra("type", "series").putExtra("imdb", "tt0052451").putExtra("name", "Bonanza")).setup().get();
        HomeTest.tile(series, "Season 2").performClick();
        // Episode rows are tagged "episode:" followed by id, season and episode, which become the
        // videoId passed to the sources screen.
        series.getWindow().getDecorView().findViewWithTag("episode:tt0052451:2:1").performClick();
        Intent sources = HomeTest.started(series);
        assertEquals(StreamsActivity.class.getName(), sources.getComponent().getClassName());
        assertEquals("tt0052451:2:1", sources.getStringExtra("videoId"));

        // An id the catalogue doesn't know leads to an error text and a dialog whose positive
        // button is Retry.
        Activity unknown = Robolectric.buildActivity(FreeDetailActivity.class, new Intent()
                .putExtra("type", "movie").putExtra("imdb", "tt0000001").putExtra("name", "Unknown")).setup().get();
        Screens.await(unknown, "Couldn't load this title. Try again.");
        assertEquals("Retry", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
