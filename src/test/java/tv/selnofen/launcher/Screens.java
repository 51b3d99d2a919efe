package tv.selnofen.launcher;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import stubs.servers.Servers;
import stubs.tv.AndroidKeyStore;
import stubs.tv.Phone;
import stubs.tv.Tv;

/** Reads a screen as the user sees it, while the app's workers talk to the stand-in servers; signs the tests' account in. */
final class Screens {
    private Screens() {}

    /** Signs a new Stremio user in through the link code, whose link the user's phone opens. */
    static void signIn() throws Exception {
        Servers.start();
        AndroidKeyStore.install();
        StremioLogin.Code code = StremioLogin.create();
        Phone.open(code.url);
        SelnofenAccount.remember(StremioLogin.exchange(StremioLogin.poll(code)));
    }

    /** The user's phone scans the QR code on the screen, once it shows one, and opens its link, which it returns. */
    static String phone(Activity activity) {
        return waitFor(() -> {
            try {
                return Phone.scan(activity.getWindow().getDecorView());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Makes the signed-in account a paying supporter with a 5-minute lease and the TMDB stand-in's key. */
    static void paid() throws Exception {
        paid(300, "stand-in-tmdb-key");
        SelnofenAccount.sync();
    }

    /** The stand-in's lease for the signed-in account: expiresInSeconds (0: the membership has ended), tmdbKey. */
    static void paid(long expiresInSeconds, String tmdbKey) {
        switches().put("paid." + SelnofenAccount.current().uid, expiresInSeconds + " " + tmdbKey);
    }

    /** The signed-in account's viewers have published no Studio home. */
    static void unpublished() {
        switches().put("unpublished." + SelnofenAccount.current().uid, "true");
    }

    /**
     * The stand-in servers' switches (stubs.servers.Servers.test): a map, a JDK type that every
     * Robolectric sandbox shares, kept in the system properties, where only code can put one.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, String> switches() {
        return (Map<String, String>) System.getProperties()
                .computeIfAbsent("stubs.servers.tests", name -> new ConcurrentHashMap<String, String>());
    }

    /**
     * Runs the main looper until every wanted text is on screen (at most 60 s of real time, for
     * the network) and returns the shown texts in reading order.
     */
    static List<String> await(Activity activity, String... wanted) throws InterruptedException {
        List<String> shown = new ArrayList<>();
        for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end; Thread.sleep(50)) {
            Tv.idle();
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

    /** Runs the main looper until the worker's result has arrived, for up to sixty seconds. */
    static <T> T waitFor(Supplier<T> value) {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
            Tv.idle();
            T found = value.get();
            if (found != null) return found;
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("timed out");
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
