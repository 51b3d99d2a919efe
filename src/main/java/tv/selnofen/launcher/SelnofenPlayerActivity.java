package tv.selnofen.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.common.Player;
import androidx.media3.common.text.Cue;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TimeBar;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONException;
import org.json.JSONObject;

public class SelnofenPlayerActivity extends Activity {

    /**
     * Hands a request from open() to the next onCreate(). A second open() before that onCreate
     * replaces the earlier request.
     */
    private static final AtomicReference<Request> pending = new AtomicReference<>();
    private final PlayerSessionPolicy.Transitions transitions = new PlayerSessionPolicy.Transitions();
    private final PlayerChromePolicy.DialogPlayback dialogPlayback = new PlayerChromePolicy.DialogPlayback();
    private Request request;
    private PlayerView video;
    private ExoPlayer player;
    private TextView loading;
    private TextView subtitleStatus;
    private TextView subtitleSyncHint;
    private TextView playbackPrompt;
    private StyledSubtitleView captions;
    private ImageView scrubPreview;
    private PlayerFrameCache frameCache;
    private boolean frameCaptureBusy;
    private byte[] pendingGrab;
    private LinearLayout error;
    private float k;
    private long position;
    private boolean positionEditing;
    private boolean percentPending;
    private boolean rendered;
    private boolean failed;
    private boolean playbackStarted;
    private boolean resumeResolved;
    /**
     * Playback starts on its own unless restored state says it was paused.
     */
    private boolean wantsPlay = true;
    private int featureGeneration;
    private final List<Thread> featureWorkers = new ArrayList<>();
    private PlayerCloudState cloud;
    private boolean applyingCloud;
    private JSONObject lastCloudMetadata;
    private PlayerChapterReader chapterReader;
    private Runnable pendingChapterLoad;
    private boolean skipPolicyLoaded;
    private List<PlayerSessionPolicy.Episode> episodes = new ArrayList<>();
    private String websiteNextId = "", websitePreviousId = "";
    private boolean websiteEpisodeNavigation;
    private boolean episodeLoading;
    private int episodeRequestGeneration;
    private long episodeMetadataLoadedAt;
    private Thread episodeWorker;
    private List<PlayerSessionPolicy.Chapter> chapters = new ArrayList<>();
    private List<PlayerSessionPolicy.Segment> manualSegments = new ArrayList<>();
    private List<PlayerSessionPolicy.Segment> segments = new ArrayList<>();
    private final Set<String> dismissedSegments = new HashSet<>();
    private PlayerSessionPolicy.Segment editingSegment;
    private final Handler main = new Handler(Looper.getMainLooper());
    private long backExitArmedAt;
    private long sleepDeadline;
    private int sleepMinutes;
    private boolean selnofenChrome;
    private AlertDialog subtitleSettingsDialog, subtitleSyncDialog;
    private int openPanels;
    private boolean sleepAtEpisodeEnd;
    private boolean sleepPreventAutoNext;
    private boolean upNextDismissed;
    private long nextLoadRetryAfter;
    private int preferredAudioDeviceId;
    private SubtitlePreferences subtitlePreferences;
    private AddonSubtitles.Option selectedSubtitle;
    private boolean subtitlesOff;
    private boolean syncEditing;
    private boolean manualAudioChoice;
    private boolean manualSubtitleChoice;
    private boolean audioTrackApplied;
    private boolean textTrackApplied;
    private boolean autoSubtitleAttempted;
    private Thread autoSubtitleDiscovery;
    private int autoSubtitleGeneration;
    private Thread subtitleDiscovery;
    private Thread subtitleWorker;
    private volatile long subtitleDelayMs;
    private volatile int subtitleGeneration;
    private volatile int subtitleMenuGeneration;
    private String selectedAudioLabel = "";
    private String selectedSubtitleLabel = "";
    private String selectedSubtitleLanguage = "";
    private String selectedAudioLanguage = "";
    private String videoDecoderName = "";
    private List<Cue> embeddedCues = Collections.emptyList();
    private String addonCaption = "";
    private long settingsResumeToken = -1L;
    private List<TimedSubtitles.Cue> externalCues = Collections.emptyList();
    /**
     * Polls every 150 ms while an add-on subtitle is selected. The subtitle delay is applied to
     * the player position, and captions are redrawn only when the text changes. The loop stops
     * once the player is null.
     */
    private final Runnable captionTick = new Runnable() {
        @Override public void run() {
            if (player == null) return;
            if (selectedSubtitle != null) {
                String caption = TimedSubtitles.at(externalCues,
                        PlayerSessionPolicy.subtitlePosition(player.getCurrentPosition(), subtitleDelayMs));
                if (!caption.equals(addonCaption)) {
                    addonCaption = caption;
                    renderCaptions();
                }
            }
            main.postDelayed(this, 150);
        }
    };
    private final UpNextPolicy.Checkpoints checkpoints = new UpNextPolicy.Checkpoints();
    private String pendingEpisodeId = "";
    /**
     * Runs once a second. When the sleep timer expires it clears the deadline and any pending
     * episode, and blocks auto-next. It then sets wantsPlay false before pausing, so the watchdog
     * stops counting a stall.
     */
    private final Runnable chromeTick = new Runnable() {
        @Override public void run() {
            if (player == null) return;
            if (PlayerChromePolicy.sleepExpired(sleepDeadline, SystemClock.elapsedRealtime())) {
                sleepDeadline = 0;
                sleepMinutes = 0;
                pendingEpisodeId = "";
                sleepPreventAutoNext = true;
                dialogPlayback.revoke();
                wantsPlay = false; player.pause(); video.showController();
                Toast.makeText(SelnofenPlayerActivity.this, "Sleep timer finished. Playback paused.", Toast.LENGTH_LONG).show();
            }
            featureTick();
            updateChrome();
            main.postDelayed(this, 1000);
        }
    };
    private long waitingSince;
    // Fails playback when the stream has not rendered or keeps buffering for too long.
    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            if (player == null) return;
            if (wantsPlay && (!rendered || player.getPlaybackState() == Player.STATE_BUFFERING)) {
                // Zero means no stall is being timed; the first stalled tick starts the clock.
                if (waitingSince == 0) waitingSince = SystemClock.elapsedRealtime();
                if (SystemClock.elapsedRealtime() - waitingSince > 45000) {
                    fail("The stream took too long to start or stopped responding. Retry or choose another source.");
                    // Returns without rescheduling, so the watchdog stops after a failure.
                    return;
                }
            } else {
                // Playing, or a user-requested pause, resets the stall timer.
                waitingSince = 0;
            }
            main.postDelayed(this, 1000);
        }
    };
    private List<PlayerSessionPolicy.Segment> publicSegments = new ArrayList<>();
    private String nextLoadFailedId = "", loadedNextId = "", loadingEpisodeId = "";
    private long pendingEpisodeAction = -1;
    private List<StremioStreams.Source> loadedNextSources = new ArrayList<>();
    private long lastPreviewBucket = -1;
    private String pendingGrabOwner = "";
    private long cloudMetadataAppliedDuration = -1;
    private final Map<String, Boolean> allowedSkipKinds = new HashMap<>();
    private List<PlayerSessionPolicy.Segment> cloudSegments = new ArrayList<>();
    private long manualDurationLoaded = -1;
    /**
     * Saves progress every 15 seconds as a non-forced checkpoint and stops once the player is
     * null.
     */
    private final Runnable progressTick = new Runnable() { @Override public void run() { if (player == null) return; checkpoint(false, true); main.postDelayed(this, 15000); } };

    static void open(Context context, StremioStreams.Source source, String type, String videoId, String title) {
        // Starts from the beginning with no resume percentage.
        open(context, source, type, videoId, title, 0L, 0.0);
    }

    static void open(Context context, StremioStreams.Source source, String type, String videoId, String title,
            long startMs, double resumePercent) {
        // The given source becomes the only entry in the source list.
        open(context, source, type, videoId, title, startMs, resumePercent, Collections.singletonList(source));
    }

    static void open(Context context, StremioStreams.Source source, String type, String videoId, String title,
            long startMs, double resumePercent, List<StremioStreams.Source> sources) {
        pending.set(new Request(source, type, videoId, title, title, startMs, resumePercent, sources,
                SelnofenAccount.current()));
        Intent i = new Intent(context, SelnofenPlayerActivity.class);
        // Starting an activity from a non-Activity context needs NEW_TASK, or startActivity
        // throws.
        if (!(context instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    static void openTrailer(Context context, TrailerResolver.Result result, String videoId, String title) {
        try {
            JSONObject stream = new JSONObject().put("url", result.video).put("name", "Trailer");
            StremioStreams.Source source = new StremioStreams.Source("Trailer", stream);
            source.headers.put("User-Agent", result.userAgent);
            Request r = new Request(source, "trailer", videoId, title, title, 0L, 0.0,
                    Collections.singletonList(source), SelnofenAccount.current());
            // Set before the request is published to pending, so onCreate always sees it.
            r.trailerAudio = result.audio;
            pending.set(r);
            Intent i = new Intent(context, SelnofenPlayerActivity.class);
            if (!(context instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (JSONException e) {
            // JSON construction failure is rethrown unchecked, so callers need no JSONException
            // handling.
            throw new IllegalArgumentException("Invalid trailer");
        }
    }

    protected List<StremioStreams.Source> ownedPlayerFixtureSources() {
        return Collections.emptyList();
    }

    // Fixture playback is only allowed on a debuggable emulator build with no signed-in account.
    private boolean fixtureMode() {
        String hw = Build.HARDWARE, model = Build.MODEL;
        // The class-name check is exact, so subclasses of the fixture activity do not qualify.
        return ownedPlayerFixture() && !SelnofenAccount.current().signedIn()
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && (hw.equals("ranchu") || hw.equals("goldfish") || model.startsWith("sdk_"))
                && getClass().getName().equals("tv.selnofen.launcher.PlayerParityFixtureActivity");
    }

    private boolean ownerCurrent(AccountState captured) {
        // In fixture mode, ownership holds only for the EMPTY state that onCreate gives fixture
        // requests. Otherwise the current account must own the captured key and uid.
        return fixtureMode() ? captured == AccountState.EMPTY : SelnofenAccount.current().owns(captured.authKey, captured.uid);
    }

    private boolean fixtureSource(StremioStreams.Source source) {
        // A fixture source must have no headers and exactly one of these two URLs.
        return source.headers.isEmpty() && (source.url.equals("https://fixture.invalid/selnofen-owned-a.mkv")
                || source.url.equals("https://fixture.invalid/selnofen-owned-b.mkv"));
    }

    private void checkpoint(boolean force) { checkpoint(force, false); }
    private void checkpoint(boolean force, boolean fromInstalledProgress) {
        // Nothing is recorded for fixtures, trailers or live items. Nothing is recorded until the
        // resume is resolved and playback has started.
        if (fixtureMode() || request == null || request.trailer()
                || player == null || player.isCurrentMediaItemLive() || !resumeResolved || !playbackStarted
        ) return;
        long now = player.getCurrentPosition();
        long duration = player.getDuration();
        // The checkpoint state advances only when the write reports success, so a failed write is
        // retried on a later tick.
        if (checkpoints.shouldRecord(now, duration, force, fromInstalledProgress, player.isPlaying())
                && WatchProgress.record(this, request.owner, request.type, request.videoId,
                request.seriesTitle, now, duration, force)) {
            checkpoints.recorded(now, duration, force);
        }
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Ui.init(this);
        k = TvUi.k(this);
        subtitlePreferences = SubtitlePreferences.load(this);
        // Consumes the handed-off request so only one activity instance uses it.
        request = pending.getAndSet(null);
        if (fixtureMode()) {
            List<StremioStreams.Source> fixtureSources = ownedPlayerFixtureSources();
            // Exactly two sources are required, and both must pass fixtureSource().
            if (fixtureSources.size() != 2 || !fixtureSource(fixtureSources.get(0))
                    || !fixtureSource(fixtureSources.get(1))) {
                finish(); return;
            }
            request = new Request(fixtureSources.get(0), "movie", "owned-player-fixture",
                    "Owned local player fixture", "Owned local player fixture", 0L, 0.0, fixtureSources,
                    AccountState.EMPTY);
        }
        if (request == null) { finish(); return; }
        position = request.startMs;
        subtitleDelayMs = PlayerSessionPolicy.offset(PlayerUiPreferences.integer(this, subtitleTimingKey(), 0));
        // A resume percentage applies only when no explicit start position was given.
        percentPending = position == 0 && request.resumePercent > 0;
        if (saved != null) {
            position = saved.getLong("position");
            // A restored instance stays paused unless it was playing when saved.
            wantsPlay = saved.getBoolean("playing", false);
        }
        // Keeps the screen awake during playback and hides the system bars in sticky immersive
        // mode.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
        // Trailers always use the standard layout, whatever the preference.
        selnofenChrome = !request.trailer() && PlayerUiPreferences.selnofen(this);
        video = (PlayerView) getLayoutInflater().inflate(selnofenChrome ? R.layout.selnofen_player_parity_view
                : R.layout.selnofen_player_view, root, false);
        applyAspect();
        // Trailers get no controller, so OK toggles playback directly.
        video.setUseController(!request.trailer()); video.setControllerAutoShow(!request.trailer());
        video.setControllerShowTimeoutMs(selnofenChrome ? 4000 : 5000);
        // The seek step is in seconds; for example, a step of 10 gives 10000 ms per key press.
        if (selnofenChrome) ((DefaultTimeBar) video.findViewById(androidx.media3.ui.R.id.exo_progress)).setKeyTimeIncrement(
                PlayerSessionPolicy.seekStep(PlayerUiPreferences.integer(this, "seek_step", 10)) * 1000L);
        // The built-in subtitle view stays hidden because captions are drawn by the
        // StyledSubtitleView added below.
        if (video.getSubtitleView() != null) video.getSubtitleView().setVisibility(View.GONE);
        video.setShowSubtitleButton(true); video.setShowNextButton(false); video.setShowPreviousButton(false);
        video.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        root.addView(video, new FrameLayout.LayoutParams(-1, -1));
        View subs = video.findViewById(R.id.selnofen_subtitles);
        // These two buttons are null-checked, but the sync and settings buttons are not. Both
        // layouts must therefore contain the sync and settings buttons.
        if (subs != null) subs.setOnClickListener(item -> subtitleOptions());
        View audio = video.findViewById(androidx.media3.ui.R.id.exo_audio_track);
        if (audio != null) audio.setOnClickListener(item -> audioOptions());
        video.findViewById(R.id.selnofen_subtitle_sync).setOnClickListener(item -> subtitleExtras());
        video.findViewById(R.id.selnofen_subtitle_settings).setOnClickListener(item -> subtitleSettings());
        ((TextView) video.findViewById(R.id.selnofen_player_title)).setText(request.title);
        TextView actionLabel = video.findViewById(R.id.selnofen_player_action_label);
        // Every id in this list must exist in the inflated layout, or findViewById returns null
        // and the listener call throws.
        for (int id : new int[] {androidx.media3.ui.R.id.exo_rew, androidx.media3.ui.R.id.exo_play_pause,
                androidx.media3.ui.R.id.exo_ffwd, androidx.media3.ui.R.id.exo_audio_track, R.id.selnofen_subtitles,
                R.id.selnofen_subtitle_sync, R.id.selnofen_subtitle_settings, androidx.media3.ui.R.id.exo_settings}) {
            video.findViewById(id).setOnFocusChangeListener((view, focused) -> {
                // The shared label shows the content description of whichever control has focus.
                if (focused) actionLabel.setText(view.getContentDescription());
            });
        }
        if (selnofenChrome) {
            video.findViewById(R.id.selnofen_player_close).setOnClickListener(item -> finish());
            video.findViewById(R.id.selnofen_player_restart).setOnClickListener(item -> restartVideo());
            video.findViewById(R.id.selnofen_player_settings).setOnClickListener(item -> playerSettings());
            video.findViewById(R.id.selnofen_player_speed).setOnClickListener(item -> playbackSpeed());
            video.findViewById(R.id.selnofen_player_aspect).setOnClickListener(item -> aspectRatio());
            video.findViewById(R.id.selnofen_player_info).setOnClickListener(item -> playbackInfo());
            video.findViewById(R.id.selnofen_player_sleep).setOnClickListener(item -> sleepTimer());
            video.findViewById(R.id.selnofen_player_sources).setOnClickListener(item -> sourcesMenu());
            video.findViewById(R.id.selnofen_player_quality).setOnClickListener(item -> qualityMenu());
            video.findViewById(R.id.selnofen_player_episodes).setOnClickListener(item -> episodesMenu());
            video.findViewById(R.id.selnofen_player_chapters).setOnClickListener(item -> chaptersMenu());
            video.findViewById(R.id.selnofen_player_grab).setOnClickListener(item -> grabFrame());
            video.findViewById(R.id.selnofen_player_segments).setOnClickListener(item -> segmentMenu());
            video.findViewById(R.id.selnofen_player_previous).setOnClickListener(item -> {
                PlayerSessionPolicy.Episode previous = adjacentEpisode(-1);
                if (previous != null) playEpisode(previous);
            });
            video.findViewById(R.id.selnofen_player_next).setOnClickListener(item -> {
                PlayerSessionPolicy.Episode next = adjacentEpisode(1);
                if (next != null) playEpisode(next);
            });
        }
        video.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {
            // While subtitle sync is being edited, the controller is hidden again as soon as it
            // appears.
            if (syncEditing && visibility == View.VISIBLE) { video.hideController(); return; }
            enableAddonSubtitles();
            // Posted so the caption appearance is applied after the visibility change has been
            // laid out.
            if (captions != null) main.post(this::applyCaptionAppearance);
        });

        loading = TvUi.text(this, k, 27, Ui.medium, Color.WHITE); loading.setText("Selnofen · Loading stream…"); loading.setPadding(35, 25, 35, 25);
        loading.setBackgroundColor(0xB0000000);
        root.addView(loading, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT));
        subtitleStatus = TvUi.text(this, k, 23, Ui.medium, Color.WHITE);
        subtitleStatus.setBackgroundColor(0xB0000000); subtitleStatus.setPadding(20, 15, 20, 15);
        subtitleStatus.setVisibility(View.GONE);
        root.addView(subtitleStatus, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT));
        captions = new StyledSubtitleView(this);
        captions.setVisibility(View.GONE);
        // Horizontal padding scales with k; for example, k = 1.5 gives 150 px on each side.
        captions.setPadding(Math.round(100 * k), 0, Math.round(100 * k), 0);
        SubtitleAppearance.apply(captions, subtitlePreferences, k);
        root.addView(captions, new FrameLayout.LayoutParams(-1, -1));
        scrubPreview = new ImageView(this); scrubPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        scrubPreview.setBackgroundColor(0xF00B0D12); scrubPreview.setVisibility(View.GONE);
        // The preview box is 320 by 200 scaled by k, so k = 1.5 gives 480 by 300. It sits 310·k
        // above the bottom.
        FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(Math.round(320 * k), Math.round(200 * k), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        previewParams.bottomMargin = Math.round(310 * k);
        root.addView(scrubPreview, previewParams);
        // Scrub previews exist only with the Selnofen chrome. Stopping a scrub, cancelled or not,
        // clears both the cache preview and the shown image.
        if (selnofenChrome) ((TimeBar) video.findViewById(androidx.media3.ui.R.id.exo_progress)).addListener(new TimeBar.OnScrubListener() {
            @Override public void onScrubStart(TimeBar bar, long time) { showScrubFrame(time); }
            @Override public void onScrubMove(TimeBar bar, long time) { showScrubFrame(time); }
            @Override public void onScrubStop(TimeBar bar, long time, boolean canceled) {
                if (frameCache != null) frameCache.clearPreview();
                scrubPreview.setVisibility(View.GONE);
                scrubPreview.setImageDrawable(null);
            }
        });
        playbackPrompt = TvUi.button(this, k, "", item -> activatePrompt());
        playbackPrompt.setVisibility(View.GONE);
        FrameLayout.LayoutParams promptParams = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT);
        promptParams.setMargins(0, 0, Math.round(80 * k), Math.round(160 * k));
        root.addView(playbackPrompt, promptParams);
        error = new LinearLayout(this); error.setOrientation(LinearLayout.VERTICAL); error.setPadding(60,40,60,40); error.setBackgroundColor(0xF00B0D12); error.setVisibility(View.GONE);
        root.addView(error, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        // The content view is set only after every overlay is added. Focus goes to the player so
        // D-pad keys reach the controller.
        setContentView(root); video.setContentDescription(request.trailer() ? "Trailer. OK pauses or resumes; Back exits." : "Selnofen video player. OK shows controls; Menu opens player options."); video.requestFocus();
    }

}
