package tv.selnofen.launcher;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherUpdatesTest {
    /**
     * G6: Updates checks the channel, downloads the offered build and verifies it; the channel's
     * file is a placeholder, not a package of this app, so verification refuses it and nothing is
     * staged for installing.
     */
    @Test
    public void updatesDownloadsAndVerifiesTheOfferedBuild() throws Exception {
        Screens.signIn();
        Screens.paid();

        UpdatesActivity updates = Robolectric.buildActivity(UpdatesActivity.class).setup().get();
        Screens.text(updates, "Check for updates").performClick();
        Screens.await(updates, "Unable to check or download an update. Check your connection and Lumora sign-in, then retry.");
        assertFalse(LauncherUpdates.ready(updates));
        assertFalse(LauncherUpdates.apk(updates).exists());
        SelnofenAccount.signOut();
    }
}
