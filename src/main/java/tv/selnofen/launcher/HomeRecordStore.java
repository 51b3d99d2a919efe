/*
 * Persists the single pending Home handover in a private preferences file, where an empty saved
 * original means nothing is pending. Writes and clears use a synchronous commit and turn a failed
 * commit into an IOException, so callers stop before changing Home without a saved record.
 */
package tv.selnofen.launcher;

import android.content.Context;
import android.content.SharedPreferences;

/** Stores the one pending Home handover needed for recovery. */
final class HomeRecordStore implements HomeSwitch.Store {
    private final SharedPreferences prefs;

    HomeRecordStore(Context context) {
        prefs = context.getSharedPreferences("home_recovery", Context.MODE_PRIVATE);
    }

    @Override public HomeSwitch.Record read() {
        String original = prefs.getString("original", "");
        if (original.isEmpty()) return null;
        // A missing disabled entry reads as empty, which HomeSwitch treats as no package having
        // been disabled.
        return new HomeSwitch.Record(original, prefs.getString("disabled", ""));
    }

    @Override public void write(HomeSwitch.Record record) throws java.io.IOException {
        if (!prefs.edit().putString("original", record.original)
                .putString("disabled", record.disabled).commit())
            throw new java.io.IOException(
                    "Cannot save Home recovery information. No changes will be attempted.");
    }

    @Override public void clear() throws java.io.IOException {
        if (!prefs.edit().clear().commit()) throw new java.io.IOException(
                "Home restored, but recovery information could not be cleared.");
    }
}
