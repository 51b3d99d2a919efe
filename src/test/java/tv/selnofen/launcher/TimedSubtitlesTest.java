/*
 * Checks TimedSubtitles: parse turns SubRip or WebVTT text into cues sorted by start, prefer
 * merges two cue lists, and at gives the text showing at a time in milliseconds.
 */
package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.List;
import org.junit.Test;

public class TimedSubtitlesTest {
    @Test
    public void parsesSrtAndVttCuesInStartOrder() {
        List<TimedSubtitles.Cue> cues = TimedSubtitles.parse("WEBVTT\r\n\r\n"
                + "2\r\n01:02:03,500 --> 01:02:05,000\r\n<i>Second</i> &amp; &lt;b&gt;\r\nline\r\n\r\n"
                + "00:01.000 --> 00:02.000 align:start\nFirst\n\n"
                + "00:00:05,000 --> 00:00:05,000\nNo duration\n\n"
                + "00:00:06,000 --> 00:00:07,000\n<i></i>\n");
        // Of four cues only two remain: the zero-length cue at 5 s and the one whose text is only
        // an empty tag are dropped, and the cue written first sorts second.
        assertEquals(2, cues.size());
        assertEquals(1_000, cues.get(0).start);
        assertEquals(2_000, cues.get(0).end);
        assertEquals("First", cues.get(0).text);
        // 01:02:03,500 is 3_600_000 + 120_000 + 3_000 + 500 = 3_723_500 ms.
        assertEquals(3_723_500, cues.get(1).start);
        // Tags are stripped and entities decoded, and the decoded <b> stays as text; the two text
        // lines join with a newline.
        assertEquals("Second & <b>\nline", cues.get(1).text);
        assertEquals("subtitle_too_large", assertThrows(IllegalArgumentException.class,
                () -> TimedSubtitles.parse("a".repeat(2 * 1024 * 1024 + 1))).getMessage());
    }

    @Test
    public void preferDropsSameTimedCuesAndAtShowsTheLastStartedCue() {
        List<TimedSubtitles.Cue> preferred = TimedSubtitles.parse("00:00:01,000 --> 00:00:09,000\nLong\n\n"
                + "00:00:03,000 --> 00:00:04,000\nShort\n");
        List<TimedSubtitles.Cue> additional = TimedSubtitles.parse("00:00:01,000 --> 00:00:09,000\nDuplicate\n\n"
                + "00:00:02,000 --> 00:00:03,000\nExtra\n");
        List<TimedSubtitles.Cue> merged = TimedSubtitles.prefer(preferred, additional);
        assertEquals(3, merged.size());
        assertEquals("Long", merged.get(0).text);
        assertEquals("Extra", merged.get(1).text);
        assertSame(additional, TimedSubtitles.prefer(List.of(), additional));
        assertSame(preferred, TimedSubtitles.prefer(preferred, List.of()));

        assertEquals("", TimedSubtitles.at(merged, 999));
        assertEquals("Long", TimedSubtitles.at(merged, 1_000));
        assertEquals("Extra", TimedSubtitles.at(merged, 2_999));
        assertEquals("Short", TimedSubtitles.at(merged, 3_000));
        // At 5_000 the latest-started cue, Short, ended at 4_000, so nothing shows although Long
        // runs to 9_000; for the same reason Short replaces Extra at 3_000.
        assertEquals("", TimedSubtitles.at(merged, 5_000));
        assertEquals("", TimedSubtitles.at(List.of(), 0));
    }
}
