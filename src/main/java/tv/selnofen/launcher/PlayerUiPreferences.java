/*
 * Reads and writes player settings in the "settings" shared preferences, storing every value as a
 * string under a player_ prefixed key. Each reader catches RuntimeException, so a malformed stored
 * value yields the default. speed and aspect pass both loaded and saved values through
 * PlayerChromePolicy. Booleans are stored as the integers 1 and 0.
 */
package tv.selnofen.launcher;

import android.content.Context;
import android.content.SharedPreferences;

final class PlayerUiPreferences {
    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    static boolean selnofen(Context context) {
        try {
            // Any stored value other than the one compared here, including the default, counts as
            // disabled.
            return "selnofen".equals(store(context).getString("player_appearance", "classic"));
        } catch (RuntimeException invalidStoredValue) {
            return false;
        }
    }

    static void selnofen(Context context, boolean enabled) {
        // apply writes to disk asynchronously, while the new value is visible to readers at once.
        store(context).edit().putString("player_appearance",
                enabled ? "selnofen" : "classic").apply();
    }

    static float speed(Context context) {
        try {
            return PlayerChromePolicy.speed(Float.parseFloat(store(context)
                    .getString("player_speed", "1")));
        } catch (RuntimeException invalidStoredValue) {
            return 1f;
        }
    }

    static void speed(Context context, float value) {
        store(context).edit().putString("player_speed",
                String.valueOf(PlayerChromePolicy.speed(value))).apply();
    }

    static int aspect(Context context) {
        try {
            return PlayerChromePolicy.aspect(Integer.parseInt(store(context)
                    .getString("player_aspect", "0")));
        } catch (RuntimeException invalidStoredValue) {
            return 0;
        }
    }

    static void aspect(Context context, int value) {
        store(context).edit().putString("player_aspect",
                String.valueOf(PlayerChromePolicy.aspect(value))).apply();
    }

    static int integer(Context context, String key, int fallback) {
        try {
            // For example, integer(context, "x", 3) reads player_x and returns 3 when that key is
            // absent or not a number.
            return Integer.parseInt(store(context).getString("player_" + key,
                    String.valueOf(fallback)));
        } catch (RuntimeException invalidStoredValue) {
            return fallback;
        }
    }

    static void setInteger(Context context, String key, int value) {
        store(context).edit().putString("player_" + key, String.valueOf(value)).apply();
    }

    static boolean enabled(Context context, String key, boolean fallback) {
        // Only a stored 1 counts as true, so 2 or any other number reads as false; the fallback is
        // converted to 1 or 0 first.
        return integer(context, key, fallback ? 1 : 0) == 1;
    }

    static void setEnabled(Context context, String key, boolean value) {
        setInteger(context, key, value ? 1 : 0);
    }
}
