package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.tv.Device;

/** The player's features, each run from a title's sources in the signed-in standalone app. */
@RunWith(RobolectricTestRunner.class)
public class StandalonePlayerTest {
    /**
     * IMDb id of the film most tests play; history entries and the Stremio URI are keyed by it.
     */
    private static final String FILM = "tt0063350";

    /**
     * Runs after every test, so each test begins signed out and signs in through play() or
     * Screens.signIn as it needs.
     */
    @After
    public void signOut() throws Exception {
        SelnofenAccount.signOut();
    }

    /** A source plays from the resume point; the chrome shows the picture, codec and end time. */
    @Test
    public void sourcePlaysFromTheResumePoint() throws Exception {
        // The player starts 3000 ms in, and the clock may already have moved it on, so the
        // position is only checked to be at or past that offset.
        SelnofenPlayerActivity screen = play(FILM, "movie", 3000L);
        assertTrue(exo(screen).getCurrentPosition() >= 3000);
        // One second of looper time lets the chrome fill in its labels before they are awaited.
        idle(1000);
        List<String> shown = Screens.await(screen, "Night of the Living Dead", "1080p · MP4A-LATM");
        // The end time depends on the clock, so only its shape is matched: "Ends " followed by one
        // or two hour digits, a colon, two minute digits, and anything after.
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.matches("Ends [0-9]{1,2}:[0-9]{2}.*")));
    }

    /** A stream its host refuses shows the error panel; Retry tries again, the next choice leaves. */
    @Test
    public void refusedStreamShowsTheErrorPanelWithItsChoices() throws Exception {
        // start() is used instead of play() or open(), because open() would wait for a positive
        // duration, so signing in is done here.
        Screens.signIn();
        // Nosferatu's HD 1080p source is a dead link: the media host lacks its file.
        SelnofenPlayerActivity screen = start("tt0013442", "movie", 0L);
        // The expected text is taken from the policy's message for code 2004, so the test follows
        // that text rather than a copy of it.
        String refused = PlaybackPolicy.message(2004);
        Screens.await(screen, refused, "Retry stream", "Choose another stream", "Open title in Stremio");
        Screens.text(screen, "Retry stream").performClick();
        // Looking the refusal text up again after Retry shows the same panel came back.
        Screens.text(screen, refused);
        Screens.text(screen, "Choose another stream").performClick();
        // Choosing another stream leaves the player, which is then finishing.
        assertTrue(screen.isFinishing());
    }

    /** Media keys pause and play, left/right seek with the controls hidden, Menu, Back twice exits. */
    @Test
    public void remoteKeysControlPlayback() throws Exception {
        SelnofenPlayerActivity screen = play(FILM, "movie", 0L);
        key(screen, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(exo(screen).getPlayWhenReady());
        // The first Back only shows a toast and does not finish the player.
        key(screen, KeyEvent.KEYCODE_BACK);
        assertEquals("Press Back again to exit playback.", ShadowToast.getTextOfLatestToast());
        // With the controls hidden, right seeks from 0 to 7000 ms, and left then brings the
        // position back to 0.
        key(screen, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(7000, exo(screen).getCurrentPosition());
        key(screen, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, exo(screen).getCurrentPosition());
        // Playback was paused, so play/pause resumes it.
        key(screen, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(exo(screen).getPlayWhenReady());
        key(screen, KeyEvent.KEYCODE_MENU);
        // Menu opens a list of exactly these five labels, in this order.
        assertEquals("[Audio, Subtitles, Subtitle sync, Subtitle settings, Player settings]", items().toString());
        dialog().dismiss();
        // This Back alone does not finish the player, even after the earlier one; only the Back
        // right after it does.
        key(screen, KeyEvent.KEYCODE_BACK);
        assertFalse(screen.isFinishing());
        key(screen, KeyEvent.KEYCODE_BACK);
        assertTrue(screen.isFinishing());
    }

    /** Pausing saves the position to the local history; the end marks the film watched. */
    @Test
    public void progressIsSavedOnPauseAndAtTheEnd() throws Exception {
        SelnofenPlayerActivity screen = play(FILM, "movie", 0L);
        // Three seconds of clock play before the pause writes the local entry.
        idle(3000);
        key(screen, KeyEvent.KEYCODE_MEDIA_PAUSE);
        JSONObject paused = saved(FILM);
        // The saved timeOffset must lie within 100 ms of 3000.
        assertEquals(3000, paused.getJSONObject("item").getJSONObject("state").getLong("timeOffset"), 100);
        assertFalse(paused.getBoolean("completed"));
        key(screen, KeyEvent.KEYCODE_MEDIA_PLAY);
        // Six more seconds run past the 8000 ms end (3000 + 6000 = 9000). The end state therefore
        // holds timeOffset equal to duration 8000, with flaggedWatched 1.
        idle(6000);
        JSONObject ended = saved(FILM);
        // Comparing toString output makes the check depend on the key order the state object was
        // written in.
        assertEquals("{\"video_id\":\"tt0063350\",\"timeOffset\":8000,\"duration\":8000,\"flaggedWatched\":1}",
                ended.getJSONObject("item").getJSONObject("state").toString());
        assertTrue(ended.getBoolean("completed"));
    }

    /** For a supporter, paused progress reaches the account and the player keeps a cloud state. */
    @Test
    public void supporterProgressReachesTheAccount() throws Exception {
        Screens.signIn();
        // Marks the account as a supporter; play() is then avoided, since sign-in and paid status
        // are already set.
        Screens.paid();
        SelnofenPlayerActivity screen = open(FILM, "movie", 0L);
        idle(2000);
        key(screen, KeyEvent.KEYCODE_MEDIA_PAUSE);
        AccountState owner = SelnofenAccount.current();
        // The account may update after the pause, so await polls until the newest item sits within
        // 100 ms of 2000.
        await(() -> Math.abs(cloudPosition(owner, FILM) - 2000) <= 100);
        key(screen, KeyEvent.KEYCODE_MENU);
        choose("Player settings");
        // The save-to-account label carries further text after the dot, so only its prefix is
        // checked.
        assertTrue(items().stream().anyMatch(label -> label.startsWith("Save player settings to Selnofen.tv · ")));
    }

    /** CC lists add-on and embedded subtitles; an add-on one is fetched and drawn, an embedded one selected. */
    @Test
    public void subtitlesComeFromAddOnsAndTheStream() throws Exception {
        SelnofenPlayerActivity screen = play(FILM, "movie", 0L);
        // The CC button opens a menu whose "Select subtitles" entry leads to the list.
        screen.findViewById(R.id.selnofen_subtitles).performClick();
        choose("Select subtitles");
        // Add-on entries can arrive after the dialog opens, so the test waits for more than one
        // item.
        await(() -> items().size() > 1);
        // The order is: off, the two translation entries, the add-on subtitles with their language
        // codes, and the embedded English track last.
        assertEquals("[Subtitles off, Translate with Selnofen, Add-on translation language · Selnofen.tv setting, "
                + "Selnofen Subtitles · AI translation → configured language, Stand-in Subtitles · English · notld-en, "
                + "Stand-in Subtitles · Portuguese · notld-pt, English]", items().toString());
        choose("Stand-in Subtitles · Portuguese");
        // "Subtitles ready" shows once the chosen add-on file is in. A second later, a
        // StyledSubtitleView must be on screen.
        Screens.await(screen, "Subtitles ready");
        idle(1000);
        assertTrue(views(screen.getWindow().getDecorView()).stream()
                .anyMatch(view -> view instanceof StyledSubtitleView && view.isShown()));

        screen.findViewById(R.id.selnofen_subtitles).performClick();
        choose("Select subtitles");
        await(() -> items().size() > 1);
        choose("English");
        // The embedded track is chosen through ExoPlayer, so the selected text track's language
        // must start with "en".
        assertTrue(selected(exo(screen), C.TRACK_TYPE_TEXT).startsWith("en"));
    }

    /** The stream's English track draws its first line at 1 s; with a subtitle delay the line comes later. */
    @Test
    public void embeddedSubtitleLinesAreDrawnInSync() throws Exception {
        SelnofenPlayerActivity screen = play(FILM, "movie", 0L);
        // Playing one second and then pausing parks the position on the English track's first cue
        // at 1 s.
        idle(1000);
        key(screen, KeyEvent.KEYCODE_MEDIA_PAUSE);
        screen.findViewById(R.id.selnofen_subtitles).performClick();
        choose("Select subtitles");
        await(() -> items().size() > 1);
        choose("English");
        assertEquals("They're coming to get you, Barbara.", caption(screen));
        screen.findViewById(R.id.selnofen_subtitle_sync).performClick();
        TextView sync = find(dialog().getWindow().getDecorView(), "Sync");
        // As subtitleSyncSizeAndFont shows, a click switches the step from 0.1 s to 0.5 s, so two
        // right presses add 1.0 s. The cue at 1 s now belongs at 2 s.
        sync.performClick();
        sync.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        sync.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Runs due tasks without moving the clock, so the new delay is applied while still paused
        // at 1 s.
        idle(0);
        assertEquals("", caption(screen));
        key(screen, KeyEvent.KEYCODE_MEDIA_PLAY);
        // One more second of play reaches 2 s, where the delayed line shows again.
        idle(1000);
        assertEquals("They're coming to get you, Barbara.", caption(screen));
    }

    /** Another source keeps the position; the quality menu lists the sources' resolutions. */
    @Test
    public void switchingSourceKeepsThePosition() throws Exception {
        SelnofenPlayerActivity screen = play(FILM, "movie", 0L);
        idle(2000);
        screen.findViewById(R.id.selnofen_player_quality).performClick();
        // The ✓ marks the playing source; each entry pairs a resolution with its source name.
        assertEquals("[2160p · Stand-in HD, 1080p · Stand-in HD ✓, 720p · Stand-in Web]", items().toString());
        dialog().dismiss();
        screen.findViewById(R.id.selnofen_player_sources).performClick();
        choose("Stand-in Web");
        // Waiting for the new source's duration keeps the position check from reading the player
        // mid-switch.
        await(() -> exo(screen).getDuration() > 0);
        // The new source starts where the old one was and plays on; the clock may run meanwhile.
        assertEquals(2000, exo(screen).getCurrentPosition(), 1000);
        assertTrue(exo(screen).getPlayWhenReady());
        screen.findViewById(R.id.selnofen_player_quality).performClick();
        // After the switch the ✓ moves to the 720p entry, the third in the list.
        assertEquals("720p · Stand-in Web ✓", items().get(2));
    }

    /** An episode offers Up Next near its end and the next episode then plays on its own. */
    @Test
    public void episodesAdvanceToTheNext() throws Exception {
        // The id carries season 1, episode 1, so the next episode is S01 E02.
        SelnofenPlayerActivity screen = play("tt0052451:1:1", "series", 0L);
        await(() -> screen.findViewById(R.id.selnofen_player_next).getVisibility() == View.VISIBLE);
        // 4.5 s of clock brings the episode near its end, where the Up Next prompt appears.
        idle(4500);
        Screens.await(screen, "Up Next · S01 E02 · Death on Sun Mountain · Play now");
        // Four more seconds let the next episode start on its own, shown by its title line.
        idle(4000);
        Screens.await(screen, "Bonanza · S01 E02 · Death on Sun Mountain");
        // The player reference may be null while the episode is swapped, so it is checked before
        // the duration.
        await(() -> exo(screen) != null && exo(screen).getDuration() > 0);
        screen.findViewById(R.id.selnofen_player_episodes).performClick();
        // Only the first two entries, previous and next, are compared.
        assertEquals("[Previous · S01 E01 · A Rose for Lotta, Next · S01 E03 · The Newcomers]", items().subList(0, 2).toString());
    }

    /** The stream's chapters are listed and picking one seeks to it. */
    @Test
    public void chaptersSeek() throws Exception {
        SelnofenPlayerActivity screen = play(FILM, "movie", 0L);
        idle(500);
        await(() -> screen.findViewById(R.id.selnofen_player_chapters).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.selnofen_player_chapters).performClick();
        // Chapter labels are minutes:seconds, then the chapter name.
        assertEquals("[0:00 · Opening, 0:03 · The farmhouse, 0:06 · Dawn]", items().toString());
        choose("0:06 · Dawn");
        // The seek must land within 999 ms of 6000.
        assertEquals(6000, exo(screen).getCurrentPosition(), 999);
    }

    /** A supporter playing into the intro is offered Skip Intro, and OK lands past its end. */
    @Test
    public void skipPromptJumpsPastTheIntro() throws Exception {
        Screens.signIn();
        Screens.paid();
        SelnofenPlayerActivity screen = open("tt0017925", "movie", 0L);
        // Each poll moves the clock a second, so playback advances until the Skip Intro prompt
        // shows.
        await(() -> {
            idle(1000);
            return texts(screen.getWindow().getDecorView()).contains("Skip Intro");
        });
        // The prompt is only checked to appear once playback has passed 10 s.
        assertTrue(exo(screen).getCurrentPosition() >= 10_000);
        Screens.text(screen, "Skip Intro").requestFocus();
        key(screen, KeyEvent.KEYCODE_DPAD_CENTER);
        long position = exo(screen).getCurrentPosition();
        // OK on the focused prompt must land between 25 s and 26 s, and the prompt then
        // disappears.
        assertTrue(String.valueOf(position), position >= 25_000 && position < 26_000);
        assertFalse(texts(screen.getWindow().getDecorView()).contains("Skip Intro"));
    }

    /** The sync panel shifts subtitles in 0.1 s or 0.5 s steps, and sets size and font. */
    @Test
    public void subtitleSyncSizeAndFont() throws Exception {
        SelnofenPlayerActivity screen = play(FILM, "movie", 0L);
        screen.findViewById(R.id.selnofen_subtitle_sync).performClick();
        View panel = dialog().getWindow().getDecorView();
        TextView sync = find(panel, "Sync");
        // The default step is 0.1 s, so one right press gives +0.1 s.
        sync.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("Sync  +0.1 s   ·   Step 0.1 s", sync.getText().toString());
        sync.performClick();
        sync.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // The click switches the step to 0.5 s, so left gives 0.1 − 0.5 = −0.4 s.
        assertEquals("Sync  -0.4 s   ·   Step 0.5 s", sync.getText().toString());
        find(panel, "Size").dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // One right press on Size gives fineScale 1.1, and one click on Font gives Classic, stored
        // as font 1.
        find(panel, "Font").performClick();
        assertEquals("Font  ·  Classic", find(panel, "Font").getText().toString());
        SubtitlePreferences saved = SubtitlePreferences.load(screen);
        assertEquals(1.1f, saved.fineScale, 0.001f);
        assertEquals(1, saved.font);
        // The delay is saved under a key starting "player_subtitle_delay_", as the string "-400",
        // meaning −0.4 s in milliseconds.
        assertTrue(screen.getSharedPreferences("settings", Context.MODE_PRIVATE).getAll().entrySet().stream()
                .anyMatch(entry -> entry.getKey().startsWith("player_subtitle_delay_") && entry.getValue().equals("-400")));
    }

    /** Subtitle appearance is chosen, saved for every video and reset. */
    @Test
    public void subtitleAppearanceIsSavedAndReset() throws Exception {
        SelnofenPlayerActivity screen = play(FILM, "movie", 0L);
        screen.findViewById(R.id.selnofen_subtitle_settings).performClick();
        AlertDialog settings = dialog();
        find(settings.getWindow().getDecorView(), "Text size").performClick();
        // Large is stored as size 3, and the row label follows the choice.
        choose("Large");
        assertEquals("Text size   ·   Large", find(settings.getWindow().getDecorView(), "Text size").getText().toString());
        assertEquals(3, SubtitlePreferences.load(screen).size);
        find(settings.getWindow().getDecorView(), "Allow Selnofen AI").performClick();
        // This row only shows an explainer toast here.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("AI translation uses optional Selnofen cloud"));
        // The neutral button resets the appearance, bringing Text size back to Default.
        settings.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("Text size   ·   Default", find(settings.getWindow().getDecorView(), "Text size").getText().toString());
    }

    /** A sleep timer shows in the chrome and pauses playback when it runs out. */
    @Test
    public void sleepTimerPausesPlayback() throws Exception {
        SelnofenPlayerActivity screen = play(FILM, "movie", 0L);
        screen.findViewById(R.id.selnofen_player_sleep).performClick();
        choose("5 minutes");
        // One second of clock lets the chrome show the remaining time.
        idle(1000);
        Screens.await(screen, "Sleep · 5m");
        // Five minutes of clock runs the timer out.
        idle(5 * 60_000);
        assertEquals("Sleep timer finished. Playback paused.", ShadowToast.getTextOfLatestToast());
        assertFalse(exo(screen).getPlayWhenReady());
        Screens.await(screen, "Sleep");
    }

    /** Speed, aspect and decoder from Player settings are applied and saved; the information shows them. */
    @Test
    public void playbackSettingsAndInformation() throws Exception {
        Device.install();
        SelnofenPlayerActivity screen = play(FILM, "movie", 0L);
        settings(screen, "Playback speed");
        choose("1.5×");
        assertEquals(1.5f, exo(screen).getPlaybackParameters().speed, 0f);
        settings(screen, "Aspect ratio");
        choose("Fill (crop)");
        // Fill (crop) is stored as aspect 1.
        assertEquals(1, PlayerUiPreferences.aspect(screen));
        settings(screen, "Decoder preference");
        choose("Prefer software");
        // The duration is awaited again after the decoder change, before the information panel is
        // opened.
        await(() -> exo(screen).getDuration() > 0);
        settings(screen, "Playback information");
        // A single text view must hold both the decoder name and the speed, with the speed on its
        // own line.
        assertTrue(texts(dialog().getWindow().getDecorView()).stream().anyMatch(text ->
                text.contains("Decoder · c2.android.avc.decoder") && text.contains("Playback speed\n1.5×")));
        assertEquals(1.5f, PlayerUiPreferences.speed(screen), 0f);
    }

    /** The title's QR is shown, and Open in Stremio hands the title over and closes the player. */
    @Test
    public void titleOpensInStremioOrAsQr() throws Exception {
        SelnofenPlayerActivity screen = play(FILM, "movie", 0L);
        settings(screen, "Share title QR");
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Share title · scan with Stremio"));
        // This hands over the same detail URI that the sources screen uses, and the player
        // finishes.
        settings(screen, "Open title in Stremio");
        Intent stremio = shadowOf(screen).getNextStartedActivity();
        assertEquals("stremio:///detail/movie/tt0063350/tt0063350", stremio.getDataString());
        assertTrue(screen.isFinishing());
    }

    /** The audio menu switches to the Portuguese track; the default language is a premium explainer. */
    @Test
    public void audioTrackAndDefaultLanguage() throws Exception {
        SelnofenPlayerActivity screen = play(FILM, "movie", 0L);
        screen.findViewById(androidx.media3.ui.R.id.exo_audio_track).performClick();
        choose("Select audio track");
        // The current English track carries the check mark; Portuguese is listed under its own
        // name first.
        assertEquals("[Automatic, ✓ English, Português · Portuguese]", items().toString());
        choose("Português");
        assertTrue(selected(exo(screen), C.TRACK_TYPE_AUDIO).startsWith("p"));
        screen.findViewById(androidx.media3.ui.R.id.exo_audio_track).performClick();
        choose("Default audio language");
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Default audio language · Premium"));
        // The explainer's positive button starts a screen whose intent carries cloud_info set to
        // true.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(shadowOf(screen).getNextStartedActivity().getBooleanExtra("cloud_info", false));
    }

    /** With Portuguese then English preferred, the Portuguese add-on subtitle replaces the embedded English. */
    @Test
    public void preferredLanguageSubtitlesAreChosen() throws Exception {
        // commit() writes the preference synchronously, before the player reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("subtitle_languages", "pt,en").commit();
        SelnofenPlayerActivity screen = play(FILM, "movie", 0L);
        Screens.await(screen, "Subtitles ready");
        // No embedded text track is selected, because the Portuguese add-on subtitle took its
        // place.
        assertEquals("", selected(exo(screen), C.TRACK_TYPE_TEXT));
        screen.findViewById(R.id.selnofen_subtitles).performClick();
        choose("Select subtitles");
        await(() -> items().size() > 1);
        assertTrue(items().contains("✓ Stand-in Subtitles · Portuguese · notld-pt"));
    }

    /** The marker editor starts at the playhead; a marker under 5 s is refused with the reason. */
    @Test
    public void skipMarkerEditorChecksTheBounds() throws Exception {
        SelnofenPlayerActivity screen = play(FILM, "movie", 0L);
        screen.findViewById(R.id.selnofen_player_segments).performClick();
        choose("Add my segment");
        AlertDialog editor = dialog();
        // The editor opens as intro, from the playhead at 0:00 to 0:08.
        assertTrue(texts(editor.getWindow().getDecorView()).contains("intro · 0:00 → 0:08"));
        // Accepting these bounds unchanged shows "Invalid bounds." inside the editor, which is
        // still shown.
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(find(editor.getWindow().getDecorView(), "Invalid bounds.").isShown());
    }

    /** A grabbed frame is saved and listed; playback caches frames and shows them while scrubbing. */
    @Test
    public void framesAreGrabbedAndCachedForScrubbing() throws Exception {
        SelnofenPlayerActivity screen = play(FILM, "movie", 0L);
        idle(1000);
        screen.findViewById(R.id.selnofen_player_grab).performClick();
        // The frame grab dialog names the playhead time, 0:01 after one second.
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Frame grab · 0:01"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirmation toast may come later, so it is awaited rather than read once.
        await(() -> "Saved in Selnofen · Player settings → Saved frames.".equals(ShadowToast.getTextOfLatestToast()));
        settings(screen, "Saved frames");
        assertEquals(1, items().size());

        // The frame is written on the cache's own thread.
        File cached = new File(screen.getCacheDir(), "player-frames");
        // One folder must appear under player-frames, holding the single file 0.jpg.
        await(() -> cached.listFiles() != null && cached.listFiles().length == 1);
        await(() -> "[0.jpg]".equals(java.util.Arrays.toString(cached.listFiles()[0].list())));
        ((androidx.media3.ui.DefaultTimeBar) screen.findViewById(androidx.media3.ui.R.id.exo_progress))
                .onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        await(() -> views(screen.getWindow().getDecorView()).stream()
                .anyMatch(view -> view instanceof android.widget.ImageView && view.isShown()));
    }

    /** A trailer plays without chrome; OK pauses and resumes, the end closes it, no progress is kept. */
    @Test
    public void trailerPlaysWithoutChrome() throws Exception {
        Screens.signIn();
        // The trailer is started from the application context, so the test builds the player from
        // the intent the application received.
        SelnofenPlayerActivity.openTrailer(RuntimeEnvironment.getApplication(),
                TrailerResolver.resolve("stubTrlr001", "tt0017136"), "tt0017136", "Metropolis");
        SelnofenPlayerActivity screen = Robolectric.buildActivity(SelnofenPlayerActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        await(() -> exo(screen).getDuration() > 0);
        // No ⏯ among the awaited screen texts means the chrome is absent.
        assertFalse(Screens.await(screen).contains("⏯"));
        // OK pauses playback, and Enter resumes it.
        key(screen, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(exo(screen).getPlayWhenReady());
        key(screen, KeyEvent.KEYCODE_ENTER);
        // Eight seconds of clock play the trailer to its end, which finishes the player.
        idle(8000);
        assertTrue(screen.isFinishing());
        // A trailer leaves no entry in the local history.
        assertEquals(null, saved("tt0017136"));
    }

    /**
     * Signs in, then opens and waits for playback; tests that set up the account themselves call
     * open() directly.
     */
    private static SelnofenPlayerActivity play(String videoId, String type, long positionMs) throws Exception {
        Screens.signIn();
        return open(videoId, type, positionMs);
    }

    /** Opens the title's sources and plays the HD 1080p one in the Selnofen chrome. */
    private static SelnofenPlayerActivity open(String videoId, String type, long positionMs) throws Exception {
        SelnofenPlayerActivity screen = start(videoId, type, positionMs);
        await(() -> exo(screen).getDuration() > 0);
        return screen;
    }

    /** Opens the title's sources and starts the HD 1080p one in the Selnofen chrome. */
    private static SelnofenPlayerActivity start(String videoId, String type, long positionMs) throws Exception {
        // The preference is set before the sources screen is built, so it applies from that
        // screen's first layout.
        PlayerUiPreferences.selnofen(RuntimeEnvironment.getApplication(), true);
        Activity sources = Robolectric.buildActivity(StreamsActivity.class, new Intent().putExtra("type", type)
                .putExtra("videoId", videoId).putExtra("positionMs", positionMs)
                .putExtra("title", type.equals("movie") ? "Night of the Living Dead" : "Bonanza")).setup().get();
        Screens.await(sources, "Play in Selnofen");
        // Takes the first text view starting with the HD 1080p label; get() throws if the screen
        // has none.
        View tile = views(sources.getWindow().getDecorView()).stream().filter(view -> view instanceof TextView
                && ((TextView) view).getText().toString().startsWith("Stand-in HD · 1080p")).findFirst().get();
        while (!tile.isClickable()) tile = (View) tile.getParent();
        tile.performClick();
        // The player is built from the intent the tile click started, so it receives whatever
        // extras the sources screen passed on.
        return Robolectric.buildActivity(SelnofenPlayerActivity.class,
                shadowOf(sources).getNextStartedActivity()).setup().get();
    }

    /** Runs the main looper, without moving its clock, until the condition holds (at most 60 s). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 60 s of real time. Each round runs due looper tasks with idle(0), then
        // sleeps 20 ms so other threads can progress. The condition is checked before the first
        // round.
        for (long end = System.nanoTime() + 60_000_000_000L; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.nanoTime() < end);
            idle(0);
        }
    }

    /**
     * Reads the activity's private "player" field by reflection; it returns null while the field
     * is unset, and a missing field becomes an AssertionError.
     */
    private static ExoPlayer exo(SelnofenPlayerActivity screen) {
        try {
            java.lang.reflect.Field field = SelnofenPlayerActivity.class.getDeclaredField("player");
            field.setAccessible(true);
            return (ExoPlayer) field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The position the account's newest progress item holds for a title, or -1. */
    private static long cloudPosition(AccountState owner, String videoId) {
        try {
            // Only the first item of the account's list is examined. A different video there also
            // yields -1, as does an empty list.
            JSONObject item = SelnofenAccount.progress(null, owner).getJSONArray("items").optJSONObject(0);
            return item != null && item.getString("videoId").equals(videoId) ? item.getLong("positionMs") : -1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The text the player's caption view draws, or "" while it is hidden. */
    private static String caption(SelnofenPlayerActivity screen) throws ReflectiveOperationException {
        // Takes the first StyledSubtitleView in the window. Its second child holds the text in a
        // private "value" field, which is read by reflection.
        ViewGroup captions = (ViewGroup) views(screen.getWindow().getDecorView()).stream()
                .filter(view -> view instanceof StyledSubtitleView).findFirst().get();
        View text = captions.getChildAt(1);
        java.lang.reflect.Field value = text.getClass().getDeclaredField("value");
        value.setAccessible(true);
        // A hidden caption view counts as "" whatever its field holds.
        return captions.isShown() ? (String) value.get(text) : "";
    }

    /** The local history's entry for a title, or null. */
    private static JSONObject saved(String id) throws Exception {
        JSONArray history = WatchProgress.local(SelnofenAccount.current());
        for (int i = 0; i < history.length(); i++) {
            // Returns the first entry whose item._id matches.
            if (history.getJSONObject(i).getJSONObject("item").getString("_id").equals(id)) return history.getJSONObject(i);
        }
        return null;
    }

    /**
     * Scans every group of the given track type and returns the language of the first selected
     * track, or "" when none is selected.
     */
    private static String selected(ExoPlayer player, int type) {
        for (Tracks.Group group : player.getCurrentTracks().getGroups())
            for (int i = 0; i < group.length; i++)
                if (group.getType() == type && group.isTrackSelected(i)) return group.getTrackFormat(i).language;
        return "";
    }

    private static void idle(long ms) {
        // Moves the main looper's clock by ms and runs every task due by then; idle(0) runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void key(Activity screen, int code) {
        // A press is sent as key down, then key up, like a remote. The looper then runs so the
        // effects are visible to the next assertion.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(0);
    }

    private static void settings(Activity screen, String item) {
        // Menu, then "Player settings", then the item, each matched by prefix through choose().
        key(screen, KeyEvent.KEYCODE_MENU);
        choose("Player settings");
        choose(item);
    }

    private static AlertDialog dialog() {
        // Only the most recently shown AlertDialog is seen, so helpers act on whichever dialog
        // opened last.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> items() {
        ListAdapter adapter = dialog().getListView() == null ? null : dialog().getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        // Labels are String.valueOf of each adapter item. A dialog without a list view yields an
        // empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) labels.add(String.valueOf(adapter.getItem(i)));
        return labels;
    }

    private static void choose(String label) {
        List<String> labels = items();
        for (int i = 0; i < labels.size(); i++) {
            // The first label starting with the prefix wins, so a short prefix such as "English"
            // picks the earliest match.
            if (labels.get(i).startsWith(label)) {
                shadowOf(dialog()).clickOnItem(i);
                idle(0);
                return;
            }
        }
        // Fails with the whole list, so a missing label shows what was offered instead.
        throw new AssertionError(label + " not in " + labels);
    }

    /**
     * Collects the tree depth first with each parent before its children, hidden views included.
     */
    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            all.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return all;
    }

    /**
     * Matches hidden views too; get() throws if no text view starts with the prefix.
     */
    private static TextView find(View root, String prefix) {
        return (TextView) views(root).stream().filter(view -> view instanceof TextView
                && ((TextView) view).getText().toString().startsWith(prefix)).findFirst().get();
    }

    private static List<String> texts(View root) {
        List<String> shown = new ArrayList<>();
        // Unlike views(), keeps only text views that are shown.
        for (View view : views(root)) if (view instanceof TextView && view.isShown()) shown.add(((TextView) view).getText().toString());
        return shown;
    }
}
