/*
 * Reads a JSON file pushed into the app's files folder and copies its validated values into Prefs,
 * at most once for each distinct file content. apply builds a stamp from the text's hash and
 * length and saves it in the "settings" preferences before parsing, so a broken file is not
 * retried until its content changes. Each section of the JSON is optional, and entries that fail
 * the name, button, action or package checks are dropped one by one. read caps the text it loads
 * at 1 MiB.
 */
package tv.selnofen.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Применяет {@code pushed/config.json} поверх локальных настроек. */
final class TvConfig {
    private TvConfig() {}

    /**
     * The "pushed" subfolder of the app's internal files folder; apply reads config.json from it.
     */
    static File dir(Context context) {
        return new File(context.getFilesDir(), "pushed");
    }

    /** Безопасное имя файла: только config.json, remote.json и png-файлы. */
    static boolean allowedName(String name) {
        // The first character excludes a dot and no slash can match, so a png name such as
        // "logo.png" stays one path segment of at most 64 characters before the extension.
        return name.equals("config.json")
                || name.equals("remote.json")
                || name.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]{0,63}\\.(png|PNG)");
    }

    static boolean validButton(String key) {
        // Accepts "s" or "k" followed by one to six digits, e.g. "k23" or "s100000"; "k" alone or
        // "k1234567" fails.
        return key.matches("[sk][0-9]{1,6}");
    }

    static boolean validAction(String action) {
        // An empty action is accepted. The "input:" form allows only letters, digits, "_", ".",
        // "$" and "/" after the prefix.
        return action.isEmpty()
                || action.equals("home")
                || action.equals("settings")
                || action.equals("live")
                || action.equals("tmdb:explore")
                || action.equals("tmdb:watchlist")
                || action.matches("input:[A-Za-z0-9_.$/]{1,200}")
                || validPackage(action);
    }

    static boolean validPackage(String value) {
        // Needs at least two dot-separated segments, each starting with a letter: "com.example"
        // passes, while "example" and "1com.x" fail.
        return value.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
    }

    static String read(File file) {
        // Returns null for a missing path or a directory, which apply treats as "no file".
        if (!file.isFile()) return null;
        try (InputStream in = new FileInputStream(file)) {
            // Reads at most 1048576 bytes, so a longer file is cut off and may end mid-character
            // or as invalid JSON.
            int limit = (int) Math.min(file.length(), 1024 * 1024);
            byte[] raw = new byte[limit];
            int length = 0;
            while (length < limit) {
                int read = in.read(raw, length, limit - length);
                // Stops early when the stream ends before the limit is reached.
                if (read <= 0) break;
                length += read;
            }
            return new String(raw, 0, length, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** @return true, если файл пуш-конфигурации был применён. */
    static boolean apply(Context context) {
        String raw = read(new File(dir(context), "config.json"));
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // With no file the stamp is "", which matches the default, so nothing is done. If a file
        // that was applied later disappears, "" differs from the stored stamp, gets saved, and
        // apply returns false.
        String stamp = raw == null ? "" : String.valueOf(raw.hashCode()) + ":" + raw.length();
        if (stamp.equals(prefs.getString("configStamp", ""))) return false;
        // The stamp is written before parsing, so a file that fails below is never parsed again
        // until its content changes.
        prefs.edit().putString("configStamp", stamp).apply();    // верный/битый файл — применяем один раз
        if (raw == null) return false;
        try {
            JSONObject root = new JSONObject(raw);
            JSONArray array = root.optJSONArray("shelf");
            // Only arrays that are present replace the stored lists. Invalid names are dropped, so
            // an array holding only bad names stores an empty list.
            if (array != null) Prefs.setShelf(packages(array));
            array = root.optJSONArray("hidden_apps");
            if (array != null) Prefs.setHidden(packages(array));

            JSONObject city = root.optJSONObject("city");
            // A non-numeric latitude or longitude makes getDouble throw. The catch below then ends
            // apply, but the shelf and hidden lists written above stay changed.
            if (city != null && city.has("latitude") && city.has("longitude"))
                Prefs.setCity(city.optString("name"),
                        String.valueOf(city.getDouble("latitude")),
                        String.valueOf(city.getDouble("longitude")));
            if (root.has("theme")) Prefs.setTheme(root.getString("theme"));
            if (root.has("temperature")) Prefs.setTemperature(root.getString("temperature"));
            if (root.has("weather")) Prefs.setWeather(root.getBoolean("weather"));

            JSONObject buttons = root.optJSONObject("buttons");
            if (buttons != null) {
                Iterator<String> keys = buttons.keys();
                while (keys.hasNext()) {
                    String code = keys.next();
                    String action = buttons.optString(code);
                    // Each button is checked on its own; a rejected one is logged and the others
                    // are still applied.
                    if (validButton(code) && validAction(action)) Prefs.setButton(code, action);
                    else AppLog.w("config.json: button " + code + " skipped");
                }
            }
            JSONObject providers = root.optJSONObject("providers");
            if (providers != null) {
                Iterator<String> keys = providers.keys();
                while (keys.hasNext()) {
                    String id = keys.next();
                    String pkg = providers.optString(id);
                    // An id of one to seven digits is required, with a value of "", "off" or a
                    // package name. Other entries are skipped without a log line.
                    if (id.matches("[0-9]{1,7}") && (pkg.isEmpty() || pkg.equals("off") || validPackage(pkg)))
                        Prefs.setProvider(id, pkg);
                }
            }
            JSONObject tiles = root.optJSONObject("app_tiles");
            if (tiles != null) {
                Iterator<String> keys = tiles.keys();
                while (keys.hasNext()) {
                    String pkg = keys.next();
                    JSONObject tile = tiles.optJSONObject(pkg);
                    String logo = tile == null ? "" : tile.optString("logo");
                    String color = tile == null ? "" : tile.optString("color");
                    // A logo may be empty, an https URL, or a file name that allowedName accepts.
                    boolean logoOk = logo.isEmpty() || logo.startsWith("https://") || allowedName(logo);
                    if (tile == null || !validPackage(pkg) || !logoOk) continue;
                    // A color must be empty or "#RRGGBB", e.g. "#1A2B3C". A short form such as
                    // "#FFF" drops the whole tile.
                    if (color.isEmpty() || color.matches("#[0-9A-Fa-f]{6}"))
                        Prefs.setTile(pkg, logo, color);
                }
            }
            if (root.has("show_all_providers"))
                Prefs.setShowAllProviders(root.getBoolean("show_all_providers"));
            AppLog.w("config.json applied");
            return true;
        } catch (Exception e) {
            AppLog.w("config.json not applied: " + e.getMessage());   // уже отмечен штампом
            return false;
        }
    }

    private static List<String> packages(JSONArray array) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Surrounding whitespace is trimmed before validation, so " com.example " is stored as
            // "com.example".
            String pkg = array.optString(i).trim();
            if (validPackage(pkg)) result.add(pkg);
        }
        return result;
    }
}
