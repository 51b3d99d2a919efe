/*
 * Robolectric test of the sources screen for one film, signed in. It builds StreamsActivity with
 * type and videoId extras, waits for the source count, then clicks two tiles in turn. After each
 * click it reads the intent that click started. The first intent must name SelnofenPlayerActivity.
 * The second must carry a stremio: detail URI for the com.stremio.one package.
 */
package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StandaloneOpenSourceTest {
    /** A direct source plays in the app's player; a torrent opens the title in Stremio. */
    @Test
    public void directSourcePlaysHereAndATorrentOpensInStremio() throws Exception {
        Screens.signIn();
        Activity sources = Robolectric.buildActivity(StreamsActivity.class, new Intent()
                .putExtra("type", "movie").putExtra("videoId", "tt0063350")).setup().get();
        // Waiting for "Sources · 4" makes sure the list has loaded before any tile is looked up.
        Screens.await(sources, "Sources · 4");

        open(sources, "Stand-in HD · 1080p · BluRay");
        // getNextStartedActivity hands out started intents in order, so each click's intent is
        // read right after that click.
        Intent player = shadowOf(sources).getNextStartedActivity();
        assertEquals(SelnofenPlayerActivity.class.getName(), player.getComponent().getClassName());
        open(sources, "Stand-in Web · 1080p");
        Intent stremio = shadowOf(sources).getNextStartedActivity();
        assertEquals("stremio:///detail/movie/tt0063350/tt0063350", stremio.getDataString());
        assertEquals("com.stremio.one", stremio.getPackage());
        SelnofenAccount.signOut();
    }

    /** Clicks the source tile that shows this text. */
    private static void open(Activity sources, String tile) throws InterruptedException {
        View view = Screens.text(sources, tile);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }
}
