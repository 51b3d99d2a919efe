/*
 * Keeps the launcher's settings in a private SharedPreferences file named "settings", and keeps
 * remote-key overrides in a separate text file in the app's files directory. init must run first,
 * because sp() and keysFile() read the stored application context without checking it. The getters
 * map stored strings onto small fixed sets of values, so unknown or stale values fall back to a
 * default. Setters that go through put, setCity, and a setButton whose write succeeds all bump
 * version, a simple change counter. The key overrides are held in a map that is reloaded only when
 * the file's timestamp or size changes.
 */
package tv.selnofen.launcher;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Prefs {
    /**
     * In-memory copy of the remote-key file. It is also the lock that guards itself and keysStamp.
     */
    private static final Map<String, String> buttons = new HashMap<>();
    /**
     * The stamp of the file when it was last loaded. Its starting value differs from any real
     * stamp, including 0 for a missing file, so the first call to buttons() always loads.
     */
    private static long keysStamp = Long.MIN_VALUE;
    private static Context app;
    /**
     * Goes up by one after each stored change that counts; volatile so other threads see the new
     * value.
     */
    static volatile int version = 0;

    private Prefs() {
    }

    /**
     * Keeps the application context rather than the caller's, because a static field outlives any
     * activity. The theme migration below writes directly and does not bump version.
     */
    static void init(Context c) {
        app = c.getApplicationContext();
        Ui.applyLanguage();
        // Default to the dark theme, and move "auto" over to it.
        if (!sp().contains("theme") || "auto".equals(sp().getString("theme", null)))
            sp().edit().putString("theme", "dark").apply();
    }

    private static SharedPreferences sp() {
        return app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * apply() writes in the background, but the new value is visible to sp() reads at once, so
     * version is bumped straight away.
     */
    private static void put(String key, String value) {
        sp().edit().putString(key, value).apply();
        version++;
    }

    private static void put(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
        version++;
    }

    static String tmdbKey() {
        // Standalone installs prefer their own key and fall back to the account's.
        if (app != null && AppIdentity.standalone(app)) {
            String local = localTmdbKey();
            // An empty result means no valid local key, so the account key is used instead.
            if (!local.isEmpty()) return local;
        }
        return SelnofenAccount.tmdbKey();
    }

    static String localTmdbKey() {
        if (app == null) return "";
        // The stored key is normalized and then checked, so an invalid stored key reads as ""
        // rather than being passed on.
        String key = TmdbCredential.normalize(sp().getString("tmdb_api_key", ""));
        return TmdbCredential.validInput(key) ? key : "";
    }

    static void setTmdbKey(String v) {
        // Only trimmed here; validation happens later, when the key is read. A null argument
        // throws.
        put("tmdb_api_key", v.trim());
    }

    /**
     * Matches on prefix, so "pt-BR" gives "pt" and "fr" gives "auto". Without a context the result
     * is "en".
     */
    static String language() {
        String tag = (app == null ? "en" : sp().getString("language", "en"))
                .trim().toLowerCase(Locale.ROOT);
        if (tag.startsWith("es")) return "es";
        if (tag.startsWith("pt")) return "pt";
        if (tag.startsWith("de")) return "de";
        if (tag.startsWith("tr")) return "tr";
        if (tag.startsWith("ru")) return "ru";
        if (tag.startsWith("en")) return "en";
        return "auto";
    }

    static void setLanguage(String tag) {
        put("language", tag);
        Ui.applyLanguage();
    }

    /**
     * Also matches on prefix: "fahrenheit" gives "F", "celsius" gives "C", and anything else gives
     * "auto".
     */
    static String temperature() {
        String preference = sp().getString("temperature", "C").trim()
                .toUpperCase(Locale.ROOT);
        if (preference.startsWith("F")) return "F";
        return preference.startsWith("C") ? "C" : "auto";
    }

    static void setTemperature(String preference) {
        put("temperature", preference);
    }

    static String theme() {
        String t = sp().getString("theme", "dark");
        // Only "light" and "auto" are kept; anything else, including legacy values, reads as
        // "dark".
        return t != null && !t.trim().isEmpty() && ("light".equals(t) || "auto".equals(t)) ? t : "dark";
    }

    static void setTheme(String t) {
        put("theme", t);
    }

    static String screensaverStyle() {
        String s = sp().getString("screensaver_style", "picks");
        return "matrix".equals(s) || "aurora".equals(s) ? s : "picks";
    }

    static void setScreensaverStyle(String s) {
        put("screensaver_style", s);
    }

    static String city() {
        return sp().getString("city", "").trim();
    }

    /**
     * These defaults apply only until setCity stores coordinates. They are stored and returned as
     * strings and are not parsed here.
     */
    static String latitude() {
        return sp().getString("latitude", "-23.5505");
    }

    static String longitude() {
        return sp().getString("longitude", "-46.6333");
    }

    /**
     * All three values go into one edit, so city and coordinates never get out of step, and
     * version goes up only once.
     */
    static void setCity(String city, String latitude, String longitude) {
        sp().edit()
                .putString("city", city).putString("latitude", latitude).putString("longitude", longitude)
                .apply();
        version++;
    }

    static boolean sounds() {
        return sp().getBoolean("sounds", false);
    }

    static void setSounds(boolean v) {
        put("sounds", v);
    }

    static boolean whereToWatch() {
        return sp().getBoolean("where_to_watch", true);
    }

    static void setWhereToWatch(boolean v) {
        put("where_to_watch", v);
    }

    static boolean defaultAudioLanguageAvailable() {
        return SelnofenAccount.ready();
    }

    static String defaultAudioLanguage() {
        // A stored language is hidden, and reads as "", while the account is not ready.
        return defaultAudioLanguageAvailable()
                ? SubtitleSelection.normalize(sp().getString("player_audio_language", ""))
                : "";
    }

    static boolean setDefaultAudioLanguage(String language) {
        // Nothing is stored in this case, and the caller learns of it from the false return value.
        if (!defaultAudioLanguageAvailable()) return false;
        put("player_audio_language", SubtitleSelection.normalize(language));
        return true;
    }

    static String clockFormat() {
        return sp().getString("clock_format", "auto");
    }

    static void setClockFormat(String s) {
        put("clock_format", s);
    }

    // The stored e-mail; until one is set, the first Google account on the
    // device is used and remembered.
    static String userEmail() {
        String v = sp().getString("user_email", null);
        if (v != null && !v.trim().isEmpty()) return v.trim();

        if (app != null) {
            try {
                Account[] accounts = AccountManager.get(app).getAccountsByType("com.google");
                if (accounts != null && accounts.length > 0 && accounts[0].name != null) {
                    String e = accounts[0].name.trim();
                    // The discovered address is saved without bumping version. Any exception from
                    // the account lookup falls through to null.
                    sp().edit().putString("user_email", e).apply();
                    return e;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    static void setUserEmail(String v) {
        put("user_email", v);
    }

    // The user's name, or null when none is stored.
    static String userName() {
        String v = sp().getString("user_name", null);
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }

    static void setUserName(String v) {
        put("user_name", v);
    }

    static boolean weather() {
        return sp().getBoolean("weather", true);
    }

    static void setWeather(boolean v) {
        put("weather", v);
    }

    static boolean quotes() {
        return sp().getBoolean("quotes", false);
    }

    static void setQuotes(boolean v) {
        put("quotes", v);
    }

    // Independent toggles, on by default:
    static boolean coin(int i) {
        // The key is "coin" plus the index, for example 2 gives "coin2"; the index is not
        // range-checked.
        return sp().getBoolean("coin" + i, true);
    }

    static void setCoin(int i, boolean v) {
        put("coin" + i, v);
    }

    // Launcher links (stored as a comma-separated list of keys). Null means
    // "not customized yet".
    static List<String> shelf() {
        String v = sp().getString("shelf", null);
        // Null means never customized. A stored "" splits to a single empty piece, which is
        // dropped, so it reads as an empty list.
        if (v == null) return null;
        List<String> out = new ArrayList<>();
        for (String k : v.split(",")) if (!k.isEmpty()) out.add(k);
        return out;
    }

    static void setShelf(List<String> keys) {
        StringBuilder sb = new StringBuilder();
        // Keys must not contain commas, or they will be split apart when read back.
        for (String k : keys) sb.append(sb.length() == 0 ? "" : ",").append(k);
        put("shelf", sb.toString());
    }

    static Set<String> hidden() {
        String v = sp().getString("hidden", "");
        // The stored value is split on commas into a set, so order and duplicates are lost.
        return new HashSet<>(Arrays.asList(v.split(",")));
    }

    static void setHidden(List<String> keys) {
        put("hidden", String.join(",", keys));
    }

    // Optional per-link look, stored as "label|icon". Empty means "use the default".
    static String tile(String key) {
        return sp().getString("tile." + key, "");
    }

    static void setTile(String key, String label, String icon) {
        // When both parts are blank, "" is stored so the default is used. Otherwise both parts are
        // trimmed and joined: ("Films", null) gives "Films|".
        boolean none = (label == null || label.trim().isEmpty())
                && (icon == null || icon.trim().isEmpty());
        String v = none ? "" : ((label == null ? "" : label.trim())
                + "|" + (icon == null ? "" : icon.trim()));
        put("tile." + key, v);
    }

    /** ""=follow the default chain, "off"=hide, otherwise a launcher package. */
    static String provider(String key) {
        return sp().getString("provider." + key, "");
    }

    static void setProvider(String key, String value) {
        put("provider." + key, value == null ? "" : value);
    }

    /**
     * A hash over every "provider." entry, which changes whenever any of them
     * does.
     */
    static int providersStamp() {
        int sum = 0;
        for (Map.Entry<String, ?> e : sp().getAll().entrySet()) {
            if (!e.getKey().startsWith("provider.")) continue;
            // A rolling hash over the "key=value" strings of the provider entries. Int overflow
            // just wraps, which is harmless for a change check.
            sum = sum * 31 + (e.getKey() + "=" + e.getValue()).hashCode();
        }
        return sum;
    }

    static boolean showAllProviders() {
        return sp().getBoolean("showAllProviders", false);
    }

    static void setShowAllProviders(boolean v) {
        put("showAllProviders", v);
    }

    /** Remote-key overrides live in a plain file rather than SharedPreferences. */
    private static File keysFile() {
        return new File(app.getFilesDir(), "remote-keys.txt");
    }

    private static boolean writeKeys(String content) {
        // The temp name includes the process id, so writers in different processes do not share a
        // temp file.
        File tmp = new File(app.getFilesDir(), "remote-keys." + android.os.Process.myPid() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            // sync() forces the bytes to disk before the rename makes them visible. The rename
            // replaces the target in one step, so readers never see half a file.
            out.getFD().sync();
        } catch (IOException e) {
            tmp.delete();
            return false;
        }
        return tmp.renameTo(keysFile());
    }

    /**
     * Synchronized: the cached map may be read and reloaded from several
     * threads, and HashMap is not safe for that.
     */
    static Map<String, String> buttons() {
        synchronized (buttons) {
            File f = keysFile();
            // A cheap change check: modified time 1000 and length 20 give 31020. A missing file
            // gives 0, which clears the map.
            long stamp = f.lastModified() * 31L + f.length();
            if (stamp != keysStamp) {
                keysStamp = stamp;
                buttons.clear();
                if (f.isFile()) {
                    try (BufferedReader r = new BufferedReader(new FileReader(f))) {
                        for (String s; (s = r.readLine()) != null; ) {
                            int idx = s.indexOf('=');
                            // Splits at the first '=', so values may contain '='. Lines with no
                            // '=', or with it at index 0 or 1, are skipped.
                            if (idx > 1) buttons.put(s.substring(0, idx), s.substring(idx + 1));
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
            // Callers get a copy, so setButton can edit its result without touching the cache.
            return new HashMap<>(buttons);
        }
    }

    static String button(String id) {
        return buttons().get(id);
    }

    static void setButton(String id, String keyName) {
        // Edits the copy. A null keyName removes the mapping.
        Map<String, String> map = buttons();
        if (keyName == null) map.remove(id);
        else map.put(id, keyName);

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet())
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        // The whole map is written back as id=value lines. The new file's stamp makes the next
        // buttons() call reload it, and version goes up only if the write succeeded.
        if (writeKeys(sb.toString())) version++;
    }
}
