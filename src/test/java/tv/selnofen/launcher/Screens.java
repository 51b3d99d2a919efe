package tv.selnofen.launcher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Reads a screen as the user sees it, while the app's workers talk to the stand-in servers. */
final class Screens {
    private Screens() {}

    /**
     * Runs the main looper until every wanted text is on screen (at most 20 s of real time, for
     * the network) and returns the shown texts in reading order.
     */
    static List<String> await(Activity activity, String... wanted) throws InterruptedException {
        List<String> shown = new ArrayList<>();
        for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            shown.clear();
            collect(activity.getWindow().getDecorView(), shown);
            if (shown.containsAll(Arrays.asList(wanted))) return shown;
        }
        fail("Expected " + Arrays.toString(wanted) + " on screen, saw " + shown);
        return shown;
    }

    /** The shown view whose text is exactly this. */
    static TextView text(Activity activity, String value) throws InterruptedException {
        await(activity, value);
        List<TextView> views = new ArrayList<>();
        find(activity.getWindow().getDecorView(), value, views);
        return views.get(0);
    }

    private static void collect(View view, List<String> shown) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), shown);
        }
    }

    private static void find(View view, String value, List<TextView> views) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(value)) {
            views.add((TextView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), value, views);
        }
    }
}
