/*
 * Drives the app under Robolectric from sign-in through choosing a stream source, opening the
 * player and asking for a translated subtitle track, then checks the cue drawn on screen. Each
 * screen hands off to the next. A click on the streams screen starts an intent that builds the
 * player activity. The player's subtitle button opens a menu whose second item leads to a language
 * list. The test ends by signing out of SelnofenAccount.
 */
package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StandaloneTranslationTest {
    /**
     * A supporter translates the stream's embedded English track into Portuguese; the job
     * completes and the player shows the translated cue (the stand-in marks each line "[pt]").
     */
    @Test
    public void translationOfTheEmbeddedTrackCompletesAndThePlayerShowsIt() throws Exception {
        Screens.signIn();
        Screens.paid();

        // The type and videoId extras ask for the streams of one movie, which the test expects to
        // list four sources.
        StreamsActivity streams = Robolectric.buildActivity(StreamsActivity.class, new Intent()
                .putExtra("type", "movie").putExtra("videoId", "tt0063350")).setup().get();
        List<String> shown = Screens.await(streams, "Sources · 4");
        View source = Screens.text(streams, shown.stream().filter(text -> text.startsWith("Stand-in HD · "))
                .findFirst().get());
        while (!source.isClickable()) source = (View) source.getParent();
        source.performClick();
        // The player is built from the intent that the streams activity started, so it receives
        // the chosen source.
        SelnofenPlayerActivity player = Robolectric.buildActivity(SelnofenPlayerActivity.class,
                shadowOf(streams).getNextStartedActivity()).setup().get();

        player.findViewById(R.id.selnofen_subtitles).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the subtitle menu must be the translation entry, and clicking it starts the
        // language lookup.
        assertEquals("Translate with Selnofen", shadowOf(menu).getItems()[1]);
        shadowOf(menu).clickOnItem(1);
        // The languages list follows a "Loading…" message, which has no list yet.
        AlertDialog languages = Screens.waitFor(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // The menu itself and a dialog without a list are both skipped, and returning null
            // tells waitFor to keep waiting.
            return latest != menu && latest.getListView() != null ? latest : null;
        });
        // Portuguese is the first language offered. Choosing it starts the job, and the test waits
        // for the ready message before playing on.
        assertEquals("Portuguese", shadowOf(languages).getItems()[0]);
        shadowOf(languages).clickOnItem(0);
        Screens.await(player, "Selnofen subtitles ready");

        // Playback reaches the first cue, 0.5 s to 2.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000));
        // captions searches the decor view's whole tree for the StyledSubtitleView.
        View captions = captions(player.getWindow().getDecorView());
        assertTrue(captions.isShown());
        // The cue text is read by reflection from the private value field of the view's second
        // child. getDeclaredField looks only in that child's own class.
        java.lang.reflect.Field text = ((ViewGroup) captions).getChildAt(1).getClass().getDeclaredField("value");
        text.setAccessible(true);
        assertEquals("[pt] They're coming to get you, Barbara.", text.get(((ViewGroup) captions).getChildAt(1)));
        SelnofenAccount.signOut();
    }

    /**
     * Depth-first search that returns the first StyledSubtitleView in child order, or null when
     * the tree holds none. A view that is not a ViewGroup ends the loop at once.
     */
    private static View captions(View view) {
        if (view instanceof StyledSubtitleView) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = captions(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
