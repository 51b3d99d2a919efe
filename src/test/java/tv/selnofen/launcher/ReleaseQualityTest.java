/*
 * Exercises ReleaseQuality.parse, which reads height, dynamic range and source from a release's
 * name and title, asks a Playback predicate whether the device can play a height, mime type and
 * range, and returns a comparable quality with a label, or null. Also checks videoId, which keeps
 * a selection only when it fits the content type.
 */
package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReleaseQualityTest {
    /**
     * Accepts every height, mime type and range, so only the parsing decides each result.
     */
    private static final ReleaseQuality.Playback ALL = (height, mime, range) -> true;

    /**
     * Passes an empty third argument and turns a null quality into a null label.
     */
    private static String label(String name, String title, ReleaseQuality.Playback playback) {
        ReleaseQuality quality = ReleaseQuality.parse(name, title, "", playback);
        return quality == null ? null : quality.label();
    }

    @Test
    public void uncachedOrEmptyReleasesGiveNoBadge() {
        assertNull(ReleaseQuality.parse("1080p", "Uncached", "", ALL));
        // The third argument alone can also rule a release out.
        assertNull(ReleaseQuality.parse("1080p", "", "[Download to Debrid]", ALL));
        // "Uncached" in the name, rather than the title, still yields a badge.
        assertEquals("1080p", label("Uncached 1080p", "not secure", ALL));
        assertNull(label("Movie", "", ALL));
        // The DV inside DVD is not read as a range tag, so only the height is labelled.
        assertEquals("1080p", label("Movie.DVD.1080p", "", ALL));
    }

    @Test
    public void rangeIsTheBestTaggedOneTheDeviceCanPlay() {
        // Height and codec come from the name first: a title's 720p x264 is not asked about.
        ReleaseQuality.Playback uhdHevcNoDv = (height, mime, range) -> height == 2160
                && mime.equals("video/hevc") && range != ReleaseQuality.Range.DV;
        assertEquals("4K HDR10", label("2160p x265 DV HDR10", "720p x264", uhdHevcNoDv));
        // HDR10+ never counts as HDR10, and a tagged release never falls back to SDR.
        ReleaseQuality.Playback hdr10Only = (h, m, range) -> range == ReleaseQuality.Range.HDR10
                || range == ReleaseQuality.Range.SDR;
        assertNull(label("1080p HDR10+", "", hdr10Only));
    }

    @Test
    public void labelsAndOrderingRankHeightThenRangeThenSource() {
        // Aliases such as 4k, DoVi and BDRemux map to full labels, joined by " · ".
        assertEquals("4K Dolby Vision · BluRay Remux", label("4k DoVi BDRemux", "", ALL));
        assertEquals("HDR10 · WEB-DL", label("", "HDR10 WEB-DL", ALL));
        // A source in the name wins over the title's.
        assertEquals("WEBRip", label("WEBRip", "BluRay", ALL));
        ReleaseQuality uhd = ReleaseQuality.parse("2160p", "", "", ALL);
        ReleaseQuality dv = ReleaseQuality.parse("1080p DV", "", "", ALL);
        ReleaseQuality remux = ReleaseQuality.parse("1080p HDR10 BluRay Remux", "", "", ALL);
        ReleaseQuality web = ReleaseQuality.parse("1080p HDR10 WEB-DL", "", "", ALL);
        assertTrue(uhd.compareTo(dv) > 0);
        assertTrue(dv.compareTo(remux) > 0);
        assertTrue(remux.compareTo(web) > 0);
        // Tags split between name and title compare equal to the same tags in one string.
        assertEquals(0, web.compareTo(ReleaseQuality.parse("1080p", "HDR10 WEB-DL", "", ALL)));
    }

    @Test
    public void publishedVideoIdNeverFallsBackFromABadSelection() {
        // A movie with no selection falls back to its own id, while a series needs an episode
        // selection and a movie rejects an episode-shaped one.
        assertEquals("tt1234567", ReleaseQuality.videoId("movie", "tt1234567", ""));
        assertEquals("", ReleaseQuality.videoId("series", "tt1234567", ""));
        assertEquals("tt1234567:1:2", ReleaseQuality.videoId("series", "tt1234567", "tt1234567:1:2"));
        assertEquals("", ReleaseQuality.videoId("movie", "tt1234567", "tt1234567:1:2"));
    }
}
