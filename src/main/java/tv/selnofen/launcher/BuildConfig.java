package tv.selnofen.launcher;

/**
 * Written by hand in place of the generated build config; the region is the committed default
 * (Config.TMDB_REGION).
 */
public final class BuildConfig {
    public static final String TMDB_REGION = "BR";
}
