package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.servers.Servers;

@RunWith(RobolectricTestRunner.class)
public class StandaloneTmdbSetupTest {
    /** TMDB answers a wrong key with 401, so setup refuses it; a read-access token it accepts is kept. */
    @Test
    public void setupRefusesAWrongKeyAndKeepsAnAcceptedToken() throws Exception {
        Servers.start();
        TmdbSetupActivity setup = Robolectric.buildActivity(TmdbSetupActivity.class).setup().get();
        EditText key = field(setup.getWindow().getDecorView());
        key.setText("not-a-tmdb-key");
        Screens.text(setup, Ui.string(setup, R.string.tmdb_save)).performClick();
        Screens.await(setup, Ui.string(setup, R.string.tmdb_validation_failed));
        assertEquals("", Prefs.localTmdbKey());

        String token = "eyJhbGciOiJIUzI1NiJ9.eyJhdWQiOiJzdGFuZC1pbiJ9.c3RhbmQtaW4tdG1kYi10b2tlbg";
        key.setText("Bearer " + token);
        Screens.text(setup, Ui.string(setup, R.string.tmdb_save)).performClick();
        Screens.await(setup, Ui.string(setup, R.string.tmdb_saved));
        assertEquals(token, Prefs.localTmdbKey());
    }

    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
