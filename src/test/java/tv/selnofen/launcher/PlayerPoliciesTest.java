/*
 * Pins the static rules the player relies on, with values on each side of every limit: skip
 * segments, episode neighbours, transition tokens, value clamps, resume and completion, subtitle
 * ranking, timing, header filtering and cloud merges. Two helpers at the end build segments and
 * flatten a segment list into one string, so that a whole list compares in a single assert.
 */
package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;

/** The rules that the player rests on. */
public class PlayerPoliciesTest {
    /**
     * One hour in milliseconds, used as the media duration.
     */
    private static final long HOUR = 3_600_000L;

    /** Segments need 5 s, intros end in the first 60 %, credits start in the last half. */
    @Test
    public void segmentsFollowTheirKindsBounds() {
        assertTrue(PlayerSessionPolicy.valid(segment("intro", 60_000, 120_000), HOUR));
        // 4,999 ms is one below the 5 s minimum.
        assertFalse(PlayerSessionPolicy.valid(segment("intro", 0, 4_999), HOUR));
        // This 21-minute intro is refused although it ends at 1,260,000, before the 60 % mark of
        // 2,160,000.
        assertFalse(PlayerSessionPolicy.valid(segment("intro", 0, 21 * 60_000), HOUR));
        // 60 % of HOUR is 2,160,000, so a recap ending at 2,200,000 is refused; half is 1,800,000,
        // so credits starting exactly there pass and a preview starting at 1,700,000 does not.
        assertFalse(PlayerSessionPolicy.valid(segment("recap", 2_100_000, 2_200_000), HOUR));
        assertTrue(PlayerSessionPolicy.valid(segment("credits", 1_800_000, HOUR), HOUR));
        assertFalse(PlayerSessionPolicy.valid(segment("preview", 1_700_000, 1_800_000), HOUR));
        // Credits ending one millisecond past the duration are refused, and the kind outro is not
        // accepted here.
        assertFalse(PlayerSessionPolicy.valid(segment("credits", 3_000_000, HOUR + 1), HOUR));
        assertFalse(PlayerSessionPolicy.valid(segment("outro", 3_000_000, HOUR), HOUR));
    }

    /** Chapter names become segments that run to the next chapter or the end. */
    @Test
    public void chapterNamesBecomeSegments() {
        // Each named chapter runs until the next chapter starts and the last one runs to HOUR;
        // Operation yields no segment, so its 150,000 start only ends the intro.
        List<PlayerSessionPolicy.Segment> found = PlayerSessionPolicy.chapterSegments(Arrays.asList(
                new PlayerSessionPolicy.Chapter("Previously on", 0),
                new PlayerSessionPolicy.Chapter("OP1", 60_000),
                new PlayerSessionPolicy.Chapter("Operation", 150_000),
                new PlayerSessionPolicy.Chapter("End Credits", 3_300_000)), HOUR);
        assertEquals("[recap:0:60000, intro:60000:150000, credits:3300000:3600000]", keys(found));
        assertEquals("Skip Credits", found.get(2).label());
    }

    /** The next or previous episode: the neighbour in list order, only when it has aired. */
    @Test
    public void adjacentEpisodesMustHaveAired() throws Exception {
        // The five videos yield four episodes. Dates in 1959 lie before the epoch and so count as
        // aired at time 0, while the 2999 release has not aired now.
        List<PlayerSessionPolicy.Episode> episodes = PlayerEpisodes.fromMetadata("tt0052451:1:1", new JSONObject(
                "{videos:[{id:'tt0052451:1:2',title:'Two',released:'1959-09-14T00:00:00.000Z'},"
                + "{id:'tt0052451:1:1',name:'One',released:'1959-09-07'},{id:'tt0052451:0:1',released:'1959-01-01'},"
                + "{id:'tt0052451:1:3',released:'2999-01-01'},{id:'tt0052451:1:4'}]}"));
        assertEquals(4, episodes.size());
        assertEquals("S01 E02 · Two", PlayerSessionPolicy.adjacent(episodes, "tt0052451:1:1", 1, 0).label());
        assertEquals("S01 E01 · One", PlayerSessionPolicy.adjacent(episodes, "tt0052451:1:2", -1, 0).label());
        // E01 has no previous episode, because the season-0 video is not taken as its neighbour.
        assertNull(PlayerSessionPolicy.adjacent(episodes, "tt0052451:1:1", -1, 0));
        assertNull(PlayerSessionPolicy.adjacent(episodes, "tt0052451:1:2", 1, System.currentTimeMillis()));
        // The entry at index 3 reports not aired even at Long.MAX_VALUE, and an unknown id gives
        // null.
        assertFalse(episodes.get(3).aired(Long.MAX_VALUE));
        assertNull(PlayerSessionPolicy.adjacent(episodes, "tt0052451:9:9", 1, 0));
    }

