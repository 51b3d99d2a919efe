package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.servers.Servers;

/** The options, "Watch on" and "See more" on a title's page, with a TMDB key of the standalone app's own. */
@RunWith(RobolectricTestRunner.class)
public class StandaloneTitleOptionsTest {
    @Before public void key() throws Exception {
        Servers.start();
        Prefs.setTmdbKey("stand-in-tmdb-key");
    }

    private static Activity detail(int id, String name) throws InterruptedException {
        Activity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent().putExtra("kind", "movie").putExtra("id", id)).setup().get();
        Screens.await(detail, name, "You may also like");
        return detail;
    }

    /** Opens the hero's "⋯" options and picks the item with this label. */
    private static void option(Activity detail, String label) {
        HomeTest.menu(detail, "Options");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(items).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No option " + label);
    }

    /** Runs the action and waits for the toast that its worker shows next. */
    private static String toast(Runnable action) {
        int shown = ShadowToast.shownToastCount();
        action.run();
        Screens.waitFor(() -> ShadowToast.shownToastCount() > shown ? true : null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** My List and Watched, from the options; without a TMDB session both stay on this TV. */
    @Test
    public void optionsAddToMyListAndMarkWatched() throws Exception {
        Activity detail = detail(19, "Metropolis");
        assertEquals("Saved", toast(() -> option(detail, "Add to My List")));
        assertEquals(19, Tmdb.watchlist(detail).get(0).id);
        option(detail, "Mark watched");
        assertEquals("Marked watched", ShadowToast.getTextOfLatestToast());
        assertTrue(Tmdb.isSeen(detail, "movie", 19));
        option(detail, "Remove from My List");
    }

    /**
     * With the TMDB account connected, Favourite, Rate ★8 and a new list keep the film on the
     * account, as TMDB's account states and lists then read.
     */
    @Test
    public void optionsFavouriteRateAndListOnTheTmdbAccount() throws Exception {
        Activity login = Robolectric.buildActivity(TmdbLoginActivity.class).setup().get();
        Screens.phone(login);
        Screens.await(login, "TMDB account connected");
        Activity detail = detail(19, "Metropolis");
        assertEquals("Saved", toast(() -> option(detail, "Add to favorites")));
        option(detail, "Rate");
        // The stars run from ★ 10 down: the third is ★ 8.
        assertEquals("Saved", toast(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(2)));
        option(detail, "Add to a list");
        AlertDialog lists = Screens.waitFor(() -> "Add to a list".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())
                ? ShadowAlertDialog.getLatestAlertDialog() : null);
        // The account has no list yet: the one entry is "New list…".
        shadowOf(lists.getListView()).performItemClick(0);
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("Silent films");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> ShadowToast.showedToast("List created") ? true : null);

        JSONObject states = Tmdb.states(detail, "movie", 19);
        assertTrue(states.getBoolean("favorite"));
        assertEquals(8, Tmdb.ratingOf(states));
        String[] list = Tmdb.lists(detail).get(0);
        assertEquals("Silent films", list[1]);
        assertEquals("1", list[2]);
    }

    /**
     * "Watch on Netflix" marks the film seen and opens it in the Netflix app through its
     * Wikidata id; a service with no app on the TV points to Settings › Services.
     */
    @Test
    public void watchOnOpensTheServicesAppAtTheTitle() throws Exception {
        HomeTest.install("com.netflix.ninja", "Netflix", "www.netflix.com");
        Activity detail = detail(19, "Metropolis");
        option(detail, "Watch on Netflix");
        Intent link = HomeTest.started(detail);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.netflix.com/title/60023532", link.getDataString());
        assertEquals("com.netflix.ninja", link.getPackage());
        assertTrue(Tmdb.isSeen(detail, "movie", 19));

        Activity nosferatu = detail(653, "Nosferatu");
        HomeTest.tile(nosferatu, "Amazon Prime Video · Subscription").performClick();
        assertEquals("Choose an app in Settings › Services.", ShadowToast.getTextOfLatestToast());
    }

    /** "See more" on "You may also like" opens the grid of similar titles; a card opens its page. */
    @Test
    public void seeMoreOpensTheGridOfSimilarTitles() throws Exception {
        Activity detail = detail(10331, "Night of the Living Dead");
        detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        HomeTest.menu(detail, "See more");
        Intent more = HomeTest.started(detail);
        assertEquals(GridActivity.class.getName(), more.getComponent().getClassName());
        Activity grid = Robolectric.buildActivity(GridActivity.class, more).setup().get();
        HomeTest.tile(grid, "Dawn of the Dead").performClick();
        Intent opened = HomeTest.started(grid);
        assertEquals(DetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(923, opened.getIntExtra("id", 0));
        assertFalse(grid.isFinishing());
    }
}
