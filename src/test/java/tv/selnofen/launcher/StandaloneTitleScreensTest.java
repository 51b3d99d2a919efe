package tv.selnofen.launcher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.servers.Servers;

/** The title screens over the TMDB stand-in, with a TMDB key of the standalone app's own. */
@RunWith(RobolectricTestRunner.class)
public class StandaloneTitleScreensTest {
    @Before public void key() throws Exception {
        Servers.start();
        Prefs.setTmdbKey("stand-in-tmdb-key");
    }

    /** A film's page shows its title, age rating, year, genres and runtime, titles like it, and its cast. */
    @Test
    public void detailShowsTheFilmTitlesLikeItAndItsCast() throws Exception {
        Activity detail = open(DetailActivity.class, new Intent().putExtra("kind", "movie").putExtra("id", 10331));
        Screens.await(detail, "Night of the Living Dead", "16+ · 1968 · Horror, Thriller · 1 h 36 min",
                "You may also like", "Dawn of the Dead");
        awaitRow(detail, "Cast", "Duane Jones · Ben", "Judith O'Dea · Barbra");
    }

    /** A season lists its episodes. */
    @Test
    public void seasonListsItsEpisodes() throws Exception {
        Screens.await(open(SeasonActivity.class, new Intent().putExtra("series", 3404).putExtra("season", 2)),
                "1. Showdown", "2. The Mission", "3. Badge Without Honor");
    }

    /** A person's page lists the films they played in. */
    @Test
    public void personListsTheirFilms() throws Exception {
        Screens.await(open(PersonActivity.class, new Intent().putExtra("id", 2638)),
                "Cary Grant", "Charade", "His Girl Friday");
    }

    private static Activity open(Class<? extends Activity> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Waits (at most 60 s) until the catalogue row headed name holds cards with these captions;
     * only the selected row is shown, so the others are read unseen.
     */
    static void awaitRow(Activity activity, String name, String... captions) throws InterruptedException {
        List<String> found = new ArrayList<>();
        for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            found = row(activity.getWindow().getDecorView(), name);
            if (found.containsAll(Arrays.asList(captions))) return;
        }
        fail("Expected " + Arrays.toString(captions) + " in the row " + name + ", saw " + found);
    }

    private static List<String> row(View view, String name) {
        List<String> captions = new ArrayList<>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            if (child instanceof TextView && name.contentEquals(((TextView) child).getText())) tiles(view, captions);
        }
        for (int i = 0; captions.isEmpty() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            captions = row(((ViewGroup) view).getChildAt(i), name);
        }
        return captions;
    }

    private static void tiles(View view, List<String> captions) {
        if (view instanceof TvUi.CatalogTile) captions.add(((TvUi.CatalogTile) view).caption.getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            tiles(((ViewGroup) view).getChildAt(i), captions);
        }
    }
}
