/*
 * Pure set transforms over hidden entries of the form "type:id|version". Each call copies the
 * input into a new HashSet and returns that, so the stored set itself is never modified.
 */
package tv.selnofen.launcher;

/** Pure domain helpers for per-account local Up Next visibility. */
final class UpNextLocalPolicy {
    private UpNextLocalPolicy() {}

    /**
     * The trailing "|" keeps "movie:tt12345" from matching entries for "movie:tt123456".
     */
    private static String prefix(String type, String id) { return type + ":" + id + "|"; }

    static boolean isHidden(java.util.Set<String> store, String type, String id) {
        String key = prefix(type, id);
        for (String entry : store) if (entry.startsWith(key)) return true;
        return false;
    }

    static java.util.Set<String> setHidden(java.util.Set<String> store, String type, String id,
                                           int videoVersion, boolean hidden) {
        java.util.Set<String> next = new java.util.HashSet<>(store);
        String key = prefix(type, id);
        // Any earlier version for the same title is removed first, so a title holds at most one
        // entry.
        next.removeIf(entry -> entry.startsWith(key));
        // Negative versions are stored as 0.
        if (hidden) next.add(key + Math.max(0, videoVersion));
        return next;
    }

    /**
     * Removes every hidden entry of the given kind whose key ends with the given id.
     */
    static java.util.Set<String> clearTitle(java.util.Set<String> store, String kind, int tmdb) {
        java.util.Set<String> next = new java.util.HashSet<>(store);
        if (tmdb <= 0) return next;
        // Any kind other than "tv" is treated as a movie. For example `clearTitle(store, "tv",
        // 42)` removes "series:…|42" entries but keeps "movie:…|42".
        String type = "tv".equals(kind) ? "series:" : "movie:";
        next.removeIf(entry -> entry.startsWith(type) && entry.endsWith("|" + tmdb));
        return next;
    }
}
