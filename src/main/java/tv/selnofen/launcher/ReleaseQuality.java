/*
 * Parses free-text stream name, title and raw description into a resolution, a dynamic range and a
 * disc or web source, then ranks and labels the result. parse rejects streams whose title or raw
 * text marks them as not cached. It looks for height, codec and source in the name first and falls
 * back to the other text. It asks a caller-supplied Playback which tagged range the device can
 * play. A null result means the stream is dropped; otherwise compareTo orders qualities and label
 * renders the badge text.
 */
package tv.selnofen.launcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Detects release quality from stream titles. */
final class ReleaseQuality implements Comparable<ReleaseQuality> {
    /**
     * Declaration order is the rank compareTo uses, from SDR lowest to Dolby Vision highest.
     */
    enum Range {
        SDR(""), HLG("HLG"), HDR("HDR"), HDR10("HDR10"),
        HDR10_PLUS("HDR10+"), DV("Dolby Vision");

        final String label;

        Range(String label) { this.label = label; }
    }

    /**
     * Also ranked by declaration order, so a remux outranks a plain Blu-ray and any tagged source
     * outranks UNKNOWN.
     */
    private enum Source {
        UNKNOWN(""), HDTV("HDTV"), WEB_RIP("WEBRip"), WEB_DL("WEB-DL"),
        BLU_RAY("BluRay"), REMUX("BluRay Remux");

        final String label;

        Source(String label) { this.label = label; }
    }

    /**
     * Asked whether the device can play this height (0 when unknown), MIME type (empty when no
     * codec tag) and range.
     */
    interface Playback { boolean supports(int height, String mime, Range range); }

    private static final Pattern RESOLUTION = word("(4320|2160|1440|1080|720|576|540|480|360)p|4k|uhd");
    private static final Pattern DV = word("dolby[ ._-]*vision|dovi|dv");
    private static final Pattern HDR10_PLUS = word("hdr10(?:\\+|[ ._-]*plus)");
    /**
     * The lookahead keeps HDR10+ releases from also counting as plain HDR10.
     */
    private static final Pattern HDR10 = word("hdr10(?!\\+|[ ._-]*plus)");
    /**
     * Because word forbids a following letter or digit, this matches a bare HDR tag but not HDR10.
     */
    private static final Pattern HDR = word("hdr");
    private static final Pattern HLG = word("hlg");
    private static final Pattern BLU_RAY = word("blu[ ._-]*ray|b[dr][ ._-]*rip|b[dr]remux");
    private static final Pattern REMUX = word("remux|b[dr]remux");
    private static final Pattern WEB_DL = word("web[ ._-]*dl");
    private static final Pattern WEB_RIP = word("web[ ._-]*rip");
    private static final Pattern HDTV = word("hdtv");
    private static final Pattern AVC = word("[xh][ ._-]*264|avc");
    private static final Pattern HEVC = word("[xh][ ._-]*265|hevc");
    private static final Pattern AV1 = word("av1");
    private static final Pattern VP9 = word("vp[ ._-]*9");
    private static final Pattern UNAVAILABLE = word(
            "uncached|not[ ._-]*cached|download[ ._-]*to[ ._-]*debrid");

    private final int height;
    private final Range range;
    private final Source source;

    private ReleaseQuality(int height, Range range, Source source) {
        this.height = height;
        this.range = range;
        this.source = source;
    }

    static ReleaseQuality parse(String name, String title, String raw, Playback playback) {
        final String availability = title + "\n" + raw;
        // Debrid cache state; ordinary words such as "not secure" do not match.
        if (UNAVAILABLE.matcher(availability).find()) return null;
        final String text = name + "\n" + availability;
        int height = height(name);
        if (height == 0) height = height(availability);
        String mime = codec(name);
        if (mime.isEmpty()) mime = codec(availability);
        final Range range = range(text, height, mime, playback);
        Source source = source(name);
        if (source == Source.UNKNOWN) source = source(availability);
        // Would render as an empty badge; publish nothing instead.
        if (range == null || (height == 0 && range == Range.SDR && source == Source.UNKNOWN))
            return null;
        return new ReleaseQuality(height, range, source);
    }

