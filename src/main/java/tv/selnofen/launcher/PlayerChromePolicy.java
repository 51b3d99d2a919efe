/*
 * Normalises player settings and display values: speed snaps to a fixed list, aspect to a valid
 * index, MIME and language strings to accepted patterns, and times to non-negative millisecond
 * math and clock text. DialogPlayback pairs a captured generation with later revocations so a
 * dialog resumes playback only when nothing invalidated it in between.
 */
package tv.selnofen.launcher;

import java.util.Locale;

final class PlayerChromePolicy {
    static final float[] SPEEDS = {0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f};
    static final String[] ASPECTS = {"Fit", "Fill (crop)", "Stretch"};

    static float speed(float requested) {
        // Only an exact match counts, so 1.3f, NaN or an infinity all become 1f.
        for (float value : SPEEDS) if (Float.compare(requested, value) == 0) return value;
        return 1f;
    }

    static int aspect(int requested) {
        return requested >= 0 && requested < ASPECTS.length ? requested : 0;
    }

    static String mime(String value) {
        return value != null && value.matches("(?:audio|video|application)/[A-Za-z0-9.+_-]{1,64}")
            ? value : "Unknown format";
    }

    static String language(String value) {
        // und and anything not shaped like a two- or three-letter code with up to three subtags
        // become empty: pt-BR passes, english does not.
        return value != null && !value.equals("und")
            && value.matches("[A-Za-z]{2,3}(?:-[A-Za-z0-9]{2,8}){0,3}") ? value : "";
    }

    /**
     * A valid track language wins after a manual choice. The default language is used only when
     * it is available; the selected track's language stands in for an invalid default.
     */
    static String audioLanguage(String defaultValue, String selectedValue, boolean manualChoice, boolean defaultAvailable) {
        String selectedTrack = language(selectedValue);
        if (manualChoice && !selectedTrack.isEmpty()) return selectedTrack;
        if (!defaultAvailable) return "";
        String defaultLanguage = language(defaultValue);
        return defaultLanguage.isEmpty() ? selectedTrack : defaultLanguage;
    }

    static long remaining(long position, long duration) {
        // Position is clamped into [0, duration]: position 7,000 with duration 5,000 gives 0, and
        // a duration of 0 or less always gives 0.
        return duration > 0 ? Math.max(0, duration - Math.max(0, Math.min(position, duration))) : 0;
    }

    static long wallRemaining(long position, long duration, float speed) {
        // Divides by the sanitised speed and rounds up: 10,001 ms at 2x is 5,001 ms.
        return (long) Math.ceil(remaining(position, duration) / (double) speed(speed));
    }

    static long sleepDeadline(long now, int minutes) {
        // 0 means no timer, and sleepExpired never fires for it; a valid request saturates at
        // Long.MAX_VALUE instead of overflowing.
        if (minutes < 1 || minutes > 180 || now < 0) return 0;
        long delay = minutes * 60_000L;
        return now > Long.MAX_VALUE - delay ? Long.MAX_VALUE : now + delay;
    }

    static boolean sleepExpired(long deadline, long now) { return deadline > 0 && now >= deadline; }

    static String time(long millis) {
        // 3,725,000 ms gives 1:02:05, 65,000 ms gives 1:05, and negative input shows 0:00.
        long total = Math.max(0, millis) / 1000, minutes = total / 60;
        return minutes >= 60 ? String.format(Locale.US, "%d:%02d:%02d", minutes / 60, minutes % 60, total % 60)
            : String.format(Locale.US, "%d:%02d", minutes, total % 60);
    }

    static final class DialogPlayback {
        private long generation;
        /**
         * Capture before a dialog opens, revoke on anything that should cancel the resume, then
         * pass the token to shouldResume; the -1 from a paused capture never resumes.
         */
        long capture(boolean playing) { return playing ? generation : -1; }
        void revoke() { generation++; }
        boolean shouldResume(long captured) { return captured >= 0 && captured == generation; }
    }
}
