/*
 * Stateless rules for validating Up Next rows, choosing a resume position, formatting episode
 * labels and deciding completion. `Checkpoints` is the one stateful piece: it remembers the last
 * saved position and duration so a caller writes progress only when the normalised position or the
 * duration changes.
 */
package tv.selnofen.launcher;

import java.util.Locale;

/** Pure rules for Up Next cards and resume positions. */
final class UpNextPolicy {
    /** Movies key by id; series key by `show:season:episode`. */
    static boolean valid(String type, String id, String videoId) {
        // Ids must be "tt" followed by 5 to 12 digits.
        if (id == null || !id.matches("tt[0-9]{5,12}") || videoId == null) return false;
        if ("movie".equals(type)) return videoId.equals(id);
        // For example "tt1234567:1:3" is valid; episode 0 is rejected, while season 0 is allowed.
        return "series".equals(type) && videoId.matches(id + ":[0-9]{1,3}:[0-9]{1,4}")
                && Integer.parseInt(videoId.split(":")[2]) > 0;
    }

    /** Start from the saved position or the progress percentage, kept at least one second before the end. */
    static long start(long positionMs, double progressPercent, long durationMs, boolean explicitStart) {
        if (explicitStart) return 0;
        // A saved position wins. Otherwise the percentage is used, so 50 % of 3,600,000 ms gives
        // 1,800,000. NaN or infinite percentages give 0.
        long position = positionMs > 0 ? positionMs
                : durationMs > 0 && Double.isFinite(progressPercent)
                        ? Math.round(durationMs * Math.max(0, Math.min(100, progressPercent)) / 100)
                        : 0;
        // Clamping to one second before the end turns a position of 3,600,000 with that duration
        // into 3,599,000.
        return durationMs > 0 ? Math.max(0, Math.min(position, durationMs - 1_000)) : Math.max(0, position);
    }

    static String episode(String videoId) {
        // "tt1234567:1:3" becomes "S01 E03"; any other shape gives an empty label. Locale.US keeps
        // the digits ASCII.
        String[] parts = videoId.split(":");
        return parts.length == 3 ? String.format(java.util.Locale.US, "S%02d E%02d",
                Integer.parseInt(parts[1]), Integer.parseInt(parts[2])) : "";
    }

    /**
     * Completed when the player ended or the position reached 90 % of the duration.
     */
    static boolean completed(long positionMs, long durationMs, boolean playerEnded) {
        // With a 1,000,000 ms duration, a position of 900,000 or more counts as completed. An
        // unknown duration completes only when the player ended.
        return playerEnded || durationMs > 0 && positionMs >= durationMs * 0.9;
    }

    /**
     * Remembers the last recorded checkpoint so unchanged ones are not recorded again.
     */
    static final class Checkpoints {
        /**
         * -1 means nothing recorded yet, so the first checkpoint with a positive duration always
         * differs.
         */
        private long savedPosition = -1L;
        private long savedDuration = -1L;

        boolean shouldRecord(long nextPosition, long nextDuration, boolean ended, boolean periodic,
                             boolean playing) {
            // Negative positions, unknown durations and periodic checkpoints while playback is
            // not running are never recorded.
            if (nextPosition < 0 || nextDuration <= 0 || (periodic && !playing)) return false;
            // An ended session is normalised to the full duration, and positions past the end are
            // clamped to it.
            long normalized = ended ? nextDuration : Math.min(nextPosition, nextDuration);
            return normalized != savedPosition || nextDuration != savedDuration;
        }

        /**
         * Must be called after a successful write with the same arguments; otherwise
         * `shouldRecord` keeps reporting the checkpoint as new.
         */
        void recorded(long nextPosition, long nextDuration, boolean ended) {
            savedPosition = ended ? nextDuration : Math.min(nextPosition, nextDuration);
            savedDuration = nextDuration;
        }
    }
}
