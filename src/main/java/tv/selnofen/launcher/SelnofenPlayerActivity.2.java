package tv.selnofen.launcher;

import android.app.Activity;
import android.media.AudioDeviceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Log;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.ui.PlayerView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

import tv.selnofen.player.audio.PlayerAudioOutput;

public class SelnofenPlayerActivity extends Activity {
    private boolean applyingCloud;
    private boolean audioTrackApplied;
    private boolean autoSubtitleAttempted;
    private PlayerChapterReader chapterReader;
    private PlayerCloudState cloud;
    private long episodeMetadataLoadedAt;
    private LinearLayout error;
    private boolean failed;
    private int featureGeneration;
    private PlayerFrameCache frameCache;
    private float k;
    private JSONObject lastCloudMetadata;
    private TextView loading;
    private boolean manualAudioChoice;
    private boolean manualSubtitleChoice;
    private Runnable pendingChapterLoad;
    private boolean percentPending;
    private boolean playbackStarted;
    private ExoPlayer player;
    private long position;
    private int preferredAudioDeviceId;
    private boolean rendered;
    private Request request;
    private boolean resumeResolved;
    private AddonSubtitles.Option selectedSubtitle;
    private boolean skipPolicyLoaded;
    private boolean sleepAtEpisodeEnd;
    private boolean sleepPreventAutoNext;
    private volatile long subtitleDelayMs;
    private boolean subtitlesOff;
    private boolean textTrackApplied;
    private PlayerView video;
    private long waitingSince;
    private boolean websiteEpisodeNavigation;
    private final PlayerSessionPolicy.Transitions transitions = new PlayerSessionPolicy.Transitions();
    private final PlayerChromePolicy.DialogPlayback dialogPlayback = new PlayerChromePolicy.DialogPlayback();
    private final List<Thread> featureWorkers = new ArrayList<>();
    private List<PlayerSessionPolicy.Episode> episodes = new ArrayList<>();
    private String websiteNextId = "";
    private String websitePreviousId = "";
    private List<PlayerSessionPolicy.Chapter> chapters = new ArrayList<>();
    private List<PlayerSessionPolicy.Segment> manualSegments = new ArrayList<>();
    private String selectedSubtitleLanguage = "";
    private String selectedAudioLanguage = "";
    private String videoDecoderName = "";
    private List<Cue> embeddedCues = Collections.emptyList();
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (player == null) return;
            checkpoint(false, true);
            main.postDelayed(this, 15_000L);
        }
    };
    private boolean wantsPlay = true;
    private final Handler main = new Handler(Looper.getMainLooper());
    private List<PlayerSessionPolicy.Segment> publicSegments = new ArrayList<>();
    private long lastPreviewBucket = -1L;
    private long cloudMetadataAppliedDuration = -1L;
    private final Map<String, Boolean> allowedSkipKinds = new HashMap<>();
    private List<PlayerSessionPolicy.Segment> cloudSegments = new ArrayList<>();
    private long manualDurationLoaded = -1L;

    @Override
    protected void onStart() {
        super.onStart();
        // Leave when there is no request, access is not granted outside fixture mode, or the owner
        // changed while the activity was stopped.
        if (request == null || !(fixtureMode() || AppAccess.ready(this))
                || !ownerCurrent(request.owner)) {
            finish();
            return;
        }
        // After a failure the error screen stays until the user retries.
        if (!failed) startPlayer();
    }

    private void startPlayer() {
        release();
        transitions.reset(request);
        failed = false;
        rendered = false;
        waitingSince = 0;
        playbackStarted = false;
        resumeResolved = false;
        // Count auto-selection as already done when the user picked subtitles or an addon subtitle
        // is set, so automatic choice never overrides it.
        autoSubtitleAttempted = manualSubtitleChoice || selectedSubtitle != null;
        audioTrackApplied = false;
        textTrackApplied = false;
        error.setVisibility(View.GONE);
        loading.setText("Selnofen · Loading stream…");
        loading.setVisibility(View.VISIBLE);
        // Reject the URL before any player is built; fail() shows the error screen and startPlayer
        // stops here.
        if (!StreamPolicy.web(request.source.url, true)) {
            fail("This source requires an unsupported connection. Choose another stream or open this title in Stremio.");
            return;
        }
        Log.setLogLevel(Log.LOG_LEVEL_OFF);
        // Trailers send the User-Agent carried in the source headers, other streams a fixed agent;
        // the source headers are added to every request.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(request.trailer()
                        ? request.source.headers.get("User-Agent")
                        : "SelnofenTV-Launcher/1.4.0")
                .setConnectTimeoutMs(10_000)
                .setReadTimeoutMs(15_000)
                .setDefaultRequestProperties(request.source.headers);
        // The preference is in seconds and the increments are in milliseconds, e.g. a step of 10
        // becomes 10_000 ms for both seek directions.
        long refresh = PlayerSessionPolicy.seekStep(
                PlayerUiPreferences.integer(this, "seek_step", 10)) * 1_000;
        // The supplier reads the volatile subtitleDelayMs on every call and converts it to
        // microseconds (250 ms gives 250_000), so later delay changes apply without rebuilding the
        // player.
        DefaultRenderersFactory renderer = new PlayerRenderers(this,
                () -> subtitleDelayMs * 1_000L)
                .setEnableDecoderFallback(true);
        if (PlayerUiPreferences.enabled(this, "software_decoder", false)) {
            // Only video decoders are narrowed to software ones. If none exists the full list is
            // kept so the stream still has a decoder, and audio and text are never filtered.
            renderer.setMediaCodecSelector((type, secure, tunnel) -> {
                List<MediaCodecInfo> decoders = MediaCodecSelector.DEFAULT
                        .getDecoderInfos(type, secure, tunnel);
                if (type.startsWith("video/")) {
                    List<MediaCodecInfo> software = new ArrayList<>();
                    for (MediaCodecInfo decoder : decoders) {
                        if (decoder.softwareOnly) software.add(decoder);
                    }
                    if (!software.isEmpty()) {
                        return software;
                    }
                }
                return decoders;
            });
        }
        player = new ExoPlayer.Builder(this, renderer)
                .setSeekBackIncrementMs(refresh)
                .setSeekForwardIncrementMs(refresh)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this)
                    .setDataSourceFactory(fixtureMode()
                        ? ownedPlayerFixtureDataSource() : http)
                    .setSubtitleParserFactory(new LatinSubtitleParserFactory()))
                .setLoadControl(new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(10_000, 35_000, 1_000, 2_500)
                    .setTargetBufferBytes(64 * 1024 * 1024)
                    .setPrioritizeTimeOverSizeThresholds(false)
                    .build())
                .build();
        // The true flag lets the player handle audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), true);
        // An id of 0 means no preference. If the saved device is not among the current outputs,
        // default routing is kept.
        if (preferredAudioDeviceId != 0) {
            for (AudioDeviceInfo device : PlayerAudioOutput.devices(this)) {
                if (device.getId() == preferredAudioDeviceId) {
                    player.setPreferredAudioDevice(device);
                    break;
                }
            }
        }
        String selnofenAudioLanguage = PlayerChromePolicy.audioLanguage(
                Prefs.defaultAudioLanguage(), selectedAudioLanguage,
                manualAudioChoice, Prefs.defaultAudioLanguageAvailable());
        // An empty result leaves the player's default audio selection unchanged.
        if (!selnofenAudioLanguage.isEmpty()) {
            player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon()
                    .setPreferredAudioLanguage(selnofenAudioLanguage)
                    .build());
        }
        // Text preferences are applied only after an explicit user choice. An empty language
        // clears the preference, and subtitlesOff disables the whole text track type.
        if (manualSubtitleChoice) {
            player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon()
                    .setPreferredTextLanguage(selectedSubtitleLanguage.isEmpty()
                            ? null : selectedSubtitleLanguage)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, subtitlesOff)
                    .build());
        }
        player.setHandleAudioBecomingNoisy(true);
        video.setPlayer(player);
        player.setPlaybackSpeed(PlayerUiPreferences.speed(this));
        // Cleared before the listener is attached so a rebuilt player never reports the previous
        // decoder.
        videoDecoderName = "";
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onVideoDecoderInitialized(EventTime time, String decoderName,
                    long initializedTimestampMs, long initializationDurationMs) {
                videoDecoderName = decoderName;
            }
        });
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackParametersChanged(PlaybackParameters parameters) {
                PlayerUiPreferences.speed(SelnofenPlayerActivity.this, parameters.speed);
                // applyingCloud is set while cloud values are being applied, so a speed change
                // from the cloud is not queued back to the cloud.
                if (!applyingCloud) queueCloudPreference("speed", parameters.speed);
                updateChrome();
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                enableAddonSubtitles();
                applyManualTracks(tracks);
                maybeAutoSelectSubtitles();
                collectChapters(tracks);
            }

            @Override
            public void onMetadata(Metadata metadata) {
                collectChapters(metadata);
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                resolveResume();
            }

            @Override
            public void onCues(CueGroup cueGroup) {
                embeddedCues = cueGroup.cues;
                // Embedded cues are drawn only when no addon subtitle is selected; otherwise that
                // subtitle owns the caption view.
                if (selectedSubtitle == null) renderCaptions();
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                // Resuming play before the end clears the sleep stop, so auto-advance works again
                // on the next ending.
                if (playWhenReady && player != null
                        && player.getPlaybackState() != Player.STATE_ENDED) {
                    sleepPreventAutoNext = false;
                }
                wantsPlay = playWhenReady;
                if (!playWhenReady) checkpoint(false);
            }

            @Override
            public void onRenderedFirstFrame() {
                rendered = true;
                playbackStarted = true;
                loading.setVisibility(View.GONE);
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) {
                    // Trailers just close at the end, with no checkpoint or auto-advance.
                    if (request.trailer()) { finish(); return; }
                    checkpoint(true);
                    wantsPlay = false;
                    video.showController();
                    // The sleep timer consumes itself here and blocks auto-advance for this ending
                    // only.
                    if (sleepAtEpisodeEnd) {
                        sleepAtEpisodeEnd = false;
                        sleepPreventAutoNext = true;
                        dialogPlayback.revoke();
                        player.pause();
                        Toast.makeText(SelnofenPlayerActivity.this,
                                "End of episode. Playback stopped.", Toast.LENGTH_LONG)
                                .show();
                    } else if (mayAutoAdvance()) {
                        PlayerSessionPolicy.Episode next = adjacentEpisode(1);
                        if (next != null) playEpisode(next);
                    }
                }
                else if (state == Player.STATE_BUFFERING) {
                    loading.setText("Selnofen · Buffering…");
                    loading.setVisibility(View.VISIBLE);
                }
                else if (state == Player.STATE_READY) {
                    // The resume seek can run from here or from onTimelineChanged, whichever comes
                    // first; resumeResolved keeps it to one seek.
                    resolveResume();
                    applyDeferredCloudMetadata();
                    if (player.isCurrentMediaItemLive()) {
                        video.setShowRewindButton(false);
                        video.setShowFastForwardButton(false);
                    }
                    // Keep the loading text until a first frame exists, so READY alone does not
                    // show a blank screen.
                    if (rendered) loading.setVisibility(View.GONE);
                    maybeAutoSelectSubtitles();
                }
            }

            @Override
            public void onPlayerError(PlaybackException exception) {
                fail(PlaybackPolicy.message(exception.errorCode));
            }
        });
        if (request.trailer() && !request.trailerAudio.isEmpty()) {
            // Both the video and the separate audio URL must be media URLs on the expected host
            // before they are merged into one source.
            if (!TrailerResolver.mediaUrl(request.source.url, "googlevideo.com")
                    || !TrailerResolver.mediaUrl(request.trailerAudio, "googlevideo.com")) {
                fail("Couldn't play this trailer.");
                return;
            }
            DefaultMediaSourceFactory sources = new DefaultMediaSourceFactory(http);
            player.setMediaSource(new MergingMediaSource(
                    sources.createMediaSource(MediaItem.fromUri(request.source.url)),
                    sources.createMediaSource(MediaItem.fromUri(request.trailerAudio))));
        } else {
            player.setMediaItem(MediaItem.fromUri(request.source.url));
        }
        // Seek before prepare so loading starts at the saved position; resolveResume may adjust it
        // once the duration is known.
        player.seekTo(position);
        player.prepare();
        player.setPlayWhenReady(wantsPlay);
        video.requestFocus();
        main.post(watchdog);
        main.post(captionTick);
        main.post(chromeTick);
        // The first progress checkpoint fires after 15 s, then every 15 s while a player exists.
        main.postDelayed(progressTick, 15_000L);
        // The stored volume is clamped to 0..100 and scaled, e.g. 150 gives 1.0 and 40 gives 0.4.
        player.setVolume(Math.max(0, Math.min(100,
                PlayerUiPreferences.integer(this, "volume", 100))) / 100f);
        subtitleDelayMs = PlayerSessionPolicy.offset(
                PlayerUiPreferences.integer(this, subtitleTimingKey(), 0));
        startFeatureLoading();
        // A rebuilt player has no side-loaded subtitle, so the chosen addon subtitle is attached
        // again.
        if (selectedSubtitle != null) selectAddonSubtitle(selectedSubtitle);
    }

    private void resolveResume() {
        // This runs at most once per player start and only in READY, when duration and liveness
        // are known.
        if (player == null || resumeResolved
                || player.getPlaybackState() != Player.STATE_READY) return;
        if (player.isCurrentMediaItemLive()) {
            // A live seek is a jump to the current broadcast edge, not a resume.
            resumeResolved = true;
            percentPending = false;
            position = 0L;
            player.seekToDefaultPosition();
            return;
        }
        // A percent resume with no absolute position needs the duration, so wait for a later READY
        // or timeline change.
        if (percentPending && position <= 0L && player.getDuration() <= 0L) return;
        long target = UpNextPolicy.start(position,
                percentPending ? request.resumePercent : 0D,
                player.getDuration(), false);
        resumeResolved = true;
        percentPending = false;
        if (target > 0L) player.seekTo(target);
    }

    /**
     * Release the player before showing the error so nothing keeps loading behind it.
     */
    private void fail(String message) {
        failed = true;
        release();
        loading.setVisibility(View.GONE);
        error.removeAllViews();
        error.setVisibility(View.VISIBLE);
        TextView text = TvUi.text(this, k, 29f, Ui.regular, -1);
        text.setText(message); error.addView(text);
        addButton("Retry stream", () -> {
            // Retry always plays, even if playback was paused before the failure.
            wantsPlay = true;
            startPlayer();
        }).requestFocus();
        addButton(request.trailer() ? "Back to details" : "Choose another stream",
                () -> finish());
        if (!request.trailer()) addButton("Open title in Stremio", this::stremio);
    }

    /**
     * Every async result must pass this check. A changed generation or request, a released player,
     * a finishing activity or another owner means the result is stale and dropped.
     */
    private boolean featureCurrent(int generation, Request expected) {
        return generation == featureGeneration && request == expected && player != null
                && !isFinishing() && !isDestroyed()
                && ownerCurrent(expected.owner);
    }

    private Thread featureWorker(String name, Runnable work) {
        Thread worker = new Thread(() -> {
            try { work.run(); }
            finally {
                Thread current = Thread.currentThread();
                // featureWorkers is a plain list touched only on the main thread, so the worker
                // removes itself there.
                main.post(() -> featureWorkers.remove(current));
            }
        }, name);
        featureWorkers.add(worker);
        worker.start();
        return worker;
    }

    private void startFeatureLoading() {
        Request expected = request;
        int generation = featureGeneration;
        // Per-title state is reset synchronously before any worker starts, so nothing from the
        // previous title stays visible. Fixtures and trailers stop after the reset.
        chapters = new ArrayList<>();
        publicSegments = new ArrayList<>();
        websiteEpisodeNavigation = false; websitePreviousId = ""; websiteNextId = "";
        manualSegments = new ArrayList<>(); manualDurationLoaded = -1L; cloudSegments = new ArrayList<>(); lastCloudMetadata = null; cloudMetadataAppliedDuration = -1L;
        skipPolicyLoaded = false; allowedSkipKinds.clear();
        if (fixtureMode() || expected.trailer()) return;
        if (SelnofenAccount.ready()) {
            cloud = new PlayerCloudState(this, expected.owner, expected.type,
                    expected.videoId, main, metadata -> {
                        if (featureCurrent(generation, expected)) applyCloudState(metadata);
                    });
            JSONObject cached = cloud.cached();
            // The cached state is applied at once, on this thread, before the refresh. Only the
            // refresh callback can arrive late, so only it checks featureCurrent.
            if (cached != null) applyCloudState(cached);
            cloud.refresh();
        }
        frameCache = new PlayerFrameCache(this, expected.owner, expected.videoId, main);
        lastPreviewBucket = -1L;
        if ("series".equals(request.type)
                && (episodes.isEmpty() || SystemClock.elapsedRealtime() - episodeMetadataLoadedAt > 15 * 60_000L)) {
            featureWorker("player-episodes", () -> {
                try {
                    List<PlayerSessionPolicy.Episode> loaded = PlayerEpisodes.load(expected.videoId);
                    main.post(() -> {
                        if (featureCurrent(generation, expected)) {
                            episodeMetadataLoadedAt = SystemClock.elapsedRealtime();
                            // When the website drives navigation, only the names are merged in so
                            // its previous and next links are kept.
                            if (websiteEpisodeNavigation) mergeEpisodeNames(loaded);
                            else episodes = loaded;
                            updateChrome();
                        }
                    });
                } catch (Exception ignored) { }
            });
        }
        PlayerChapterReader reader = chapterReader = new PlayerChapterReader(
                expected.source, () -> featureCurrent(generation, expected));
        Runnable chapterLoad = pendingChapterLoad = new Runnable() {
            @Override public void run() {
                if (!featureCurrent(generation, expected)) return;
                // Wait until the stream is ready before reading chapters.
                if (!rendered && player.getPlaybackState() != Player.STATE_READY) {
                    main.postDelayed(this, 500L); return;
                }
                featureWorker("player-chapters", () -> {
                    List<PlayerChapters.Chapter> native_ = PlayerChapters.read(reader);
                    List<PlayerSessionPolicy.Chapter> loaded = new ArrayList<>();
                    for (PlayerChapters.Chapter chapter : native_) {
                        loaded.add(new PlayerSessionPolicy.Chapter(
                                chapter.title, chapter.startMs));
                    }
                    main.post(() -> {
                        // An empty read keeps the current chapter list instead of replacing it.
                        if (featureCurrent(generation, expected) && !loaded.isEmpty()) {
                            chapters = loaded; updateChrome();
                        }
                    });
                });
            }
        }; main.post(chapterLoad);
        featureWorker("player-skip-metadata", () -> {
            try {
                List<PlayerSessionPolicy.Segment> loaded = PlayerSegmentStore.publicSegments(expected.videoId);
                main.post(() -> { if (featureCurrent(generation, expected)) publicSegments = loaded; });
            } catch (Exception ignored) { }
        });
    }

    private void collectChapters(Tracks tracks) {
        // Chapter metadata can sit on any track format, so every track of every group is scanned.
        for (Tracks.Group group : tracks.getGroups()) {
            for (int index = 0; index < group.length; index++) {
                Metadata metadata = group.getTrackFormat(index).metadata;
                if (metadata != null) collectChapters(metadata);
            }
        }
    }

}
