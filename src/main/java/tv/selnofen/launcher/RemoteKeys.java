/*
 * Maps remote-control buttons to launch actions for the accessibility key hook. buttons reads
 * configurable entries from remote.json and caches them under LOCK until the file's stamp changes,
 * falling back to per-brand defaults when there is no file text. onKey matches an incoming key
 * against those entries and looks up the user's chosen or default action. run then turns that
 * action into an intent and starts it. The cache fields are read and written only inside LOCK.
 */
package tv.selnofen.launcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.tv.TvContract;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Configurable remote buttons: button → action. */
final class RemoteKeys {
    /**
     * Evaluated once at class load, comparing case-insensitively against both manufacturer and
     * brand.
     */
    static final boolean TCL = is("TCL");
    static final boolean VESTEL = is("Vestel");

    private static boolean is(String brand) {
        return brand.equalsIgnoreCase(Build.MANUFACTURER)
                || brand.equalsIgnoreCase(Build.BRAND);
    }

    private static final Object LOCK = new Object();
    /**
     * Cache shared by buttons and remoteName; cached starts null, so the first call always loads.
     */
    private static List<Button> cached;
    private static String cachedRemote = "";    // ← captured from remote.json
    private static long cachedStamp = Long.MIN_VALUE;

    private RemoteKeys() {}

    /**
     * id is "s" plus a scan code or "k" plus a key code; dflt is the action used when the user has
     * chosen none and may be empty.
     */
    static final class Button {
        final String id, name, dflt;
        Button(String id, String name, String dflt) {
            this.id = id; this.name = name; this.dflt = dflt;
        }
    }

    /** Configurable buttons from remote.json, cached until the file's mtime or size
     *  changes. Without the file, built-in defaults for Vestel and TCL are used. */
    static List<Button> buttons(Context context) {
        synchronized (LOCK) {
            File file = new File(TvConfig.dir(context),
                    "remote.json");
            // Combines modification time and length; a missing file gives 0 for both and so stamp
            // 0, which is cached like any other value.
            long stamp = file.lastModified() * 31 + file.length();
            if (cached != null && stamp == cachedStamp) return cached;
            cachedStamp = stamp;
            List<Button> list = new ArrayList<>();
            String json = TvConfig.read(file);
            // Reset before parsing so a file without a remote name, or one that fails to parse,
            // reports an empty name.
            cachedRemote = "";
            if (json != null) try {
                JSONObject root = new JSONObject(json);
                cachedRemote = root.optString("remote");
                JSONArray buttons = root.getJSONArray("buttons");
                for (int i = 0; i < buttons.length(); i++) {
                    JSONObject b = buttons.getJSONObject(i);
                    if (!"configurable".equals(b.optString("kind"))) {
                        continue;
                    }   // only configurable buttons
                    // A scan code takes precedence over a key code in the same entry, e.g. scan 57
                    // with key 23 gives s57; entries with neither are skipped.
                    String id = b.has("scan") ? "s" + b.getInt("scan")
                            : b.has("key") ? "k" + b.getInt("key") : null;
                    if (id != null) {
                        list.add(new Button(id, b.optString("name", id),
                                b.optString("default")));
                    }
                }
            } catch (Exception e) {
                AppLog.w("remote.json not read: " + e.getMessage());
                // A parse error discards earlier entries too, and because json is non-null the
                // brand defaults below are not added, leaving an empty list.
                list.clear();
            }
            // Defaults apply only when TvConfig.read returned null; Vestel is checked first, so a
            // device matching both brands gets the Vestel list.
            if (json == null && VESTEL) {
                list.add(new Button("k265", Ui.tr("Botão Netflix", "Netflix button"), "com.netflix.ninja"));
            } else if (json == null && TCL) {
                list.add(new Button("k4062", Ui.tr("Botão Netflix", "Netflix button"), "com.netflix.ninja"));
                list.add(new Button("k190", Ui.tr("Botão YouTube", "YouTube button"), "com.google.android.youtube.tv"));
                list.add(new Button("k4099", Ui.tr("Botão Prime Video", "Prime Video button"), "com.amazon.amazonvideo.livingroom"));
                list.add(new Button("k4020", Ui.tr("Botão TCL Channel", "TCL Channel button"), ""));
            }
            return cached = list;
        }
    }

