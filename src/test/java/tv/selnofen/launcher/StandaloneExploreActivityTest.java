/*
 * Robolectric tests of ExploreActivity's search. The first takes a non-person tile's caption from
 * the initial rows, submits it through the search prompt, and checks that every result contains it
 * and that the matching tile opens DetailActivity with the id from its tag. The second checks that
 * a blank query restores the initial rows. Helpers walk the view tree to find tiles, the prompt's
 * edit field and a menu item by content description.
 */
package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import stubs.servers.Servers;

/**
 * Searching on the standalone app with a TMDB key, where Search opens ExploreActivity. The titles come
 * from the TMDB stand-in; the search term is taken from the Discover rows, so no title is assumed.
 */
@RunWith(RobolectricTestRunner.class)
public class StandaloneExploreActivityTest {
    /** A key that the TMDB stand-in's data accepts. */
    private static final String KEY = "stand-in-tmdb-key";

    /**
     * Servers and the key must be in place before the activity is built, or it has no rows to
     * load.
     */
    @Before public void start() throws Exception {
        Servers.start();
        Prefs.setTmdbKey(KEY);
    }

    @Test public void searchShowsMatchesAndCardOpensDetail() {
        ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class,
                new Intent().putExtra("section", "search")).setup().get();
        // Polls until rows arrive and skips person tiles, since only titles open DetailActivity.
        TvUi.CatalogTile first = Screens.waitFor(() -> {
            for (TvUi.CatalogTile tile : tiles(explore)) if (!tile.getTag().toString().startsWith("person:")) return tile;
            return null;
        });
        String name = first.caption.getText().toString(), key = (String) first.getTag();
        submit(name);
        // An empty list, or one still led by the same tile object, means the results have not
        // replaced the rows yet.
        Screens.waitFor(() -> tiles(explore).isEmpty() || tiles(explore).get(0) == first ? null : true);
        TvUi.CatalogTile match = null;
        for (TvUi.CatalogTile tile : tiles(explore)) {
            String caption = tile.caption.getText().toString();
            // Lowercasing both sides in Locale.ROOT makes the match case-insensitive whatever the
            // device locale.
            assertTrue(caption, caption.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT)));
            if (key.equals(tile.getTag())) match = tile;
        }
        assertNotNull(name, match);
        match.performClick();
        Intent detail = shadowOf(explore).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The id is the tag text after "tmdb:". For example, a tag ending in tmdb:123 must yield
        // the int extra 123.
        assertEquals(key.substring(key.indexOf("tmdb:") + 5), String.valueOf(detail.getIntExtra("id", 0)));
    }

    @Test public void emptySearchShowsTheDiscoverRowsAgain() {
        ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class).setup().get();
        // Records the initial rows' tags in order, to compare after the blank search.
        List<Object> discover = Screens.waitFor(() -> tiles(explore).isEmpty() ? null : tags(explore));
        // No dialog may exist yet, so the prompt submit() finds later is the one the Explore item
        // opened.
        assertNull(ShadowDialog.getLatestDialog());
        menuItem(explore.getWindow().getDecorView(), "Explore").performClick();
        submit("   ");
        // Whitespace only must bring back the same tags in the same order.
        assertEquals(discover, Screens.waitFor(() -> tiles(explore).isEmpty() ? null : tags(explore)));
    }

    private static void submit(String text) {
        // A null latest dialog casts to null, so waitFor keeps polling until a prompt is shown.
        AlertDialog prompt = Screens.waitFor(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        ((EditText) find(prompt.getWindow().getDecorView(), EditText.class).get(0)).setText(text);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static List<TvUi.CatalogTile> tiles(ExploreActivity explore) {
        List<TvUi.CatalogTile> out = new ArrayList<>();
        for (View view : find(explore.getWindow().getDecorView(), TvUi.CatalogTile.class))
            out.add((TvUi.CatalogTile) view);
        return out;
    }

    private static List<Object> tags(ExploreActivity explore) {
        List<Object> out = new ArrayList<>();
        for (TvUi.CatalogTile tile : tiles(explore)) out.add(tile.getTag());
        return out;
    }

    private static View menuItem(View root, String label) {
        for (View view : find(root, View.class))
            if (label.contentEquals(String.valueOf(view.getContentDescription())) && view.isClickable()) return view;
        throw new AssertionError("no menu item " + label);
    }

    /**
     * Collects matches depth-first in pre-order, root included, without checking visibility.
     */
    private static List<View> find(View root, Class<?> type) {
        List<View> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(find(((ViewGroup) root).getChildAt(i), type));
        return out;
    }
}