    /** A transition token goes stale when another begins or the player is rebuilt. */
    @Test
    public void transitionTokensGoStale() {
        PlayerSessionPolicy.Transitions transitions = new PlayerSessionPolicy.Transitions();
        Object player = new Object();
        transitions.reset(player);
        long token = transitions.capture(player);
        // A token belongs to the object passed to reset, so capturing for another object gives -1.
        assertEquals(-1, transitions.capture(new Object()));
        long begun = transitions.begin(player, token);
        assertTrue(transitions.pending());
        // A token that has begun a transition is spent, so using it again gives -1; mayAdvance
        // stays false until complete, and resetting the same player makes the token no longer
        // current.
        assertEquals(-1, transitions.begin(player, token));
        assertFalse(transitions.mayAdvance(player, begun));
        transitions.complete(player, begun);
        assertTrue(transitions.mayAdvance(player, begun));
        transitions.reset(player);
        assertFalse(transitions.current(player, begun));
    }

    /** Resolutions, subtitle delay, scale and seek steps are read and clamped. */
    @Test
    public void playerValuesAreReadAndClamped() {
        assertEquals(1080, PlayerSessionPolicy.resolution("Show.1080p.WEB"));
        // 1080 buried inside a longer run of digits is not read, so this gives 0; UHD maps to
        // 2160.
        assertEquals(0, PlayerSessionPolicy.resolution("Show.21080.WEB"));
        assertEquals(2160, PlayerSessionPolicy.resolution("Film UHD HDR"));
        // offset caps at 60,000 and scale at 2, NaN falls back to a scale of 1, and a seek step of
        // 20 falls back to 10 while 30 is kept.
        assertEquals(60_000, PlayerSessionPolicy.offset(61_000));
        assertEquals(0, PlayerSessionPolicy.subtitlePosition(1_500, 2_000));
        assertEquals(2f, PlayerSessionPolicy.scale(3f), 0f);
        assertEquals(1f, PlayerSessionPolicy.scale(Float.NaN), 0f);
        assertEquals(30, PlayerSessionPolicy.seekStep(30));
        assertEquals(10, PlayerSessionPolicy.seekStep(20));
        // 50,000 + 10,000 would land on the 60,000 end, so the seek stops 1,000 short at 59,000; a
        // backward step past zero clamps to 0.
        assertEquals(59_000, PlaybackPolicy.seek(50_000, 10_000, 60_000));
        assertEquals(0, PlaybackPolicy.seek(5_000, -10_000, 60_000));
    }

    /** Resume points, completion at 90 % and which progress is worth recording. */
    @Test
    public void resumeAndCompletionRules() {
        // A 50 % value over HOUR resumes at 1,800,000, and a saved position at the very end is
        // pulled back 1 s to HOUR - 1,000; a true last flag starts from 0, as does a NaN
        // percentage.
        assertEquals(1_800_000, UpNextPolicy.start(0, 50, HOUR, false));
        assertEquals(HOUR - 1_000, UpNextPolicy.start(HOUR, 0, HOUR, false));
        assertEquals(0, UpNextPolicy.start(900_000, 0, HOUR, true));
        assertEquals(0, UpNextPolicy.start(0, Double.NaN, HOUR, false));
        // 90 % of HOUR is 3,240,000 and counts as complete, while one millisecond less does not.
        assertTrue(UpNextPolicy.completed(3_240_000, HOUR, false));
        assertFalse(UpNextPolicy.completed(3_239_999, HOUR, false));
        assertTrue(UpNextPolicy.completed(0, 0, true));
        // A series id needs the show's id and a nonzero episode number, with season 0 allowed; a
        // movie refuses an episode-form id.
        assertTrue(UpNextPolicy.valid("series", "tt0052451", "tt0052451:0:3"));
        assertFalse(UpNextPolicy.valid("series", "tt0052451", "tt0052451:1:0"));
        assertFalse(UpNextPolicy.valid("movie", "tt0052451", "tt0052451:1:1"));

        UpNextPolicy.Checkpoints checkpoints = new UpNextPolicy.Checkpoints();
        assertTrue(checkpoints.shouldRecord(5_000, 8_000, false, false, true));
        checkpoints.recorded(5_000, 8_000, false);
        // Repeating the recorded values makes the check false, and setting the third argument
        // makes it true again; a 0 second argument is not recorded here.
        assertFalse(checkpoints.shouldRecord(5_000, 8_000, false, false, true));
        assertTrue(checkpoints.shouldRecord(5_000, 8_000, true, false, true));
        assertFalse(checkpoints.shouldRecord(6_000, 0, false, false, true));
    }