    /** Remote name from remote.json, or an empty string when it is missing. */
    static String remoteName(Context context) {
        synchronized (LOCK) {
            // Refreshes the cache first; the nested synchronized on LOCK is allowed because Java
            // monitors are reentrant.
            buttons(context);
            return cachedRemote;
        }
    }

    static String action(Button button) {
        // Any stored choice, even an empty one, overrides the default; only null falls back.
        String chosen = Prefs.button(button.id);
        return chosen != null ? chosen : button.dflt;
    }

    /** Key dispatcher for the service: true = consumed. */
    static boolean onKey(Context context, KeyEvent event) {
        // Gamepads and joysticks are left alone.
        int source = event.getSource();
        // Masks are compared in full because these constants include class bits shared with other
        // sources, so a keyboard sharing only the button class bit is not skipped.
        if ((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
            return false;
        int code = event.getKeyCode();
        if (code == 4065) code = 190;  // handled like keycode 190
        String id = "s" + event.getScanCode();
        String alt = "k" + code;
        Button hit = null;
        // A scan-code match ends the search at once; a key-code match is kept only if it is the
        // first one and can still be replaced by a later scan match.
        for (Button button : buttons(context)) {
            if (button.id.equals(id)) {
                hit = button;
                break;
            }                 // primary match = scan
            if (button.id.equals(alt) && hit == null) {
                hit = button;
            }  // fallback match = keycode
        }
        if (hit == null) return false;
        String action = action(hit);
        if (action.isEmpty()) return false;   // empty action: let the key through
        // Down and up events are both consumed, but the action runs once per press: only on the
        // first down, not on auto-repeat or release.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            run(context, action);
        }
        return true;
    }

    /** Starts the intent for an action, if one is available. */
    static void run(Context context, String action) {
        Intent intent = intent(context, action);
        AppLog.w(new StringBuilder("remote button -> ")
                .append(action)
                .append(intent == null ? " (not available)" : "")
                .toString());
        if (intent == null) return;
        try {
            // NEW_TASK is needed because the context may be the accessibility service rather than
            // an activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException | SecurityException e) {
            // Nothing to open: ignore.
        }
    }

    static Intent intent(Context context, String action) {
        switch (action) {
            case "settings": return new Intent("android.settings.SETTINGS");
            case "tmdb:explore":
                return new Intent().setClassName(context, ExploreActivity.class.getName())
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            case "tmdb:watchlist":
                return new Intent(context, HomeActivity.class).putExtra("open", "watchlist");
            case "home": return new Intent(context, HomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            case "live": return HomeApps.liveTv(context);
            default:
                // substring(6) drops the six-character "input:" prefix, leaving the TV input id
                // for the passthrough channel URI.
                if (action.startsWith("input:")) {
                    return new Intent(Intent.ACTION_VIEW).setDataAndType(
                            TvContract.buildChannelUriForPassthroughInput(action.substring(6)),
                            "vnd.android.cursor.item/channel");
                }
                // Any other action is taken as a package name; a package with no launch activity
                // gives null, which run logs as not available.
                return launchIntent(context.getPackageManager(), action);
        }
    }

    /** Leanback launch intent first, then the regular launcher activity. */
    static Intent launchIntent(PackageManager packageManager, String packageName) {
        Intent leanback = packageManager.getLeanbackLaunchIntentForPackage(packageName);
        return leanback != null ? leanback
                : packageManager.getLaunchIntentForPackage(packageName);
    }
}
