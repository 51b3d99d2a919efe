/*
 * Decision helpers for the player, plus small value types for episodes, chapters and skip
 * segments. The helpers cover episode navigation, segment validation, classifying chapters by
 * title, reading a resolution from a track title, and clamping the subtitle offset, speed scale
 * and seek step. None of these helpers touch Android APIs. Transitions is the one mutable piece: a
 * token guard that callers consult to reject stale transition work.
 */
package tv.selnofen.launcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PlayerSessionPolicy {
    static final class Episode {
        final String id;
        final String title;
        final int season;
        final int number;
        final long released;

        Episode(String id, String title, int season, int number, long released) {
            this.id = id;
            this.title = title;
            this.season = season;
            this.number = number;
            this.released = released;
        }

        /**
         * A negative release time never counts as aired; a release time equal to now does.
         */
        boolean aired(long now) {
            return released >= 0 && released <= now;
        }

        String label() {
            // For example, season 1 episode 3 titled Pilot gives "S01 E03 · Pilot"; an empty title
            // drops the separator.
            return String.format(Locale.US, "S%02d E%02d", season, number)
                    + (title.isEmpty() ? "" : " · " + title);
        }
    }

    /**
     * Scans linearly for the first episode with the current id and returns its neighbour in list
     * order. A negative direction means previous and anything else means next. Returns null when
     * the id is absent, the neighbour is out of range, or the neighbour has not aired.
     */
    static Episode adjacent(List<Episode> episodes, String current, int direction,
                            long now) {
        for (int index = 0; index < episodes.size(); index++) {
            if (!episodes.get(index).id.equals(current)) continue;
            int target = index + (direction < 0 ? -1 : 1);
            if (target < 0 || target >= episodes.size()) return null;
            Episode next = episodes.get(target);
            return next.aired(now) ? next : null;
        }
        return null;
    }

    static final class Chapter {
        final String title;
        final long start;

        Chapter(String title, long start) {
            this.title = title;
            this.start = start;
        }
    }

    static final class Segment {
        final String kind;
        final long start;
        final long end;

        Segment(String kind, long start, long end) {
            this.kind = kind;
            this.start = start;
            this.end = end;
        }

        String key() {
            // Builds an identity string from all three fields, such as intro:0:90000.
            return kind + ':' + start + ':' + end;
        }

        String label() {
            // Requires a non-empty kind; credits gives "Skip Credits".
            return "Skip " + Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
        }
    }

    /**
     * Token guard for player transitions. A token is valid only for the same request and while the
     * generation is unchanged, and reset, begin or a new request makes older tokens stale.
     */
    static final class Transitions {
        /**
         * The request is compared by reference, so an equal but distinct request object counts as
         * a different request.
         */
        private Object identity;
        private long generation;
        private boolean pending;

        void reset(Object request) {
            identity = request;
            // Incrementing invalidates every token captured earlier, even tokens for the same
            // request.
            generation++;
            pending = false;
        }

        long capture(Object request) {
            // -1 marks a different request, and current rejects any negative token.
            return identity == request ? generation : -1;
        }

        boolean current(Object request, long token) {
            return identity == request && token >= 0 && token == generation;
        }

        /**
         * Consumes the caller's token by moving the generation on, so only the returned token can
         * complete the transition. For example, capture gives 4 and begin(4) returns 5 and sets
         * pending; complete(5) then clears it, while complete(4) does nothing.
         */
        long begin(Object request, long token) {
            if (!current(request, token)) return -1;
            pending = true;
            return ++generation;
        }

        void complete(Object request, long token) {
            if (current(request, token)) pending = false;
        }

        boolean mayAdvance(Object request, long token) {
            // Returns false while a begun transition has not completed, even for the current
            // token.
            return current(request, token) && !pending;
        }

        boolean pending() {
            return pending;
        }
    }

    static boolean valid(Segment segment, long duration) {
        // Every kind needs a non-negative start, an end within the duration and a length of at
        // least five seconds.
        if (duration <= 0 || segment.start < 0 || segment.end > duration
                || segment.end - segment.start < 5_000) return false;
        if (segment.kind.equals("intro") || segment.kind.equals("recap")) {
            // Intro and recap may last at most 20 minutes and must end within the first 60%; for a
            // 3,000,000 ms video the end must be at most 1,800,000.
            return segment.end - segment.start <= 20 * 60_000L
                    && segment.end <= duration * .6;
        }
        if (segment.kind.equals("credits") || segment.kind.equals("preview")) {
            // Credits and preview must start in the second half, and any other kind is rejected.
            return segment.start >= duration * .5;
        }
        return false;
    }

    static List<Segment> chapterSegments(List<Chapter> chapters, long duration) {
        ArrayList<Segment> segments = new ArrayList<>();
        for (int index = 0; index < chapters.size(); index++) {
            Chapter chapter = chapters.get(index);
            String title = chapter.title.toLowerCase(Locale.ROOT);
            // The checks run in order, so a title matching several groups, such as "Opening
            // Credits", becomes intro. op and ed are matched only as separate words, so "open" or
            // "need" do not match them.
            String kind = title.contains("opening") || title.contains("intro")
                    || word(title, "op") ? "intro"
                    : title.contains("recap") || title.contains("previously")
                    ? "recap"
                    : title.contains("ending") || title.contains("outro")
                    || title.contains("credits") || title.contains("closing")
                    || word(title, "ed") ? "credits"
                    : title.contains("preview") || title.contains("next episode")
                    ? "preview" : null;
            if (kind == null) continue;
            // A chapter ends where the next one begins, or at the duration for the last one.
            // Chapters out of start order give short or negative spans, which valid rejects.
            long end = index + 1 < chapters.size()
                    ? chapters.get(index + 1).start : duration;
            Segment segment = new Segment(kind, chapter.start, end);
            if (valid(segment, duration)) segments.add(segment);
        }
        return segments;
    }

    private static boolean word(String title, String word) {
        // The word goes into the pattern unescaped. It must be bounded by the start or end of the
        // title or by a non-letter, so digits also count as boundaries.
        return Pattern.compile("(?:^|[^\\p{L}])" + word + "(?:$|[^\\p{L}])")
                .matcher(title).find();
    }

    static int resolution(String title) {
        // The first standalone height wins, with an optional p; the lookarounds stop matches
        // inside longer numbers such as 10800. Without a height, a title containing 4k or uhd
        // gives 2160 and anything else 0, and a null title is treated as empty.
        Matcher dimension = Pattern.compile("(?i)(?<![0-9])(2160|1080|720|576|480|360)p?(?![0-9])")
                .matcher(title == null ? "" : title);
        if (dimension.find()) return Integer.parseInt(dimension.group(1));
        return title != null && Pattern.compile("(?i)\\b(?:4k|uhd)\\b")
                .matcher(title).find() ? 2160 : 0;
    }

    static long subtitlePosition(long media, long delay) {
        // A positive delay puts the subtitle clock behind the media clock, floored at zero: media
        // 3,000 with delay 5,000 gives 0.
        return Math.max(0, media - delay);
    }

    static long offset(long requested) {
        // Clamps the request to the range -60,000 to 60,000.
        return Math.max(-60_000, Math.min(60_000, requested));
    }

    static float scale(float requested) {
        // NaN and infinities fall back to 1; any other value is clamped to 0.5–2.
        return Float.isFinite(requested)
                ? Math.max(.5f, Math.min(2f, requested)) : 1f;
    }

    /**
     * Advancing is also blocked by live playback, a dismissed up-next prompt, either sleep flag,
     * or any open panel.
     */
    static boolean canAdvance(boolean live, boolean autoplay, boolean upNextDismissed,
                              boolean sleepAtEpisodeEnd, boolean sleepPreventAutoNext, int openPanels) {
        // Unlike the other flags, autoplay must be true for advancing to be allowed.
        return !live && autoplay && !upNextDismissed && !sleepAtEpisodeEnd && !sleepPreventAutoNext
                && openPanels == 0;
    }

    static int seekStep(int requested) {
        // Any step other than the five listed values, including zero or a negative, becomes 10.
        return requested == 5 || requested == 10 || requested == 15
                || requested == 30 || requested == 60 ? requested : 10;
    }
}