    /** Language codes normalise, priorities rank, and the best add-on subtitle wins. */
    @Test
    public void subtitleLanguagesRankAddOns() {
        // Region and three-letter forms map to one two-letter code, the older iw maps to he, and
        // an unknown code maps to empty.
        assertEquals("pt", SubtitleSelection.normalize("pt_BR"));
        assertEquals("pt", SubtitleSelection.normalize("por"));
        assertEquals("de", SubtitleSelection.normalize("ger"));
        assertEquals("he", SubtitleSelection.normalize("iw"));
        assertEquals("", SubtitleSelection.normalize("xx"));
        // Codes are normalised and deduplicated in first-seen order, and the unknown xx is
        // dropped; the result here holds five codes and leaves out the trailing it.
        assertEquals("[pt, en, de, fr, es]", SubtitleSelection.languages("pt,eng,pt-BR,xx,de,fr,es,it").toString());
        List<String> preferences = Arrays.asList("pt", "en");
        List<String> languages = Arrays.asList("en", "pt", "pt", "pt");
        // With a false last argument, entries flagged in the fourth list are skipped. Here pt at 3
        // drops out, and pt at 2, flagged in the third list, beats pt at 1. In the third call the
        // only pt drops out and en at 0 wins. The second call, with a true last argument, keeps pt
        // at 3.
        assertEquals(2, SubtitleSelection.addon(preferences, languages,
                Arrays.asList(false, false, true, false), Arrays.asList(false, false, false, true), false));
        assertEquals(3, SubtitleSelection.addon(preferences, Arrays.asList("en", "fr", "fr", "pt"),
                Arrays.asList(false, false, false, false), Arrays.asList(false, false, false, true), true));
        assertEquals(0, SubtitleSelection.addon(preferences, Arrays.asList("en", "fr", "fr", "pt"),
                Arrays.asList(false, false, false, false), Arrays.asList(false, false, false, true), false));
        assertEquals(-1, SubtitleSelection.addon(preferences, Collections.singletonList("fr"),
                Collections.singletonList(true), Collections.singletonList(false), true));
    }

    /** End times at speed, the sleep deadline, the audio language and dialog resume. */
    @Test
    public void chromeRules() {
        // 90,001 / 1.5 is 60,000.67, which is rounded up to 60,001; at speed 3 the time is left
        // unscaled.
        assertEquals(60_001, PlayerChromePolicy.wallRemaining(0, 90_001, 1.5f));
        assertEquals(90_001, PlayerChromePolicy.wallRemaining(0, 90_001, 3f));
        // 3,725 s is 1 h 2 min 5 s.
        assertEquals("1:02:05", PlayerChromePolicy.time(3_725_000));
        // A 5-minute timer set at 1,000 ends at 1,000 + 300,000; 181 minutes gives 0, a 0 deadline
        // does not expire even at Long.MAX_VALUE, and reaching the deadline exactly counts as
        // expired.
        assertEquals(301_000, PlayerChromePolicy.sleepDeadline(1_000, 5));
        assertEquals(0, PlayerChromePolicy.sleepDeadline(1_000, 181));
        assertFalse(PlayerChromePolicy.sleepExpired(0, Long.MAX_VALUE));
        assertTrue(PlayerChromePolicy.sleepExpired(301_000, 301_000));
        // With both flags true the second argument pt is chosen, und falls back to en, and with
        // both flags false the result is empty.
        assertEquals("pt", PlayerChromePolicy.audioLanguage("en", "pt", true, true));
        assertEquals("en", PlayerChromePolicy.audioLanguage("en", "und", true, true));
        assertEquals("", PlayerChromePolicy.audioLanguage("en", "", false, false));
        PlayerChromePolicy.DialogPlayback playback = new PlayerChromePolicy.DialogPlayback();
        // A capture taken while playing allows a resume and one taken while paused does not;
        // revoke also cancels the earlier playing capture.
        long playing = playback.capture(true);
        assertFalse(playback.shouldResume(playback.capture(false)));
        assertTrue(playback.shouldResume(playing));
        playback.revoke();
        assertFalse(playback.shouldResume(playing));
    }

