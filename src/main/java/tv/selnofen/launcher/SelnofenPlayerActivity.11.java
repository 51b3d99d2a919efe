package tv.selnofen.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.text.Cue;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class SelnofenPlayerActivity extends Activity {
    /** One playback session; quality variants are picked from the supplied direct sources. */
    private static final class Request {
        final StremioStreams.Source source;
        /**
         * Descending key order puts the highest resolution first, e.g. 2160 before 1080 before
         * 720.
         */
        final TreeMap<Integer, StremioStreams.Source> qualitySources = new TreeMap<>(java.util.Collections.reverseOrder());
        final String type, videoId, title, seriesTitle;
        final AccountState owner;
        final List<StremioStreams.Source> sources;
        final long startMs;
        final double resumePercent;
        String trailerAudio = "";

        Request(StremioStreams.Source source, String type, String videoId, String title, String name, long startMs, double resumePercent, List<StremioStreams.Source> sources, AccountState owner) {
            this.source = source; this.type = type; this.videoId = videoId; this.title = title; this.seriesTitle = name; this.owner = owner;
            List<StremioStreams.Source> direct = new ArrayList<>();
            // Only sources playable without Stremio are kept, at most 500 of them.
            for (StremioStreams.Source item : sources) if (!item.needsStremio && direct.size() < 500) direct.add(item);
            // The chosen source is always playable even if it needs Stremio or fell past the cap;
            // it is then put first so it wins ties in the quality map below.
            if (!direct.contains(source)) direct.add(0, source);
            this.sources = java.util.Collections.unmodifiableList(direct);
            for (StremioStreams.Source item : this.sources) {
                int value = PlayerSessionPolicy.resolution(item.name + " " + item.description + " " + item.filename);
                // Only the first source at each resolution is kept, in list order; a result of 0
                // or less means no resolution was recognized, so that source is left out of the
                // quality choices.
                if (value > 0) qualitySources.putIfAbsent(value, item);
            }
            // Negative start positions are clamped to 0.
            this.startMs = Math.max(0, startMs); this.resumePercent = resumePercent;
        }

        boolean trailer() { return "trailer".equals(type); }
    }

    private static final class SubtitleProgress {
        boolean started, finished; List<TimedSubtitles.Cue> preview = java.util.Collections.emptyList(), translated = java.util.Collections.emptyList();
    }

    private static final class EmbeddedChoice {
        final TrackSelectionOverride track; final int rank;
        EmbeddedChoice(TrackSelectionOverride track, int rank) { this.track = track; this.rank = rank; }
    }

    private ExoPlayer player;
    private PlayerView video;
    private Request request;
    private long position;
    private boolean failed;
    private boolean selnofenChrome;
    private long backExitArmedAt;
    private final PlayerSessionPolicy.Transitions transitions = new PlayerSessionPolicy.Transitions();

    private int featureGeneration;
    private int episodeRequestGeneration;
    private String pendingEpisodeId = "";
    private Runnable pendingChapterLoad;
    private boolean episodeLoading;
    private boolean upNextDismissed;
    private PlayerChapterReader chapterReader;
    private PlayerCloudState cloud;
    private PlayerFrameCache frameCache;
    private ImageView scrubPreview;
    private TextView playbackPrompt;
    private final PlayerChromePolicy.DialogPlayback dialogPlayback = new PlayerChromePolicy.DialogPlayback();
    private AlertDialog subtitleSyncDialog;
    private final List<Thread> featureWorkers = new ArrayList<>();
    private final Set<String> dismissedSegments = new HashSet<>();
        private final Runnable progressTick = new Runnable() { public void run() {
            // Saves progress every 15 s; the loop stops on its own once the player is gone.
            if (player == null) return; checkpoint(false, true); main.postDelayed(this, 15000);
        }};

    private StyledSubtitleView captions;
    private Thread subtitleDiscovery;
    private volatile int subtitleMenuGeneration;
    private List<Cue> embeddedCues = java.util.Collections.emptyList();
    private String addonCaption = "";

    private long sleepDeadline;
    private int sleepMinutes;
    private boolean sleepAtEpisodeEnd;

    private boolean wantsPlay = true;
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode(); boolean trailer = request != null && request.trailer();
        if (trailer) {
            if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_MEDIA_STOP) {
                // Both actions are consumed, but the trailer only closes on release, so the up
                // event does not reach the next screen.
                if (event.getAction() == KeyEvent.ACTION_UP) finish(); return true;
            }
            if (key == KeyEvent.KEYCODE_MENU || key == KeyEvent.KEYCODE_INFO) return true;
            if (player != null && !failed && (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER)) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    if (player.getPlayWhenReady()) player.pause(); else player.play();
                }
                return true;
            }
        }
        if (player != null && !failed && (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || key == KeyEvent.KEYCODE_MEDIA_PLAY || key == KeyEvent.KEYCODE_MEDIA_PAUSE || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || key == KeyEvent.KEYCODE_MEDIA_REWIND)) {
            // Media keys act only on the first down event, so holding a key does not toggle or
            // seek repeatedly.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                if (key == KeyEvent.KEYCODE_MEDIA_PLAY) player.play();
                else if (key == KeyEvent.KEYCODE_MEDIA_PAUSE) player.pause();
                else if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { if (player.getPlayWhenReady()) player.pause(); else player.play(); }
                else if (player.isCurrentMediaItemSeekable()) player.seekTo(PlaybackPolicy.seek(player.getCurrentPosition(), key == KeyEvent.KEYCODE_MEDIA_REWIND ? -10_000 : 10_000, player.getDuration()));
                if (!trailer) video.showController();
            }
            return true;
        }
        if (key == KeyEvent.KEYCODE_BACK && playbackPrompt != null && playbackPrompt.getVisibility() == android.view.View.VISIBLE && !video.isControllerFullyVisible()) {
            // Dismissing the prompt also suppresses this segment and up-next for the rest of the
            // session and drops any queued episode.
            if (event.getAction() == KeyEvent.ACTION_UP) { PlayerSessionPolicy.Segment s = activeSegment(); if (s != null) dismissedSegments.add(s.key()); upNextDismissed = true; pendingEpisodeId = ""; playbackPrompt.setVisibility(android.view.View.GONE); video.requestFocus(); }
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_UP && player != null) {
                // The menu index order must match the labels: 0 audio, 1 subtitles, 2 sync, 3
                // subtitle settings, 4 player settings.
                showBottom(new AlertDialog.Builder(this).setItems(new String[]{"Audio", "Subtitles", "Subtitle sync", "Subtitle settings", "Player settings"}, (dialog, which) -> { if (which == 4) playerSettings(); else if (which == 3) subtitleSettings(); else if (which == 2) subtitleExtras(); else if (which == 0) audioOptions(); else subtitleMenu(); }).create());
            }
            return true;
        }
        if (selnofenChrome && player != null && !failed && key == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                long now = android.os.SystemClock.elapsedRealtime();
                // A second Back within 2500 ms of the first exits; otherwise the first press only
                // arms the exit and hides the controls.
                if (backExitArmedAt > 0 && now - backExitArmedAt <= 2500) { backExitArmedAt = 0; finish(); }
                else { backExitArmedAt = now; video.hideController(); Toast.makeText(this, "Press Back again to exit playback.", Toast.LENGTH_SHORT).show(); }
            }
            return true;
        }
        // Any key other than Back disarms the pending double-Back exit.
        if (key != KeyEvent.KEYCODE_BACK) backExitArmedAt = 0;
        if (selnofenChrome && event.getAction() == KeyEvent.ACTION_DOWN && (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            View progress = video.findViewById(androidx.media3.ui.R.id.exo_progress);
            if (progress.hasFocus()) {
                long step = PlayerSessionPolicy.seekStep(PlayerUiPreferences.integer(this, "seek_step", 10));
                // Holding a direction speeds up scrubbing: with a 10 s step, repeats 9 to 20 move
                // 20 s and later repeats move 40 s. The event still falls through to the normal
                // handling.
                int repeat = event.getRepeatCount(); int scale = repeat > 20 ? 4 : repeat > 8 ? 2 : 1;
                ((DefaultTimeBar) progress).setKeyTimeIncrement(step * 1000 * scale);
            }
        }
        // With the controls not fully shown, left and right seek 10 s on every down event, repeats
        // included, and both actions are consumed.
        if (player != null && !failed && !video.isControllerFullyVisible() && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && player.isCurrentMediaItemSeekable()) {
                player.seekTo(PlaybackPolicy.seek(player.getCurrentPosition(), event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ? -10_000 : 10_000, player.getDuration()));
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void release() {
        transitions.reset(null);
        if (subtitleSyncDialog != null) { subtitleSyncDialog.dismiss(); subtitleSyncDialog = null; }
        // Bumping the generations marks feature and episode work started for this session as
        // outdated before the workers are interrupted.
        featureGeneration++; episodeRequestGeneration++; episodeLoading = false; if (pendingChapterLoad != null) { main.removeCallbacks(pendingChapterLoad); pendingChapterLoad = null; } pendingEpisodeId = ""; for (Thread t : featureWorkers) t.interrupt(); featureWorkers.clear();
        if (chapterReader != null) { chapterReader.close(); chapterReader = null; }
        if (cloud != null) { cloud.close(); cloud = null; }
        if (frameCache != null) { frameCache.close(); frameCache = null; }
        if (scrubPreview != null) { scrubPreview.setVisibility(android.view.View.GONE); scrubPreview.setImageDrawable(null); }
        if (playbackPrompt != null) playbackPrompt.setVisibility(android.view.View.GONE);
        dialogPlayback.revoke();
        // The checkpoint runs while the player still exists, marking the session finished only
        // when playback reached the end.
        checkpoint(player != null && player.getPlaybackState() == Player.STATE_ENDED);
        main.removeCallbacks(progressTick);
        main.removeCallbacks(watchdog);
        main.removeCallbacks(captionTick);
        main.removeCallbacks(chromeTick);
        stopSubtitleWorker(); cancelAutoSubtitles(); subtitleMenuGeneration++;
        if (subtitleDiscovery != null) subtitleDiscovery.interrupt();
        // Position and play intent are read before the player is released so a later save or
        // restart can resume from them; clearing the field keeps a second release call from
        // touching the freed player.
        if (player != null) { position = player.getCurrentPosition(); wantsPlay = player.getPlayWhenReady(); video.setPlayer(null); player.release(); player = null; }
        embeddedCues = java.util.Collections.emptyList(); addonCaption = "";
        if (captions != null) { captions.setCues(java.util.Collections.emptyList()); captions.setVisibility(View.GONE); }
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        // The live position is preferred; without a player the value captured at release is saved.
        if (player != null) position = player.getCurrentPosition();
        out.putLong("position", position); out.putBoolean("playing", wantsPlay); super.onSaveInstanceState(out);
    }

    /**
     * A sleep timer does not survive leaving the screen.
     */
    @Override protected void onStop() { sleepDeadline = 0; sleepMinutes = 0; sleepAtEpisodeEnd = false; release(); super.onStop(); }
    @Override protected void onDestroy() { release(); super.onDestroy(); }

    /** Hook for subclasses that play a local fixture; off by default. */
    protected boolean ownedPlayerFixture() { return false; }

    /** Data source for a subclass fixture; null when there is none. */
    protected DataSource.Factory ownedPlayerFixtureDataSource() { return null; }

}
