/*
 * Drives the apps drawer end to end. Three TV apps are installed and two of them are put on the
 * shelf. The test then opens the drawer from Home's side menu, reorders the shelf through a cell's
 * long-press options, and launches an app by clicking its cell. The drawer's cells fill in after
 * Home has opened, so every check of the order goes through shown, which repeatedly walks the
 * dialog's view tree with collect. Signing in and marking the account paid must come before Home
 * is set up.
 */
package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppsDrawerTest {
    @Test
    public void drawerListsInstalledAppsMovesOneOnTheShelfAndLaunchesAnother() throws Exception {
        Screens.signIn();
        Screens.paid();
        // With a null host, install registers only the launcher entry, so none of these apps
        // claims https links.
        for (String name : new String[] {"films", "music", "news"}) HomeTest.install("com.example." + name, name, null);
        // news is installed but left off the shelf, so the drawer lists it after the shelf's two
        // apps, in shelf order.
        Prefs.setShelf(Arrays.asList("com.example.films", "com.example.music"));
        HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
        HomeTest.menu(activity, "Apps");
        AppsDialog drawer = (AppsDialog) ShadowDialog.getLatestDialog();
        List<String> before = Arrays.asList("com.example.films", "com.example.music", "com.example.news");
        assertEquals(before, shown(drawer, before));

        // The long press opens an options popover whose first child is its heading, so the options
        // start at child 1.
        drawer.getWindow().getDecorView().findViewWithTag("com.example.music").performLongClick();
        PopupWindow options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) options.getContentView()).getChildAt(1).performClick();   // "Move"
        // Picking item 0 of the list dialog that Move opens puts music ahead of films, as the
        // shelf assertion checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        assertEquals(Arrays.asList("com.example.music", "com.example.films"), Prefs.shelf());
        List<String> after = Arrays.asList("com.example.music", "com.example.films", "com.example.news");
        assertEquals(after, shown(drawer, after));

        // A cell that is not on the shelf still launches its package, and launching closes the
        // drawer.
        drawer.getWindow().getDecorView().findViewWithTag("com.example.news").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.news", started.getComponent().getPackageName());
        assertFalse(drawer.isShowing());
        // Signing out here keeps the account state from carrying into later tests.
        SelnofenAccount.signOut();
    }

    /** The packages of the drawer's cells in order, once the worker thread has filled it. */
    private static List<String> shown(AppsDialog drawer, List<String> expected) throws InterruptedException {
        List<String> tags = new ArrayList<>();
        // Polls up to 300 times, 10 ms apart, and stops early once the tags match. On a timeout it
        // returns the last list, so the caller's assertEquals reports what was actually shown.
        for (int i = 0; i < 300 && !tags.equals(expected); i++) {
            Thread.sleep(10);
            // Idling the main looper runs the results the worker posted back, so the cells exist
            // before the tree is walked.
            shadowOf(Looper.getMainLooper()).idle();
            tags.clear();
            collect(drawer.getWindow().getDecorView(), tags);
        }
        return tags;
    }

    private static void collect(View view, List<String> tags) {
        // Walks depth-first in child order, so the list follows the on-screen order of the cells.
        // Any view with a String tag is collected, not only cells.
        if (view.getTag() instanceof String) tags.add((String) view.getTag());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), tags);
    }
}