    /**
     * Case-insensitive match that may not touch another letter or digit on either side, so x265 is
     * found in Movie.x265.mkv but hdr is not found in hdr10.
     */
    private static Pattern word(String expression) {
        return Pattern.compile("(?i)(?<![a-z0-9])(?:" + expression + ")(?![a-z0-9])");
    }

    private static int height(String name) {
        final Matcher resolution = RESOLUTION.matcher(name);
        if (!resolution.find()) return 0;
        // A 4k or uhd tag has no digit group and counts as 2160; 1080p gives 1080.
        return resolution.group(1) == null ? 2160 : Integer.parseInt(resolution.group(1));
    }

    private static String codec(String name) {
        // HEVC is tested first, so a name tagged with both x265 and x264 counts as HEVC; the
        // strings are Android MediaFormat MIME types.
        if (HEVC.matcher(name).find()) return "video/hevc";
        if (AVC.matcher(name).find()) return "video/avc";
        if (AV1.matcher(name).find()) return "video/av01";
        if (VP9.matcher(name).find()) return "video/x-vnd.on2.vp9";
        return "";
    }

    private static Range range(String text, int height, String mime, Playback playback) {
        final boolean dv = DV.matcher(text).find();
        final boolean hdr10Plus = HDR10_PLUS.matcher(text).find();
        final boolean hdr10 = HDR10.matcher(text).find();
        final boolean hdr = HDR.matcher(text).find();
        final boolean hlg = HLG.matcher(text).find();
        // Best tagged range the device can play; SDR only when nothing is tagged.
        if (dv && playback.supports(height, mime, Range.DV)) return Range.DV;
        if (hdr10Plus && playback.supports(height, mime, Range.HDR10_PLUS)) return Range.HDR10_PLUS;
        if (hdr10 && playback.supports(height, mime, Range.HDR10)) return Range.HDR10;
        if (hdr && playback.supports(height, mime, Range.HDR)) return Range.HDR;
        if (hlg && playback.supports(height, mime, Range.HLG)) return Range.HLG;
        // A stream tagged only with ranges the device cannot play yields null, which makes parse
        // drop it; DV plus HDR10 on a device without DV support gives HDR10.
        if (!dv && !hdr10Plus && !hdr10 && !hdr && !hlg
                && playback.supports(height, mime, Range.SDR)) return Range.SDR;
        return null;
    }

    private static Source source(String name) {
        if (BLU_RAY.matcher(name).find())
            return REMUX.matcher(name).find() ? Source.REMUX : Source.BLU_RAY;
        if (WEB_DL.matcher(name).find()) return Source.WEB_DL;
        if (WEB_RIP.matcher(name).find()) return Source.WEB_RIP;
        if (HDTV.matcher(name).find()) return Source.HDTV;
        return Source.UNKNOWN;
    }

    @Override
    public int compareTo(ReleaseQuality quality) {
        // Height dominates, so 2160p SDR ranks above 1080p Dolby Vision; range and then source
        // break ties.
        int result = Integer.compare(height, quality.height);
        if (result == 0) result = range.compareTo(quality.range);
        if (result == 0) result = source.compareTo(quality.source);
        return result;
    }

    String label() {
        // Example: 2160, HDR10, REMUX gives "4K HDR10 · BluRay Remux" and 0, SDR, WEB_DL gives
        // just "WEB-DL"; only 2160 is shortened, so 4320 shows as 4320p.
        String result = height == 2160 ? "4K" : height > 0 ? height + "p" : "";
        if (!result.isEmpty() && !range.label.isEmpty()) result += " ";
        result += range.label;
        if (!result.isEmpty() && !source.label.isEmpty()) result += " · ";
        return result + source.label;
    }

    /** Published-video id, or empty when it is not valid. */
    static String videoId(String type, String imdb, String selected) {
        // A selected id wins and is returned only if UpNextPolicy.valid accepts it; with none
        // selected, only movies fall back to the imdb value.
        if (!selected.isEmpty())
            return UpNextPolicy.valid(type, imdb, selected) ? selected : "";
        return "movie".equals(type) && UpNextPolicy.valid(type, imdb, imdb) ? imdb : "";
    }
}