    /** Only three safe headers pass; errors map to the panel's messages. */
    @Test
    public void headersAndErrorMessages() {
        assertTrue(PlaybackPolicy.allowedHeader("referer", "https://a.example"));
        // A value containing CR LF is refused even for User-Agent; codes 2001, 4003 and 1000 each
        // map to a different message.
        assertFalse(PlaybackPolicy.allowedHeader("Cookie", "a=b"));
        assertFalse(PlaybackPolicy.allowedHeader("User-Agent", "a\r\nCookie: b"));
        assertTrue(PlaybackPolicy.message(2001).startsWith("Couldn't reach this stream"));
        assertTrue(PlaybackPolicy.message(4003).startsWith("This source's video or audio format"));
        assertTrue(PlaybackPolicy.message(1000).startsWith("This stream couldn't play"));
    }

    /** A three-way merge keeps one-sided changes and refuses both-sided ones or more than 16. */
    @Test
    public void cloudStateMergesThreeWays() {
        // speed is not a conflict, because the remote 1.0 equals the base 1 across integer and
        // double and only the local side changed; aspect was added on both sides with different
        // values.
        Map<String, Object> base = new HashMap<>(), local = new HashMap<>(), remote = new HashMap<>();
        base.put("speed", 1);
        local.put("speed", 1.5);
        remote.put("speed", 1.0);
        local.put("aspect", "fill");
        remote.put("aspect", "fit");
        assertEquals(Collections.singleton("aspect"), PlayerCloudPolicy.conflicts(base, local, remote));

        List<PlayerSessionPolicy.Segment> intro = Collections.singletonList(segment("intro", 0, 60_000));
        List<PlayerSessionPolicy.Segment> credits = Collections.singletonList(segment("credits", 3_000_000, HOUR));
        // Segments added on one side each survive the merge; two different edits of intro give
        // null, while projectSegments keeps the third list's 5,000 start.
        assertEquals("[intro:0:60000, credits:3000000:3600000]",
                keys(PlayerCloudPolicy.merge(Collections.emptyList(), intro, credits)));
        assertNull(PlayerCloudPolicy.merge(Collections.emptyList(), intro,
                Collections.singletonList(segment("intro", 5_000, 60_000))));
        assertEquals("[intro:5000:60000]", keys(PlayerCloudPolicy.projectSegments(Collections.emptyList(), intro,
                Collections.singletonList(segment("intro", 5_000, 60_000)))));
        // A different binding accepts even a lower revision, revision 4 under the same binding is
        // refused against 5, and an empty binding is refused.
        assertTrue(PlayerCloudPolicy.acceptsRevision("a", 5, "b", 1));
        assertFalse(PlayerCloudPolicy.acceptsRevision("a", 5, "a", 4));
        assertFalse(PlayerCloudPolicy.acceptsRevision("a", 5, "", 9));
    }

    private static PlayerSessionPolicy.Segment segment(String kind, long start, long end) {
        return new PlayerSessionPolicy.Segment(kind, start, end);
    }

    private static String keys(List<PlayerSessionPolicy.Segment> segments) {
        StringBuilder out = new StringBuilder("[");
        // The separator is added only after out holds more than the opening bracket, so an empty
        // list prints [].
        for (PlayerSessionPolicy.Segment segment : segments) out.append(out.length() > 1 ? ", " : "").append(segment.key());
        return out.append(']').toString();
    }
}
