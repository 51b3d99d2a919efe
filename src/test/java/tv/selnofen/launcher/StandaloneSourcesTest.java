package tv.selnofen.launcher;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StandaloneSourcesTest {
    /** A title's sources come from both of the account's stream add-ons; a title with none says so. */
    @Test
    public void sourcesOfATitleComeFromEveryStreamAddOn() throws Exception {
        Screens.signIn();

        List<String> shown = Screens.await(sources("tt0063350"), "Sources · 4");
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.startsWith("Stand-in HD · ")));
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.startsWith("Stand-in Web · ")));
        Screens.await(sources("tt0052077"), "No streams found for this title.");
        SelnofenAccount.signOut();
    }

    private static Activity sources(String film) {
        return Robolectric.buildActivity(StreamsActivity.class, new Intent()
                .putExtra("type", "movie").putExtra("videoId", film)).setup().get();
    }
}
