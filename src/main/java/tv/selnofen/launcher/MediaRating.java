/*
 * Checks and formats one rating from a named source. of maps each known source to its scale
 * maximum and returns null for unknown sources and for non-finite or out-of-range values. text,
 * caption and label then render the value, a secondary line and the source name.
 */
package tv.selnofen.launcher;

import java.util.Locale;

final class MediaRating {
    final String source;
    final double value;
    final int max;
    final long votes;

    private MediaRating(String source, double value, int max, long votes) {
        this.source = source; this.value = value; this.max = max; this.votes = votes;
    }

    static MediaRating of(String source, double value) {
        // A vote count of -1 means no count is known.
        return of(source, value, -1);
    }

    static MediaRating of(String source, double value, long votes) {
        int max;
        switch (source) {
            case "tmdb": case "imdb": case "metacriticuser": case "myanimelist":
                max = 10; break;
            case "metacritic": case "tomatoes": case "popcorn": case "trakt":
                max = 100; break;
            case "rogerebert":
                max = 4; break;
            case "letterboxd":
                max = 5; break;
            default:
                return null;
        }
        // The value must lie within 0 and the source's maximum; for example letterboxd 5.5 is
        // rejected while tomatoes 87 is accepted.
        if (!Double.isFinite(value) || value < 0 || value > max) return null;
        // Negative counts and counts above ten billion are stored as -1, which caption treats as
        // unknown.
        return new MediaRating(source, value, max,
                votes < 0 || votes > 10_000_000_000L ? -1 : votes);
    }

    String text() {
        // Hundred-point scales are rounded to whole numbers, with a percent sign only for tomatoes
        // and popcorn; for example tomatoes 87.4 gives "87%", metacritic 74 gives "74" and imdb
        // 7.84 gives "7.8".
        return max == 100
                ? String.format(Locale.US, "%.0f%s", value,
                        source.equals("tomatoes") || source.equals("popcorn") ? "%" : "")
                : String.format(Locale.US, "%.1f", value);
    }

    String caption() {
        if ((source.equals("imdb") || source.equals("tmdb")) && votes > 0) {
            // For example 1,234,567 votes gives "1.2M votes", 15,300 gives "15.3K votes" and 842
            // gives "842 votes".
            String count = votes >= 1_000_000
                    ? String.format(Locale.US, "%.1fM", votes / 1_000_000.0)
                    : votes >= 1_000 ? String.format(Locale.US, "%.1fK", votes / 1_000.0)
                    : String.valueOf(votes);
            return count + " votes";
        }
        switch (source) {
            case "metacritic": return "Metascore";
            case "tomatoes": return "Tomatometer®";
            case "popcorn": return "Popcornmeter®";
            default: return label();
        }
    }

    String label() {
        switch (source) {
            case "tomatoes": return "Rotten Tomatoes critics";
            case "popcorn": return "Rotten Tomatoes audience";
            case "metacritic": return "Metacritic";
            case "metacriticuser": return "Metacritic users";
            case "rogerebert": return "Roger Ebert";
            case "imdb": return "IMDb";
            case "tmdb": return "TMDB";
            case "trakt": return "Trakt";
            case "letterboxd": return "Letterboxd";
            // of only accepts known sources, and myanimelist is the only one without its own case
            // here.
            default: return "MyAnimeList";
        }
    }
}
