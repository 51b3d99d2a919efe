package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.exoplayer.ExoPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


/**
 * Trailers on the signed-in standalone app: Detail's "Trailer" (and a Home card's "Play trailer") resolves
 * the TMDB title's YouTube video through the YouTube stand-in and opens the player in trailer mode on the
 * googlevideo.com streams.
 */
@RunWith(RobolectricTestRunner.class)
public class StandaloneTrailerTest {
    // TMDB stand-in films: Metropolis lists YouTube video stubTrlr002 as its trailer, Charade a
    // YouTube video the YouTube stand-in does not know.
    private static final int TRAILER_FILM = 19, LOST_TRAILER_FILM = 4808;

    @Before public void signIn() throws Exception {
        Screens.signIn();
        // The TMDB stand-in's key (data/tmdb.json).
        Prefs.setTmdbKey("stand-in-tmdb-key");
    }

    @After public void signOut() throws Exception { SelnofenAccount.signOut(); }

    @Test public void detailTrailerPlaysTheBestStreamPairInTrailerMode() throws Exception {
        DetailActivity detail = chooseTrailer(TRAILER_FILM);
        SelnofenPlayerActivity player = Robolectric.buildActivity(SelnofenPlayerActivity.class,
                Screens.waitFor(() -> shadowOf(detail).getNextStartedActivity())).setup().get();
        Object request = field(player, "request");
        StremioStreams.Source source = (StremioStreams.Source) field(request, "source");
        String audio = (String) field(request, "trailerAudio");
        assertEquals("trailer", field(request, "type"));
        // The 1080p video-only stream and the better of the two audio-only streams.
        assertTrue(source.url, TrailerResolver.mediaUrl(source.url, "googlevideo.com") && source.url.contains("itag=248"));
        assertTrue(audio, TrailerResolver.mediaUrl(audio, "googlevideo.com") && audio.contains("itag=251"));
        // The media host only serves the user agent the URLs were issued to.
        ExoPlayer exo = (ExoPlayer) field(player, "player");
        Screens.waitFor(() -> exo.getDuration() > 0 ? true : null);
    }

    @Test public void unknownYouTubeVideoShowsTheFailureToast() throws Exception {
        DetailActivity detail = chooseTrailer(LOST_TRAILER_FILM);
        Screens.waitFor(() -> "Couldn't load this trailer. Please try again later."
                .equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test public void mediaMenuTrailerOnAHomeCardOpensThePlayerInTrailerMode() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // MediaMenu opens only on a visible window, which Robolectric leaves hidden.
        ReflectionHelpers.callInstanceMethod(home.getWindow().getDecorView().getViewRootImpl(),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        Intent trailer = null;
        // Home rebuilds a row when its data arrives, and a menu whose card has left the window
        // drops its action: the menu is opened again on the card as it stands.
        for (int i = 0; i < 3 && trailer == null; i++) {
            HomeTest.tile(home, "Metropolis").performLongClick();
            HomeTest.pick("Play trailer");
            for (long end = System.nanoTime() + 10_000_000_000L; trailer == null && System.nanoTime() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
                trailer = shadowOf(home).getNextStartedActivity();
            }
        }
        assertNotNull("the trailer's player", trailer);
        SelnofenPlayerActivity player = Robolectric.buildActivity(SelnofenPlayerActivity.class, trailer)
                .setup().get();
        assertEquals("trailer", field(field(player, "request"), "type"));
    }

    // Opens the film's Detail page, then Options ▸ Trailer.
    private static DetailActivity chooseTrailer(int film) {
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent().putExtra("kind", "movie").putExtra("id", film)).setup().get();
        Screens.waitFor(() -> find(detail.getWindow().getDecorView(), "Options")).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(options).clickOnItem(Arrays.asList(shadowOf(options).getItems()).indexOf("Trailer"));
        return detail;
    }

    private static View find(View view, String description) {
        if (description.contentEquals(String.valueOf(view.getContentDescription()))
                && view.getVisibility() == View.VISIBLE) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), description);
            if (found != null) return found;
        }
        return null;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
