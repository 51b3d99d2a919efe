/*
 * Full-screen TV playback screen built on a Media3 ExoPlayer, with source and quality switching,
 * episode navigation, chapters, skip segments, frame grabs, cloud-synced preferences and embedded,
 * add-on or AI-translated subtitles. The static open methods put a Request into a shared slot and
 * start the activity; onCreate takes that Request and builds the view tree, and onStart checks
 * access and ownership before startPlayer builds a player for it. Handler runnables on the main
 * looper drive the watchdog, caption, chrome and progress ticks while a player exists, and
 * background threads load episodes, chapters, segments and subtitles. Every rebuild goes through
 * release, which bumps generation counters, so results from older threads are dropped when they
 * reach the main thread. Every dialog is shown through showBottom, which counts open panels and
 * can start the next episode once the last panel closes after playback ended.
 */
package tv.selnofen.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.MediaRouteButton;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioDeviceInfo;
import android.media.MediaRouter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Log;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.extractor.metadata.id3.ChapterFrame;
import androidx.media3.extractor.metadata.id3.TextInformationFrame;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TimeBar;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import tv.selnofen.player.audio.PlayerAudioOutput;

/**
 * Playback screen built on a Media3 player.
 */
public class SelnofenPlayerActivity extends Activity {

    /** One playback session; quality variants are picked from the supplied direct sources. */
    private static final class Request {
        /**
         * The stream being played. The constructor guarantees it is also in sources, so menus and
         * switchSource can always find it there.
         */
        final StremioStreams.Source source;
        /**
         * Resolution to source, iterated highest first because of the reversed comparator. For
         * example, sources labelled 720p, 2160p and 1080p come out as 2160, 1080, 720.
         */
        final TreeMap<Integer, StremioStreams.Source> qualitySources = new TreeMap<>(java.util.Collections.reverseOrder());
        /**
         * For episodes, title is "series · episode label" while seriesTitle keeps the bare series
         * name, so the next episode's title can be built from it again.
         */
        final String type, videoId, title, seriesTitle;
        /**
         * Account captured when the session was opened. ownerCurrent compares it with the account
         * signed in now, and any mismatch stops playback or discards async results.
         */
        final AccountState owner;
        final List<StremioStreams.Source> sources;
        /**
         * Clamped to at least 0 in the constructor. A positive value wins over resumePercent
         * because onCreate only sets percentPending when the start position is 0.
         */
        final long startMs;
        final double resumePercent;
        /**
         * Separate audio stream URL for trailers, which startPlayer merges with the video stream.
         * It stays empty for every other request.
         */
        String trailerAudio = "";

        /**
         * Builds the playable source list and the resolution map from the full source list
         * supplied by the caller.
         */
        Request(StremioStreams.Source source, String type, String videoId, String title, String name, long startMs, double resumePercent, List<StremioStreams.Source> sources, AccountState owner) {
            this.source = source; this.type = type; this.videoId = videoId; this.title = title; this.seriesTitle = name; this.owner = owner;
            List<StremioStreams.Source> direct = new ArrayList<>();
            // Keeps only sources this player can open itself, capped at 500 entries and in the
            // caller's order. Sources that need the Stremio app are dropped.
            for (StremioStreams.Source item : sources) if (!item.needsStremio && direct.size() < 500) direct.add(item);
            // Puts the chosen source first when the filter or the cap left it out, so the list
            // always contains the source being played.
            if (!direct.contains(source)) direct.add(0, source);
            // Unmodifiable so later Requests built by switchSource and startEpisode can share the
            // same list without copying it.
            this.sources = java.util.Collections.unmodifiableList(direct);
            for (StremioStreams.Source item : this.sources) {
                // Resolution is parsed from name, description and filename joined by spaces. Only
                // positive results count; sources with no recognisable resolution never appear in
                // the quality menu.
                int value = PlayerSessionPolicy.resolution(item.name + " " + item.description + " " + item.filename);
                // putIfAbsent keeps the first source per resolution in list order. With two 1080p
                // entries, only the earlier one is offered in the quality menu.
                if (value > 0) qualitySources.putIfAbsent(value, item);
            }
            this.startMs = Math.max(0, startMs); this.resumePercent = resumePercent;
        }

        boolean trailer() { return "trailer".equals(type); }
    }

    /**
     * Progress shared by one translation run. It is only read and written inside runnables posted
     * to the main thread, so the worker threads never touch it directly.
     */
    private static final class SubtitleProgress {
        /**
         * Set when the first partial cue list is shown; after that the 45-second readiness check
         * in showSubtitleProgress is skipped.
         */
        boolean started;
        /**
         * Set by the first completion or error. Every later partial, final or error result of the
         * same run is ignored once it is true.
         */
        boolean finished;
        /**
         * Merged preview-chunk cues. TimedSubtitles.prefer combines these with the translated list
         * before they are shown.
         */
        List<TimedSubtitles.Cue> preview = Collections.emptyList();
        List<TimedSubtitles.Cue> translated = Collections.emptyList();
    }

    /**
     * An embedded text track together with its rank in the user's language priority list. A lower
     * rank is better, and 0 is the first preferred language.
     */
    private static final class EmbeddedChoice {
        final androidx.media3.common.TrackSelectionOverride track;
        final int rank;
        EmbeddedChoice(androidx.media3.common.TrackSelectionOverride track, int rank) {
            this.track = track;
            this.rank = rank;
        }
    }

    /**
     * Hand-off slot between the static open methods and onCreate. onCreate empties it with
     * getAndSet(null), so a later onCreate with no fresh open call finds null and finishes.
     */
    private static final AtomicReference<Request> pending = new AtomicReference<>();
    /**
     * Token bookkeeping for source, quality and episode switches. Menus capture a token when they
     * open, begin with it on click, and complete it when the switch is done or abandoned.
     */
    private final PlayerSessionPolicy.Transitions transitions = new PlayerSessionPolicy.Transitions();
    /**
     * Records whether playback was running when a dialog paused it. revoke cancels any pending
     * resume, as the sleep timer and end-of-episode stop need.
     */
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
    /**
     * True while an asynchronous PixelCopy is in flight. It keeps previews and grabs from
     * overlapping.
     */
    private boolean frameCaptureBusy;
    /**
     * JPEG bytes waiting for the document picker result; onActivityResult reads them and clears
     * the field.
     */
    private byte[] pendingGrab;
    private LinearLayout error;
    /**
     * UI scale factor from TvUi.k. It multiplies every pixel size and text size built in code
     * here.
     */
    private float k;
    /**
     * Last known playback position in milliseconds. release stores the player's position here, and
     * startPlayer seeks to it when a new player is built.
     */
    private long position;
    /**
     * True while the subtitle position editor is open. A sample caption is then shown even when no
     * cue is active.
     */
    private boolean positionEditing;
    /**
     * True while a percentage resume still waits for a known duration before it can become a seek
     * target.
     */
    private boolean percentPending;
    /**
     * Set by the first rendered frame of the current player. The watchdog, frame capture and grab
     * button depend on it.
     */
    private boolean rendered;
    private boolean failed;
    /**
     * playbackStarted and resumeResolved must both be true before checkpoint records progress, so
     * the start position before the resume seek is never saved.
     */
    private boolean playbackStarted;
    private boolean resumeResolved;
    /**
     * Desired play/pause state, carried across player rebuilds and saved in instance state.
     */
    private boolean wantsPlay = true;
    /**
     * Incremented by every release. Async work captures the current value, and featureCurrent
     * rejects results from an older player.
     */
    private int featureGeneration;
    /**
     * Worker threads started by featureWorker; release interrupts all of them. The list is only
     * changed on the main thread.
     */
    private final List<Thread> featureWorkers = new ArrayList<>();
    private PlayerCloudState cloud;
    /**
     * True while cloud state is being applied, so that changes it causes are not queued back to
     * the cloud as local edits.
     */
    private boolean applyingCloud;
    private JSONObject lastCloudMetadata;
    private PlayerChapterReader chapterReader;
    /**
     * The self-reposting chapter-load runnable; release removes it from the handler.
     */
    private Runnable pendingChapterLoad;
    /**
     * Until cloud skip preferences arrive, activeSegment returns null, so no skip prompt or
     * auto-skip happens.
     */
    private boolean skipPolicyLoaded;
    private List<PlayerSessionPolicy.Episode> episodes = new ArrayList<>();
    /**
     * Previous and next episode ids supplied by the cloud state; adjacentEpisode uses them instead
     * of computing neighbours.
     */
    private String websiteNextId = "", websitePreviousId = "";
    /**
     * True when the episode list came from cloud navigation data. Episode names loaded later are
     * then merged in rather than replacing the list.
     */
    private boolean websiteEpisodeNavigation;
    private boolean episodeLoading;
    /**
     * Incremented for every new episode-source load. A finished load whose generation no longer
     * matches is discarded.
     */
    private int episodeRequestGeneration;
    /**
     * Elapsed-realtime time of the last episode metadata load; startFeatureLoading reloads the
     * list after 15 minutes.
     */
    private long episodeMetadataLoadedAt;
    /**
     * The current episode-source loader, interrupted when a newer load starts.
     */
    private Thread episodeWorker;
    private List<PlayerSessionPolicy.Chapter> chapters = new ArrayList<>();
    /**
     * Private segments of this account for this video, reloaded whenever the player duration
     * changes.
     */
    private List<PlayerSessionPolicy.Segment> manualSegments = new ArrayList<>();
    /**
     * Merged segments from every source, rebuilt by rebuildSegments and drawn on the timeline.
     */
    private List<PlayerSessionPolicy.Segment> segments = new ArrayList<>();
    /**
     * Keys of segments the user skipped or dismissed in this episode. startEpisode clears them.
     */
    private final Set<String> dismissedSegments = new HashSet<>();
    /**
     * The segment being edited. While set, it is drawn on the timeline and suppresses auto-skip
     * and the prompt.
     */
    private PlayerSessionPolicy.Segment editingSegment;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Time of the first Back press in the Selnofen chrome; a second press within 2.5 seconds
     * exits.
     */
    private long backExitArmedAt;
    /**
     * Sleep deadline in elapsedRealtime milliseconds; 0 means no timer. onStop cancels it.
     */
    private long sleepDeadline;
    private int sleepMinutes;
    /**
     * Whether the Selnofen layout with its extra chrome controls is in use. It is false for every
     * trailer.
     */
    private boolean selnofenChrome;
    private AlertDialog subtitleSettingsDialog, subtitleSyncDialog;
    /**
     * Number of dialogs shown through showBottom that are still attached. Auto-advance and the
     * prompt wait while it is above zero.
     */
    private int openPanels;
    private boolean sleepAtEpisodeEnd;
    /**
     * Blocks automatic next-episode starts after a sleep stop, until the user resumes playback.
     */
    private boolean sleepPreventAutoNext;
    private boolean upNextDismissed;
    /**
     * Elapsed time before which a failed episode-source preload is not retried.
     */
    private long nextLoadRetryAfter;
    /**
     * Id of the chosen audio output device, reapplied to each new player; 0 means the system
     * default.
     */
    private int preferredAudioDeviceId;
    private SubtitlePreferences subtitlePreferences;
    /**
     * When non-null, captions come from externalCues through captionTick instead of from the
     * player's embedded cues.
     */
    private AddonSubtitles.Option selectedSubtitle;
    /**
     * True when the user chose "Subtitles off", so text tracks are disabled on rebuild.
     */
    private boolean subtitlesOff;
    /**
     * True while the subtitle sync panel is open; the controller listener keeps the controls
     * hidden.
     */
    private boolean syncEditing;
    /**
     * Manual choice flags survive player rebuilds. The applied flags are reset per player so
     * applyManualTracks re-applies each choice once.
     */
    private boolean manualAudioChoice;
    private boolean manualSubtitleChoice;
    private boolean audioTrackApplied;
    private boolean textTrackApplied;
    /**
     * True once automatic subtitle selection ran or the user chose subtitles, so auto-selection
     * never overrides a later manual pick.
     */
    private boolean autoSubtitleAttempted;
    private Thread autoSubtitleDiscovery;
    private int autoSubtitleGeneration;
    private Thread subtitleDiscovery;
    private Thread subtitleWorker;
    /**
     * Volatile because the renderer reads it through the supplier given to PlayerRenderers, off
     * the main thread.
     */
    private volatile long subtitleDelayMs;
    /**
     * Incremented by stopSubtitleWorker; subtitle workers stop or drop results when their captured
     * value no longer matches.
     */
    private volatile int subtitleGeneration;
    /**
     * Incremented whenever a subtitle discovery dialog is cancelled or superseded, so a late
     * result does not open a menu.
     */
    private volatile int subtitleMenuGeneration;
    private String selectedAudioLabel = "";
    private String selectedSubtitleLabel = "";
    private String selectedSubtitleLanguage = "";
    private String selectedAudioLanguage = "";
    /**
     * Name of the video decoder reported by the analytics listener, shown in playback information.
     */
    private String videoDecoderName = "";
    /**
     * Latest cues from the player's own text renderer, shown only when no add-on subtitle is
     * selected.
     */
    private List<Cue> embeddedCues = Collections.emptyList();
    /**
     * Caption text currently shown from externalCues; captionTick re-renders only when it changes.
     */
    private String addonCaption = "";
    /**
     * Resume token of the open subtitle settings dialog, handed to the position editor that
     * replaces it.
     */
    private long settingsResumeToken = -1L;
    /**
     * Parsed cues of the selected add-on or translated subtitle.
     */
    private List<TimedSubtitles.Cue> externalCues = Collections.emptyList();
    /**
     * Every 150 ms it looks up the external caption at the playback position shifted by
     * subtitleDelayMs and re-renders when the text changed. It stops reposting once player is
     * null.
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
    /**
     * Decides when playback progress is worth recording and remembers the last recorded point.
     */
    private final UpNextPolicy.Checkpoints checkpoints = new UpNextPolicy.Checkpoints();
    /**
     * Episode that should start as soon as its sources arrive; an empty string means none.
     */
    private String pendingEpisodeId = "";
    /**
     * Runs every second: enforces the sleep deadline, runs featureTick and refreshes the chrome.
     * It stops reposting once player is null.
     */
    private final Runnable chromeTick = new Runnable() {
        @Override public void run() {
            if (player == null) return;
            if (PlayerChromePolicy.sleepExpired(sleepDeadline, SystemClock.elapsedRealtime())) {
                // Timer expiry clears the deadline, cancels any pending episode start and blocks
                // auto-advance, then revokes dialog resumes so no closing dialog restarts
                // playback.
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
            // Counts time while play is wanted but no frame has rendered or the player is
            // buffering; when playback is paused or running, the counter resets.
            if (wantsPlay && (!rendered || player.getPlaybackState() == Player.STATE_BUFFERING)) {
                if (waitingSince == 0) waitingSince = SystemClock.elapsedRealtime();
                // After 45 continuous seconds of waiting, the stream fails. For example, a stall
                // that began at 100,000 ms fails at the tick after 145,000 ms.
                if (SystemClock.elapsedRealtime() - waitingSince > 45000) {
                    fail("The stream took too long to start or stopped responding. Retry or choose another source.");
                    return;
                }
            } else {
                waitingSince = 0;
            }
            main.postDelayed(this, 1000);
        }
    };
    /**
     * Public segments loaded for this video, from the segment store or the cloud state.
     */
    private List<PlayerSessionPolicy.Segment> publicSegments = new ArrayList<>();
    /**
     * nextLoadFailedId throttles preloads; loadedNextId and loadedNextSources cache the sources of
     * the next episode; loadingEpisodeId marks the load in flight.
     */
    private String nextLoadFailedId = "", loadedNextId = "", loadingEpisodeId = "";
    /**
     * Transition token of the episode load waiting to finish, or -1 when there is none.
     */
    private long pendingEpisodeAction = -1;
    private List<StremioStreams.Source> loadedNextSources = new ArrayList<>();
    /**
     * Ten-second bucket of the last preview capture, so each bucket is captured at most once.
     */
    private long lastPreviewBucket = -1;
    /**
     * uid of the account that asked to save a frame, checked again when the picker returns.
     */
    private String pendingGrabOwner = "";
    /**
     * Duration for which cloud metadata was last applied; the same metadata is applied again only
     * when the duration changes.
     */
    private long cloudMetadataAppliedDuration = -1;
    /**
     * Segment kind to whether skipping it is allowed, filled from cloud skip preferences.
     */
    private final Map<String, Boolean> allowedSkipKinds = new HashMap<>();
    private List<PlayerSessionPolicy.Segment> cloudSegments = new ArrayList<>();
    /**
     * Duration used for the last manual segment load, -1 before the first load.
     */
    private long manualDurationLoaded = -1;
    /**
     * Records a periodic progress checkpoint every 15 seconds while a player exists.
     */
    private final Runnable progressTick = new Runnable() { @Override public void run() { if (player == null) return; checkpoint(false, true); main.postDelayed(this, 15000); } };

    /**
     * Opens from the beginning, with no resume percentage and the chosen source as the only
     * source.
     */
    static void open(Context context, StremioStreams.Source source, String type, String videoId, String title) {
        open(context, source, type, videoId, title, 0L, 0.0);
    }

    static void open(Context context, StremioStreams.Source source, String type, String videoId, String title,
            long startMs, double resumePercent) {
        open(context, source, type, videoId, title, startMs, resumePercent, Collections.singletonList(source));
    }

    /**
     * Captures the signed-in account with the request, then starts the activity, which takes the
     * request from the pending slot.
     */
    static void open(Context context, StremioStreams.Source source, String type, String videoId, String title,
            long startMs, double resumePercent, List<StremioStreams.Source> sources) {
        pending.set(new Request(source, type, videoId, title, title, startMs, resumePercent, sources,
                SelnofenAccount.current()));
        Intent i = new Intent(context, SelnofenPlayerActivity.class);
        // A start from a non-Activity context needs a new task.
        if (!(context instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Plays a resolved trailer: the video URL becomes a source named Trailer, and its separate
     * audio URL is stored on the request.
     */
    static void openTrailer(Context context, TrailerResolver.Result result, String videoId, String title) {
        try {
            JSONObject stream = new JSONObject().put("url", result.video).put("name", "Trailer");
            StremioStreams.Source source = new StremioStreams.Source("Trailer", stream);
            // This header becomes the HTTP user agent in startPlayer, which uses it only for
            // trailers.
            source.headers.put("User-Agent", result.userAgent);
            Request r = new Request(source, "trailer", videoId, title, title, 0L, 0.0,
                    Collections.singletonList(source), SelnofenAccount.current());
            r.trailerAudio = result.audio;
            pending.set(r);
            Intent i = new Intent(context, SelnofenPlayerActivity.class);
            if (!(context instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (JSONException e) {
            // A JSON failure here means the trailer result could not form a stream, so it surfaces
            // as an unchecked argument error.
            throw new IllegalArgumentException("Invalid trailer");
        }
    }

    /**
     * Subclass hook for fixture sources; onCreate accepts exactly two that match fixtureSource.
     */
    protected List<StremioStreams.Source> ownedPlayerFixtureSources() {
        return Collections.emptyList();
    }

    // Fixture playback is only allowed on a debuggable emulator build with no signed-in account.
    private boolean fixtureMode() {
        // Every condition must hold: a subclass enabling the fixture, no signed-in account, a
        // debuggable app, emulator hardware or an sdk_ model, and this exact fixture class name.
        String hw = Build.HARDWARE, model = Build.MODEL;
        return ownedPlayerFixture() && !SelnofenAccount.current().signedIn()
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && (hw.equals("ranchu") || hw.equals("goldfish") || model.startsWith("sdk_"))
                && getClass().getName().equals("tv.selnofen.launcher.PlayerParityFixtureActivity");
    }

    /**
     * In fixture mode only a request captured with the empty account counts as current. Otherwise
     * the current account must own the captured auth key and uid.
     */
    private boolean ownerCurrent(AccountState captured) {
        return fixtureMode() ? captured == AccountState.EMPTY : SelnofenAccount.current().owns(captured.authKey, captured.uid);
    }

    /**
     * Accepts only the two fixed fixture URLs, and only when the source carries no headers.
     */
    private boolean fixtureSource(StremioStreams.Source source) {
        return source.headers.isEmpty() && (source.url.equals("https://fixture.invalid/selnofen-owned-a.mkv")
                || source.url.equals("https://fixture.invalid/selnofen-owned-b.mkv"));
    }

    private void checkpoint(boolean ended) { checkpoint(ended, false); }

    /**
     * Skipped for fixtures, trailers, live streams and before the resume seek and first frame. A
     * write is remembered only when WatchProgress.record returns true, so a failed write is tried
     * again later.
     */
    private void checkpoint(boolean ended, boolean periodic) {
        if (fixtureMode() || request == null || request.trailer()
                || player == null || player.isCurrentMediaItemLive() || !resumeResolved || !playbackStarted
        ) return;
        long now = player.getCurrentPosition();
        long duration = player.getDuration();
        // checkpoints.shouldRecord decides from position, duration, end and periodic flags and the
        // playing state whether this moment is worth saving.
        if (checkpoints.shouldRecord(now, duration, ended, periodic, player.isPlaying())
                && WatchProgress.record(this, request.owner, request.type, request.videoId,
                request.seriesTitle, now, duration, ended)) {
            checkpoints.recorded(now, duration, ended);
        }
    }

    /**
     * Builds the whole view tree once. The player itself is built later, in onStart.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Ui.init(this);
        k = TvUi.k(this);
        subtitlePreferences = SubtitlePreferences.load(this);
        // Takes the pending request and empties the slot, so the same request is never consumed
        // twice.
        request = pending.getAndSet(null);
        if (fixtureMode()) {
            List<StremioStreams.Source> fixtureSources = ownedPlayerFixtureSources();
            // Fixture mode needs exactly two sources that both pass fixtureSource; anything else
            // closes the screen.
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
        // Loads the subtitle delay saved for this exact source before any caption can be rendered.
        subtitleDelayMs = PlayerSessionPolicy.offset(PlayerUiPreferences.integer(this, subtitleTimingKey(), 0));
        // Resume by percentage only applies when no explicit start time was given. For example,
        // startMs 0 with 0.4 waits for the duration and then seeks to 40%.
        percentPending = position == 0 && request.resumePercent > 0;
        // Saved instance state overrides the request's start position, and a missing "playing"
        // flag means paused.
        if (saved != null) {
            position = saved.getLong("position");
            wantsPlay = saved.getBoolean("playing", false);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Immersive sticky mode hides the system bars for full-screen playback.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
        // Trailers always use the classic layout, whatever the preference says.
        selnofenChrome = !request.trailer() && PlayerUiPreferences.selnofen(this);
        video = (PlayerView) getLayoutInflater().inflate(selnofenChrome ? R.layout.selnofen_player_parity_view
                : R.layout.selnofen_player_view, root, false);
        applyAspect();
        video.setUseController(!request.trailer()); video.setControllerAutoShow(!request.trailer());
        video.setControllerShowTimeoutMs(selnofenChrome ? 4000 : 5000);
        // Sets the timeline's D-pad step to the configured seek step, converted from seconds to
        // milliseconds.
        if (selnofenChrome) ((DefaultTimeBar) video.findViewById(androidx.media3.ui.R.id.exo_progress)).setKeyTimeIncrement(
                PlayerSessionPolicy.seekStep(PlayerUiPreferences.integer(this, "seek_step", 10)) * 1000L);
        // The player's own subtitle view is hidden; captions are drawn by the StyledSubtitleView
        // overlay added below.
        if (video.getSubtitleView() != null) video.getSubtitleView().setVisibility(View.GONE);
        video.setShowSubtitleButton(true); video.setShowNextButton(false); video.setShowPreviousButton(false);
        video.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        root.addView(video, new FrameLayout.LayoutParams(-1, -1));
        View subs = video.findViewById(R.id.selnofen_subtitles);
        if (subs != null) subs.setOnClickListener(item -> subtitleOptions());
        View audio = video.findViewById(androidx.media3.ui.R.id.exo_audio_track);
        if (audio != null) audio.setOnClickListener(item -> audioOptions());
        video.findViewById(R.id.selnofen_subtitle_sync).setOnClickListener(item -> subtitleExtras());
        video.findViewById(R.id.selnofen_subtitle_settings).setOnClickListener(item -> subtitleSettings());
        ((TextView) video.findViewById(R.id.selnofen_player_title)).setText(request.title);
        TextView actionLabel = video.findViewById(R.id.selnofen_player_action_label);
        // When any of these controls gains focus, its content description is shown in the action
        // label.
        for (int id : new int[] {androidx.media3.ui.R.id.exo_rew, androidx.media3.ui.R.id.exo_play_pause,
                androidx.media3.ui.R.id.exo_ffwd, androidx.media3.ui.R.id.exo_audio_track, R.id.selnofen_subtitles,
                R.id.selnofen_subtitle_sync, R.id.selnofen_subtitle_settings, androidx.media3.ui.R.id.exo_settings}) {
            video.findViewById(id).setOnFocusChangeListener((view, focused) -> {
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
            // While the sync panel is open, any attempt to show the controller hides it again so
            // the video stays clear.
            if (syncEditing && visibility == View.VISIBLE) { video.hideController(); return; }
            enableAddonSubtitles();
            // Posted so caption padding is computed after the controller layout changes size.
            if (captions != null) main.post(this::applyCaptionAppearance);
        });

        loading = TvUi.text(this, k, 27, Ui.medium, Color.WHITE); loading.setText("Selnofen · Loading stream…"); loading.setPadding(35, 25, 35, 25);
        loading.setBackgroundColor(0xB0000000);
        root.addView(loading, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT));
        subtitleStatus = TvUi.text(this, k, 23, Ui.medium, Color.WHITE);
        subtitleStatus.setBackgroundColor(0xB0000000); subtitleStatus.setPadding(20, 15, 20, 15);
        subtitleStatus.setVisibility(View.GONE);
        root.addView(subtitleStatus, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT));
        // The full-screen caption overlay, padded 100 scaled pixels on each side.
        captions = new StyledSubtitleView(this);
        captions.setVisibility(View.GONE);
        captions.setPadding(Math.round(100 * k), 0, Math.round(100 * k), 0);
        SubtitleAppearance.apply(captions, subtitlePreferences, k);
        root.addView(captions, new FrameLayout.LayoutParams(-1, -1));
        scrubPreview = new ImageView(this); scrubPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        scrubPreview.setBackgroundColor(0xF00B0D12); scrubPreview.setVisibility(View.GONE);
        // Scrub preview box 320×200 scaled pixels, centred horizontally 310 scaled pixels above
        // the bottom edge.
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
        // Button for the up-next or skip-segment prompt; featureTick sets its text and visibility.
        playbackPrompt = TvUi.button(this, k, "", item -> activatePrompt());
        playbackPrompt.setVisibility(View.GONE);
        FrameLayout.LayoutParams promptParams = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT);
        promptParams.setMargins(0, 0, Math.round(80 * k), Math.round(160 * k));
        root.addView(playbackPrompt, promptParams);
        // Error panel, filled by fail with a message and action buttons.
        error = new LinearLayout(this); error.setOrientation(LinearLayout.VERTICAL); error.setPadding(60,40,60,40); error.setBackgroundColor(0xF00B0D12); error.setVisibility(View.GONE);
        root.addView(error, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        // Focus starts on the player view so D-pad keys reach it at once.
        setContentView(root); video.setContentDescription(request.trailer() ? "Trailer. OK pauses or resumes; Back exits." : "Selnofen video player. OK shows controls; Menu opens player options."); video.requestFocus();
    }

    @Override
    protected void onStart() {
        // Closes unless the app is ready (or in fixture mode) and the signed-in account still owns
        // the request. After a failure, the error panel stays instead of retrying.
        super.onStart();
        if (request == null || !(fixtureMode() || AppAccess.ready(this))
                || !ownerCurrent(request.owner)) {
            finish();
            return;
        }
        if (!failed) startPlayer();
    }

    private void startPlayer() {
        // Releases any previous player first; release also saves position and wantsPlay for the
        // seek and play state below.
        release();
        // Gives the transition tracker the new request, so tokens captured for the old one no
        // longer validate.
        transitions.reset(request);
        failed = false;
        rendered = false;
        waitingSince = 0;
        playbackStarted = false;
        resumeResolved = false;
        // A manual subtitle choice or an add-on subtitle from before the rebuild counts as already
        // handled, so auto-selection stays off.
        autoSubtitleAttempted = manualSubtitleChoice || selectedSubtitle != null;
        audioTrackApplied = false;
        textTrackApplied = false;
        error.setVisibility(View.GONE);
        loading.setText("Selnofen · Loading stream…");
        loading.setVisibility(View.VISIBLE);
        // Sources that StreamPolicy.web rejects fail before any player is built.
        if (!StreamPolicy.web(request.source.url, true)) {
            fail("This source requires an unsupported connection. Choose another stream or open this title in Stremio.");
            return;
        }
        Log.setLogLevel(Log.LOG_LEVEL_OFF);
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(request.trailer()
                        ? request.source.headers.get("User-Agent")
                        : "SelnofenTV-Launcher/1.4.0")
                .setConnectTimeoutMs(10_000)
                .setReadTimeoutMs(15_000)
                .setDefaultRequestProperties(request.source.headers);
        // Seek step in seconds from preferences, converted to milliseconds; for example, 15
        // becomes 15,000 ms.
        long seekStep = PlayerSessionPolicy.seekStep(
                PlayerUiPreferences.integer(this, "seek_step", 10)) * 1_000;
        DefaultRenderersFactory renderer = new PlayerRenderers(this,
                () -> subtitleDelayMs * 1_000L)
                .setEnableDecoderFallback(true);
        if (PlayerUiPreferences.enabled(this, "software_decoder", false)) {
            // With the software preference on, video MIME types get only software decoders when
            // any exist. Audio, and video without a software decoder, keep the default list.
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
                .setSeekBackIncrementMs(seekStep)
                .setSeekForwardIncrementMs(seekStep)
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
        // The second argument lets the player handle audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), true);
        // Restores the chosen output by id, matched against devices available now. If that device
        // is gone, the default routing stays.
        if (preferredAudioDeviceId != 0) {
            for (AudioDeviceInfo device : PlayerAudioOutput.devices(this)) {
                if (device.getId() == preferredAudioDeviceId) {
                    player.setPreferredAudioDevice(device);
                    break;
                }
            }
        }
        // PlayerChromePolicy.audioLanguage combines the default preference, the remembered
        // language, the manual flag and premium availability; an empty result leaves the player's
        // own preference.
        String selnofenAudioLanguage = PlayerChromePolicy.audioLanguage(
                Prefs.defaultAudioLanguage(), selectedAudioLanguage,
                manualAudioChoice, Prefs.defaultAudioLanguageAvailable());
        if (!selnofenAudioLanguage.isEmpty()) {
            player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon()
                    .setPreferredAudioLanguage(selnofenAudioLanguage)
                    .build());
        }
        // Restores a manual subtitle choice: the preferred text language (none when empty), with
        // text disabled when the user turned subtitles off.
        if (manualSubtitleChoice) {
            player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon()
                    .setPreferredTextLanguage(selectedSubtitleLanguage.isEmpty()
                            ? null : selectedSubtitleLanguage)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, subtitlesOff)
                    .build());
        }
        // Pauses when audio output becomes noisy, for example when headphones are unplugged.
        player.setHandleAudioBecomingNoisy(true);
        video.setPlayer(player);
        player.setPlaybackSpeed(PlayerUiPreferences.speed(this));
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
                // Persists every speed change. It is only queued to the cloud when the change did
                // not itself come from the cloud.
                PlayerUiPreferences.speed(SelnofenPlayerActivity.this, parameters.speed);
                if (!applyingCloud) queueCloudPreference("speed", parameters.speed);
                updateChrome();
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                // Order matters: manual tracks are re-applied first, then auto-selection checks
                // its flags, then chapters are read from track metadata.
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
                // A timeline change may bring the duration that a percentage resume waits for.
                resolveResume();
            }

            @Override
            public void onCues(CueGroup cueGroup) {
                // Embedded cues are stored always but only shown when no add-on subtitle is
                // selected.
                embeddedCues = cueGroup.cues;
                if (selectedSubtitle == null) renderCaptions();
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                // Resuming play clears the sleep stop, except when playback has ended.
                if (playWhenReady && player != null
                        && player.getPlaybackState() != Player.STATE_ENDED) {
                    sleepPreventAutoNext = false;
                }
                wantsPlay = playWhenReady;
                // Every pause records a checkpoint.
                if (!playWhenReady) checkpoint(false);
            }

            @Override
            public void onRenderedFirstFrame() {
                // The first frame clears the loading label and allows checkpoints and frame grabs.
                rendered = true;
                playbackStarted = true;
                loading.setVisibility(View.GONE);
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) {
                    // A trailer closes at its end; no checkpoint or next episode applies.
                    if (request.trailer()) { finish(); return; }
                    checkpoint(true);
                    wantsPlay = false;
                    video.showController();
                    // A pending end-of-episode sleep stops here, revokes dialog resumes and blocks
                    // auto-advance.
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
                    // Ready is when the duration is known: the resume seek, deferred cloud
                    // metadata and subtitle auto-selection all run here.
                    resolveResume();
                    applyDeferredCloudMetadata();
                    // Live streams hide rewind and fast-forward buttons.
                    if (player.isCurrentMediaItemLive()) {
                        video.setShowRewindButton(false);
                        video.setShowFastForwardButton(false);
                    }
                    // The loading label stays until a frame has rendered, even when the player is
                    // ready.
                    if (rendered) loading.setVisibility(View.GONE);
                    maybeAutoSelectSubtitles();
                }
            }

            @Override
            public void onPlayerError(PlaybackException exception) {
                // Maps the player's error code to a user message and shows the error panel.
                fail(PlaybackPolicy.message(exception.errorCode));
            }
        });
        if (request.trailer() && !request.trailerAudio.isEmpty()) {
            // Both trailer URLs must pass TrailerResolver.mediaUrl's host check before anything is
            // loaded.
            if (!TrailerResolver.mediaUrl(request.source.url, "googlevideo.com")
                    || !TrailerResolver.mediaUrl(request.trailerAudio, "googlevideo.com")) {
                fail("Couldn't play this trailer.");
                return;
            }
            // Video and audio are loaded as separate sources with the same HTTP factory and merged
            // into one.
            DefaultMediaSourceFactory sources = new DefaultMediaSourceFactory(http);
            player.setMediaSource(new MergingMediaSource(
                    sources.createMediaSource(MediaItem.fromUri(request.source.url)),
                    sources.createMediaSource(MediaItem.fromUri(request.trailerAudio))));
        } else {
            player.setMediaItem(MediaItem.fromUri(request.source.url));
        }
        // The seek is issued before prepare, so loading starts at the saved position.
        player.seekTo(position);
        player.prepare();
        player.setPlayWhenReady(wantsPlay);
        video.requestFocus();
        // Each tick is posted once here and reposts itself while a player exists; release removes
        // all four.
        main.post(watchdog);
        main.post(captionTick);
        main.post(chromeTick);
        main.postDelayed(progressTick, 15_000L);
        // Saved volume is clamped to 0–100 and scaled; for example, 75 becomes 0.75.
        player.setVolume(Math.max(0, Math.min(100,
                PlayerUiPreferences.integer(this, "volume", 100))) / 100f);
        // Reloaded because the timing key depends on the current source, which may have changed
        // since onCreate.
        subtitleDelayMs = PlayerSessionPolicy.offset(
                PlayerUiPreferences.integer(this, subtitleTimingKey(), 0));
        startFeatureLoading();
        // Reloads the chosen add-on or AI subtitle for the new player.
        if (selectedSubtitle != null) selectAddonSubtitle(selectedSubtitle);
    }

    private void resolveResume() {
        // Runs at most once per player, and only in the ready state.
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
        // A percentage resume with no explicit position waits until the duration is known; a later
        // ready or timeline event retries.
        if (percentPending && position <= 0L && player.getDuration() <= 0L) return;
        // UpNextPolicy.start turns the position or percentage and the duration into a seek target.
        // A result of 0 or less means no seek.
        long target = UpNextPolicy.start(position,
                percentPending ? request.resumePercent : 0D,
                player.getDuration(), false);
        resumeResolved = true;
        percentPending = false;
        if (target > 0L) player.seekTo(target);
    }

    private void fail(String message) {
        // failed keeps onStart from rebuilding the player automatically.
        failed = true;
        release();
        loading.setVisibility(View.GONE);
        error.removeAllViews();
        error.setVisibility(View.VISIBLE);
        TextView text = TvUi.text(this, k, 29f, Ui.regular, -1);
        text.setText(message); error.addView(text);
        // Retry forces play on and rebuilds the player from the saved position.
        addButton("Retry stream", () -> {
            wantsPlay = true;
            startPlayer();
        }).requestFocus();
        // Trailers offer a way back to details; other streams offer another source or the Stremio
        // app.
        addButton(request.trailer() ? "Back to details" : "Choose another stream",
                () -> finish());
        if (!request.trailer()) addButton("Open title in Stremio", this::stremio);
    }

    private boolean featureCurrent(int generation, Request expected) {
        // A result is current only for the same player generation and request, while the activity
        // lives and the account still owns the request.
        return generation == featureGeneration && request == expected && player != null
                && !isFinishing() && !isDestroyed()
                && ownerCurrent(expected.owner);
    }

    private Thread featureWorker(String name, Runnable work) {
        // The finally block removes the worker from the list on the main thread, since only that
        // thread touches the list.
        Thread worker = new Thread(() -> {
            try { work.run(); }
            finally {
                Thread current = Thread.currentThread();
                main.post(() -> featureWorkers.remove(current));
            }
        }, name);
        featureWorkers.add(worker);
        worker.start();
        return worker;
    }

    /**
     * Resets every per-player feature list, then starts cloud sync and background loads, all tied
     * to this generation and request.
     */
    private void startFeatureLoading() {
        Request expected = request;
        int generation = featureGeneration;
        chapters = new ArrayList<>();
        publicSegments = new ArrayList<>();
        websiteEpisodeNavigation = false; websitePreviousId = ""; websiteNextId = "";
        manualSegments = new ArrayList<>(); manualDurationLoaded = -1L; cloudSegments = new ArrayList<>(); lastCloudMetadata = null; cloudMetadataAppliedDuration = -1L;
        skipPolicyLoaded = false; allowedSkipKinds.clear();
        // Fixtures and trailers get no cloud, chapter, segment or episode features.
        if (fixtureMode() || expected.trailer()) return;
        if (SelnofenAccount.ready()) {
            // Cloud updates are applied only while this player generation is current.
            cloud = new PlayerCloudState(this, expected.owner, expected.type,
                    expected.videoId, main, metadata -> {
                        if (featureCurrent(generation, expected)) applyCloudState(metadata);
                    });
            // Cached cloud state is applied at once, then a refresh is requested.
            JSONObject cached = cloud.cached();
            if (cached != null) applyCloudState(cached);
            cloud.refresh();
        }
        frameCache = new PlayerFrameCache(this, expected.owner, expected.videoId, main);
        lastPreviewBucket = -1L;
        // Series episode metadata loads when the list is empty or more than 15 minutes old.
        if ("series".equals(request.type)
                && (episodes.isEmpty() || SystemClock.elapsedRealtime() - episodeMetadataLoadedAt > 15 * 60_000L)) {
            featureWorker("player-episodes", () -> {
                try {
                    List<PlayerSessionPolicy.Episode> loaded = PlayerEpisodes.load(expected.videoId);
                    main.post(() -> {
                        if (featureCurrent(generation, expected)) {
                            episodeMetadataLoadedAt = SystemClock.elapsedRealtime();
                            // If cloud navigation already supplied the list, only names are
                            // merged; otherwise the loaded list replaces it.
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
                        // An empty result leaves any chapters already gathered from stream
                        // metadata.
                        if (featureCurrent(generation, expected) && !loaded.isEmpty()) {
                            chapters = loaded; updateChrome();
                        }
                    });
                });
            }
        }; main.post(chapterLoad);
        featureWorker("player-skip-metadata", () -> {
            try {
                // Failures to load public segments are ignored; the list stays empty.
                List<PlayerSessionPolicy.Segment> loaded = PlayerSegmentStore.publicSegments(expected.videoId);
                main.post(() -> { if (featureCurrent(generation, expected)) publicSegments = loaded; });
            } catch (Exception ignored) { }
        });
    }

    private void collectChapters(Tracks tracks) {
        // Scans the metadata of every track format in every group for chapter frames.
        for (Tracks.Group group : tracks.getGroups()) {
            for (int index = 0; index < group.length; index++) {
                Metadata metadata = group.getTrackFormat(index).metadata;
                if (metadata != null) collectChapters(metadata);
            }
        }
    }

    private void collectChapters(Metadata metadata) {
        // Merges existing chapters with ID3 chapter frames keyed by start time, so a frame with
        // the same start replaces the older chapter and the result is sorted by start.
        TreeMap<Long, PlayerSessionPolicy.Chapter> byStart = new TreeMap<>();
        for (PlayerSessionPolicy.Chapter chapter : chapters) {
            byStart.put(chapter.start, chapter);
        }
        for (int index = 0; index < metadata.length(); index++) {
            if (metadata.get(index) instanceof ChapterFrame) {
                ChapterFrame frame = (ChapterFrame) metadata.get(index);
                String title = "";
                for (int sub = 0; sub < frame.getSubFrameCount(); sub++) {
                    if (frame.getSubFrame(sub) instanceof TextInformationFrame) {
                        TextInformationFrame subFrame = (TextInformationFrame) frame.getSubFrame(sub);
                        // TIT2 is the ID3 title frame.
                        if ("TIT2".equals(subFrame.id) && !subFrame.values.isEmpty()) {
                            title = subFrame.values.get(0);
                        }
                    }
                }
                // Frames with a negative start are skipped.
                if (frame.startTimeMs >= 0) {
                    byStart.put((long) frame.startTimeMs, new PlayerSessionPolicy.Chapter(title, frame.startTimeMs));
                }
            }
        }
        chapters = new ArrayList<>(byStart.values());
    }

    private static String safeSourceText(String raw) {
        if (raw == null) return "";
        return raw.replaceAll("(?i)https?://\\S+", "[private link]").replaceAll("[\\r\\n\\t]+", " ")
                .substring(0, Math.min(180, raw.replaceAll("(?i)https?://\\S+", "[private link]").replaceAll("[\\r\\n\\t]+", " ").length()));
    }

    private String sourceLabel(StremioStreams.Source source) {
        return safeSourceText(source.addon + " \u00b7 " + source.name + " \u00b7 " + source.description);
    }

    private int sourceResolution(StremioStreams.Source source) {
        // Same resolution parsing as the Request constructor, used to match episode sources to the
        // current quality.
        return PlayerSessionPolicy.resolution(source.name + " " + source.description + " " + source.filename);
    }

    private void titleQr() {
        // Encodes the same detail deep link that the stremio method opens; the series id is the
        // part of videoId before the first colon.
        Qr qr = Qr.encode("stremio:///detail/" + request.type + "/" + request.videoId.split(":")[0] + "/"
                + request.videoId);
        // Module size in pixels, with a four-module quiet zone on each side.
        int scale = Math.max(3, Math.round(k * 480.0F) / (qr.size + 8));
        // For example, with k = 1 and a 33-module code: 480 / 41 gives 11, so the bitmap is 41 ×
        // 11 = 451 pixels square.
        int side = (qr.size + 8) * scale;
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // White background with black modules.
        canvas.drawColor(-1);
        Paint paint = new Paint();
        paint.setColor(-16777216);
        for (int y = 0; y < qr.size; y++) {
            for (int x = 0; x < qr.size; x++) {
                if (qr.dark(x, y)) {
                    // Each dark module is drawn four modules in, leaving the quiet zone blank.
                    canvas.drawRect((x + 4) * scale, (y + 4) * scale, (x + 5) * scale, (y + 5) * scale, paint);
                }
            }
        }
        ImageView view = new ImageView(this);
        view.setImageBitmap(bitmap);
        view.setAdjustViewBounds(true);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        showBottom(new AlertDialog.Builder(this).setTitle("Share title \u00b7 scan with Stremio").setView(view)
                .setPositiveButton("Done", null).create());
    }

    private void sourcesMenu() {
        // With fewer than two sources there is nothing to choose.
        if (this.request.sources.size() < 2) return;
        Request request = this.request;
        // The token taken when the menu opens must still be valid at click time; begin returns a
        // negative value when another transition replaced it.
        long capture = transitions.capture(request);
        int size = request.sources.size();
        String[] labels = new String[size];
        int checked = 0;
        for (int index = 0; index < size; index++) {
            labels[index] = sourceLabel(request.sources.get(index));
            // Compares by identity to tick the source being played.
            if (request.sources.get(index) == request.source) checked = index;
        }
        showBottom(new AlertDialog.Builder(this).setTitle("Sources \u00b7 keep playback position")
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
            long begin = transitions.begin(request, capture);
            if (begin < 0L) return;
            dialog.dismiss();
            switchSource(request, request.sources.get(which), begin);
        }).setNegativeButton("Back", null).create());
    }

    private TreeMap<Integer, StremioStreams.Source> qualitySources() {
        return request.qualitySources;
    }

    /**
     * Counts distinct supported video heights in the current stream; duplicate heights count once.
     */
    private int adaptiveQualityCount() {
        if (player == null) return 0;
        Set<Integer> heights = new HashSet<>();
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_VIDEO) {
                for (int index = 0; index < group.length; index++) {
                    if (group.isTrackSupported(index) && group.getTrackFormat(index).height > 0) {
                        heights.add(group.getTrackFormat(index).height);
                    }
                }
            }
        }
        return heights.size();
    }

    private void qualityMenu() {
        if (player == null) return;
        Request request = this.request;
        long capture = transitions.capture(request);
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // Adaptive renditions are listed only when the stream offers more than one height; Auto
        // clears any video override.
        if (adaptiveQualityCount() > 1) {
            labels.add("Auto \u00b7 current stream");
            actions.add(() -> player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_VIDEO).build()));
            for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
                if (group.getType() == C.TRACK_TYPE_VIDEO) {
                    for (int index = 0; index < group.length; index++) {
                        if (group.isTrackSupported(index) && group.getTrackFormat(index).height > 0) {
                            labels.add(group.getTrackFormat(index).height + "p \u00b7 current stream");
                            int track = index;
                            // Each supported rendition gets its own override entry, so two tracks
                            // of the same height appear twice.
                            actions.add(() -> player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                                    .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), track)).build()));
                        }
                    }
                }
            }
        }
        // Separate sources are offered by resolution, highest first, with a tick on the current
        // source.
        if (qualitySources().size() > 1) {
            for (Map.Entry<Integer, StremioStreams.Source> entry : qualitySources().entrySet()) {
                StremioStreams.Source source = entry.getValue();
                labels.add(entry.getKey() + "p \u00b7 " + safeSourceText(source.addon)
                        + (source == this.request.source ? " \u2713" : ""));
                // Source rows hand switchSource a token captured at click time, after the menu's
                // own token has been begun.
                actions.add(() -> switchSource(request, source, transitions.capture(request)));
            }
        }
        // The menu only opens with at least two choices.
        if (labels.size() >= 2) {
            showBottom(new AlertDialog.Builder(this).setTitle("Quality \u00b7 keep playback position")
                    .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                // The chosen action runs only while the menu's token is valid; completion is
                // recorded right after.
                long begin = transitions.begin(request, capture);
                if (begin >= 0L && player != null) {
                    actions.get(which).run();
                    transitions.complete(request, begin);
                }
            }).setNegativeButton("Back", null).create());
        }
    }

    /**
     * Re-applies a remembered manual audio or text choice once per player. Text is skipped when
     * subtitles are off or an add-on subtitle is selected.
     */
    private void applyManualTracks(Tracks tracks) {
        if (player == null) return;
        int[] types = {C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};
        for (int type : types) {
            boolean audio = type == C.TRACK_TYPE_AUDIO;
            if (audio ? manualAudioChoice && !audioTrackApplied
                    : manualSubtitleChoice && !textTrackApplied && !subtitlesOff && selectedSubtitle == null) {
                String language = audio ? selectedAudioLanguage : selectedSubtitleLanguage;
                String label = audio ? selectedAudioLabel : selectedSubtitleLabel;
                TrackSelectionOverride exact = null;
                TrackSelectionOverride fallback = null;
                for (Tracks.Group group : tracks.getGroups()) {
                    if (group.getType() != type) continue;
                    for (int index = 0; index < group.length; index++) {
                        if (!group.isTrackSupported(index)) continue;
                        Format format = group.getTrackFormat(index);
                        boolean languageMatch = !language.isEmpty()
                                && language.equals(PlayerChromePolicy.language(format.language));
                        // An exact match needs the same label and, when a language is stored, the
                        // same language; the last such track wins.
                        if (!label.isEmpty() && label.equals(format.label) && (language.isEmpty() || languageMatch)) {
                            exact = new TrackSelectionOverride(group.getMediaTrackGroup(), index);
                        }
                        // The fallback is the first track with the stored language, or the first
                        // track when neither language nor label was stored.
                        if (fallback == null && (languageMatch || language.isEmpty() && label.isEmpty())) {
                            fallback = new TrackSelectionOverride(group.getMediaTrackGroup(), index);
                        }
                    }
                }
                TrackSelectionOverride override = exact != null ? exact : fallback;
                if (override != null) {
                    // Marks the type applied even before the player confirms, so later track
                    // changes do not re-apply it.
                    if (audio) audioTrackApplied = true;
                    else textTrackApplied = true;
                    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                            .setOverrideForType(override).setTrackTypeDisabled(type, false).build());
                }
            }
        }
    }

    /**
     * Before a rebuild, remembers the language of the selected audio track, so the new player
     * prefers it. A manual choice already stored is kept.
     */
    private void captureTrackLanguages() {
        if (player == null || manualAudioChoice) return;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            for (int index = 0; index < group.length; index++) {
                if (group.isTrackSelected(index)) {
                    String language = PlayerChromePolicy.language(group.getTrackFormat(index).language);
                    if (group.getType() == C.TRACK_TYPE_AUDIO && !language.isEmpty()) selectedAudioLanguage = language;
                }
            }
        }
    }

    private void switchSource(Request request, StremioStreams.Source source, long token) {
        // Ignores stale menus, sources outside the request, sources that need the Stremio app,
        // non-fixture sources in fixture mode, and requests the current account no longer owns.
        if (this.request != request || !transitions.current(request, token) || !request.sources.contains(source)
                || source.needsStremio || (fixtureMode() && !fixtureSource(source)) || !ownerCurrent(request.owner)) {
            return;
        }
        // Choosing the current source just closes the transition.
        if (source == request.source) {
            transitions.complete(request, token);
            return;
        }
        captureTrackLanguages();
        long resumeAt = player == null ? position : player.getCurrentPosition();
        boolean play = player == null ? wantsPlay : player.getPlayWhenReady();
        Request previous = this.request;
        // A percentage resume still waiting is carried to the new source instead of the position.
        boolean keepPercent = !resumeResolved && percentPending;
        release();
        // The new Request shares the same source list but recomputes the quality map.
        this.request = new Request(source, previous.type, previous.videoId, previous.title, previous.seriesTitle,
                resumeAt, keepPercent ? previous.resumePercent : 0.0, previous.sources, previous.owner);
        position = resumeAt;
        percentPending = keepPercent;
        wantsPlay = play;
        failed = false;
        startPlayer();
    }

    private boolean mayAutoAdvance() {
        // Auto-advance is blocked while a transition is pending; PlayerSessionPolicy.canAdvance
        // weighs the live flag, the autoplay setting, dismissals, sleep flags and open panels.
        return player != null && !transitions.pending()
                && PlayerSessionPolicy.canAdvance(player.isCurrentMediaItemLive(),
                PlayerUiPreferences.enabled(this, "autoplay", true), upNextDismissed, sleepAtEpisodeEnd,
                sleepPreventAutoNext, openPanels);
    }

    private PlayerSessionPolicy.Episode adjacentEpisode(int direction) {
        if (!"series".equals(request.type)) return null;
        // With cloud navigation, the stored id is looked up in the list and returned only if it
        // has aired.
        if (websiteEpisodeNavigation) {
            String id = direction < 0 ? websitePreviousId : websiteNextId;
            for (PlayerSessionPolicy.Episode episode : episodes) {
                if (episode.id.equals(id) && episode.aired(System.currentTimeMillis())) return episode;
            }
            return null;
        }
        // Otherwise PlayerSessionPolicy.adjacent finds the neighbour of the current video among
        // aired episodes.
        return PlayerSessionPolicy.adjacent(episodes, request.videoId, direction, System.currentTimeMillis());
    }

    /**
     * Keeps the current list's order, ids, seasons, numbers and release fields, and takes titles
     * from the named list by id. An id missing from it keeps its own title.
     */
    private void mergeEpisodeNames(List<PlayerSessionPolicy.Episode> named) {
        Map<String, String> titles = new HashMap<>();
        for (PlayerSessionPolicy.Episode episode : named) {
            titles.put(episode.id, episode.title);
        }
        List<PlayerSessionPolicy.Episode> merged = new ArrayList<>();
        for (PlayerSessionPolicy.Episode episode : episodes) {
            merged.add(new PlayerSessionPolicy.Episode(episode.id, titles.getOrDefault(episode.id, episode.title),
                    episode.season, episode.number, episode.released));
        }
        episodes = merged;
    }

    private void applyWebsiteEpisodes(JSONObject state) {
        JSONObject navigation = state.optJSONObject("episodeNavigation");
        // Ignored unless navigation is marked available and the state is for the video being
        // played.
        if (navigation == null || !navigation.optBoolean("available")
                || !request.videoId.equals(state.optString("videoId"))) {
            return;
        }
        List<PlayerSessionPolicy.Episode> list = new ArrayList<>();
        JSONArray array = navigation.optJSONArray("episodes");
        // Reads at most 2,500 entries.
        for (int index = 0; array != null && index < Math.min(2500, array.length()); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item != null) {
                String id = item.optString("id");
                // Only ids valid for this series and seasons of 1 or more are kept.
                if (UpNextPolicy.valid("series", request.videoId.split(":")[0], id) && item.optInt("season") >= 1) {
                    list.add(new PlayerSessionPolicy.Episode(id, "", item.optInt("season"),
                            item.optInt("episode"), item.optBoolean("aired") ? 0L : Long.MAX_VALUE));
                }
            }
        }
        List<PlayerSessionPolicy.Episode> previous = this.episodes;
        this.episodes = list;
        // Titles from the earlier list are kept on the new list, which starts with empty titles.
        mergeEpisodeNames(previous);
        websiteEpisodeNavigation = true;
        JSONObject next = navigation.optJSONObject("next");
        JSONObject prior = navigation.optJSONObject("previous");
        websiteNextId = next == null ? "" : next.optString("id");
        websitePreviousId = prior != null ? prior.optString("id") : "";
    }

    /**
     * True when at least one episode has aired; the episodes button and menu depend on it.
     */
    private boolean episodesAvailable() {
        for (PlayerSessionPolicy.Episode episode : episodes) {
            if (episode.aired(System.currentTimeMillis())) return true;
        }
        return false;
    }

    private void episodesMenu() {
        Request request = this.request;
        // One token serves every row, so only the first selection can begin a transition.
        long capture = transitions.capture(request);
        List<PlayerSessionPolicy.Episode> aired = new ArrayList<>();
        for (PlayerSessionPolicy.Episode episode : episodes) {
            if (episode.aired(System.currentTimeMillis())) aired.add(episode);
        }
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        PlayerSessionPolicy.Episode previous = adjacentEpisode(-1);
        PlayerSessionPolicy.Episode next = adjacentEpisode(1);
        if (previous != null) {
            labels.add("Previous \u00b7 " + previous.label());
            actions.add(() -> selectEpisode(request, capture, previous));
        }
        if (next != null) {
            labels.add("Next \u00b7 " + next.label());
            actions.add(() -> selectEpisode(request, capture, next));
        }
        // Every aired episode is listed after the shortcuts, with a tick on the current one.
        for (PlayerSessionPolicy.Episode episode : aired) {
            labels.add((episode.id.equals(this.request.videoId) ? "\u2713 " : "") + episode.label());
            actions.add(() -> selectEpisode(request, capture, episode));
        }
        if (labels.isEmpty()) return;
        showBottom(new AlertDialog.Builder(this).setTitle("Episodes")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> actions.get(which).run())
                .setNegativeButton("Back", null).create());
    }

    private void playEpisode(PlayerSessionPolicy.Episode episode) {
        // Passing -1 means no transition token is tied to this load.
        loadEpisode(episode, true, -1L);
    }

    private void selectEpisode(Request request, long capture, PlayerSessionPolicy.Episode episode) {
        long begin = transitions.begin(request, capture);
        if (begin < 0L) return;
        // Choosing the episode already playing just closes the transition.
        if (episode.id.equals(request.videoId)) {
            transitions.complete(request, begin);
            return;
        }
        pendingEpisodeId = "";
        loadEpisode(episode, true, begin);
    }

    private void loadEpisode(PlayerSessionPolicy.Episode episode, boolean play) {
        loadEpisode(episode, play, -1L);
    }

    private void loadEpisode(PlayerSessionPolicy.Episode episode, boolean play,
            long action) {
        // Fixtures, live streams and unaired episodes end the transition without loading.
        if (fixtureMode() || player == null || player.isCurrentMediaItemLive()
                || !episode.aired(System.currentTimeMillis())) {
            transitions.complete(request, action);
            return;
        }
        if (!play && transitions.pending()) return;
        // A failed preload is not retried for 60 seconds, while a play request always tries again.
        if (!play && episode.id.equals(nextLoadFailedId)
                && SystemClock.elapsedRealtime() < nextLoadRetryAfter) return;
        // Sources already preloaded are reused at once.
        if (loadedNextId.equals(episode.id) && !loadedNextSources.isEmpty()) {
            if (play) startEpisode(episode, loadedNextSources);
            return;
        }
        // A load already in flight for the same episode is promoted to a play request instead of
        // starting again.
        if (episodeLoading && loadingEpisodeId.equals(episode.id)) {
            if (play) {
                pendingEpisodeId = episode.id;
                pendingEpisodeAction = action;
            }
            return;
        }
        final int generation = ++episodeRequestGeneration;
        final int ownerGeneration = featureGeneration;
        final Request owner = request;
        episodeLoading = true; loadingEpisodeId = episode.id;
        pendingEpisodeId = play ? episode.id : "";
        pendingEpisodeAction = action;
        if (play) {
            Toast.makeText(this, "Loading "
                    + episode.label() + "…", Toast.LENGTH_LONG).show();
        }
        // Only one loader runs at a time; an older one is interrupted and its generation no longer
        // matches.
        if (episodeWorker != null) episodeWorker.interrupt();
        episodeWorker = featureWorker("player-next-sources", () -> {
            try {
                StremioStreams.Result result = StremioStreams.load(owner.owner,
                        "series", episode.id);
                List<StremioStreams.Source> sources = new ArrayList<>();
                for (StremioStreams.Source source : result.sources) {
                    // Sources that need the Stremio app are dropped.
                    if (!source.needsStremio) sources.add(source);
                }
                main.post(() -> {
                    // Results are dropped when the player generation or the load generation
                    // changed meanwhile.
                    if (!featureCurrent(ownerGeneration, owner)
                            || generation != episodeRequestGeneration) return;
                    episodeLoading = false;
                    loadedNextId = episode.id; loadedNextSources = sources;
                    // No playable source counts as a failure: the 60-second preload back-off
                    // starts and the pending transition is closed.
                    if (sources.isEmpty()) {
                        nextLoadFailedId = episode.id;
                        nextLoadRetryAfter = SystemClock.elapsedRealtime() + 60_000L;
                        if (pendingEpisodeId.equals(episode.id)) {
                            Toast.makeText(this,
                                    "No compatible sources found for this episode.",
                                    Toast.LENGTH_LONG).show();
                        }
                        pendingEpisodeId = "";
                        transitions.complete(owner, pendingEpisodeAction);
                        return;
                    }
                    // Starts only when this episode is still the one waiting to play; a preload
                    // just keeps the sources.
                    if (pendingEpisodeId.equals(episode.id)) startEpisode(episode, sources);
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    if (!featureCurrent(ownerGeneration, owner)
                            || generation != episodeRequestGeneration) return;
                    episodeLoading = false;
                    nextLoadFailedId = episode.id;
                    nextLoadRetryAfter = SystemClock.elapsedRealtime() + 60_000L;
                    if (pendingEpisodeId.equals(episode.id)) {
                        Toast.makeText(this, "Couldn't load episode sources. Try again.",
                                Toast.LENGTH_LONG).show();
                    }
                    pendingEpisodeId = "";
                    transitions.complete(owner, pendingEpisodeAction);
                });
            }
        });
    }

    /** Starts the episode from the source closest to the current addon and resolution. */
    private void startEpisode(PlayerSessionPolicy.Episode episode,
            List<StremioStreams.Source> sources) {
        // Stops if the current account no longer owns the session.
        if (!ownerCurrent(request.owner)) return;
        Request owner = request;
        StremioStreams.Source selected = sources.get(0);
        // Distance is 10,000 for a different addon plus the gap in resolution. From a 1080p
        // source, the same addon at 720p scores 360, another addon at 1080p scores 10,000, so the
        // same addon wins.
        int originalQuality = sourceResolution(owner.source), bestDistance = Integer.MAX_VALUE;
        for (StremioStreams.Source candidate : sources) {
            int distance = (candidate.addon.equals(owner.source.addon) ? 0 : 10_000)
                    + Math.abs(sourceResolution(candidate) - originalQuality);
            // The strict less-than keeps the earlier source on a tie.
            if (distance < bestDistance) {
                selected = candidate;
                bestDistance = distance;
            }
        }
        release();
        // Subtitle, audio, dismissal and sleep choices belong to one episode and are cleared
        // before the new one starts.
        selectedSubtitle = null; externalCues = Collections.emptyList(); addonCaption = "";
        manualSubtitleChoice = subtitlesOff = upNextDismissed = sleepPreventAutoNext = false;
        dismissedSegments.clear();
        sleepAtEpisodeEnd = false;
        manualAudioChoice = false; selectedAudioLanguage = selectedAudioLabel = "";
        audioTrackApplied = false;
        // The new request keeps the series title and owner, starts at 0 and has all loaded sources
        // for switching.
        request = new Request(selected, "series", episode.id,
                owner.seriesTitle + " · " + episode.label(), owner.seriesTitle,
                0L, 0d, sources, owner.owner);
        position = 0; percentPending = false; wantsPlay = true; failed = false;
        loadedNextId = ""; loadedNextSources.clear(); pendingEpisodeId = "";
        ((TextView) video.findViewById(R.id.selnofen_player_title)).setText(request.title);
        startPlayer();
    }

    /** Lists chapters for seeking when at least two lie within the video. */
    private void chaptersMenu() {
        // Chapters are only offered for seekable, non-live streams.
        if (player == null || player.isCurrentMediaItemLive()) return;
        List<PlayerSessionPolicy.Chapter> usable = new ArrayList<>();
        for (PlayerSessionPolicy.Chapter chapter : chapters) {
            // Only chapters from 0 up to the duration count; with an unknown duration none
            // qualify.
            if (chapter.start >= 0L && chapter.start < player.getDuration()) usable.add(chapter);
        }
        if (usable.size() < 2) return;
        String[] labels = new String[usable.size()];
        int current = 0;
        for (int i = 0; i < labels.length; i++) {
            PlayerSessionPolicy.Chapter chapter = usable.get(i);
            labels[i] = PlayerChromePolicy.time(chapter.start)
                    + " · " + (chapter.title.isEmpty() ? "Chapter " + (i + 1) : chapter.title);
            // The ticked row is the last chapter that starts at or before the current position.
            if (chapter.start <= player.getCurrentPosition()) current = i;
        }
        showBottom(new AlertDialog.Builder(this).setTitle("Chapters")
                .setSingleChoiceItems(labels, current, (dialog, which) -> {
                    if (player != null) player.seekTo(usable.get(which).start);
                    dialog.dismiss();
                }).setNegativeButton("Back", null).create());
    }

    /**
     * Merges chapter, public, cloud and manual segments; a later source replaces
     * overlapping segments of the same kind.
     */
    private void rebuildSegments() {
        // Chapter-derived segments form the base; the later sources replace them in the order
        // public, cloud, manual, so manual segments win over all others of the same kind.
        long duration = player == null ? 0L : player.getDuration();
        List<PlayerSessionPolicy.Segment> merged =
                PlayerSessionPolicy.chapterSegments(chapters, duration);
        for (List<PlayerSessionPolicy.Segment> source : Arrays.asList(
                publicSegments, cloudSegments, manualSegments)) {
            for (PlayerSessionPolicy.Segment segment : source) {
                // Segments that PlayerSessionPolicy.valid rejects for this duration are skipped.
                if (!PlayerSessionPolicy.valid(segment, duration)) continue;
                // Two segments overlap when each starts before the other ends; touching ends, such
                // as 0–60 and 60–90 seconds, do not overlap.
                merged.removeIf(existing -> existing.kind.equals(segment.kind)
                        && existing.start < segment.end && segment.start < existing.end);
                merged.add(segment);
            }
        }
        // Sorted by start so activeSegment returns the earliest match.
        merged.sort(Comparator.comparingLong((PlayerSessionPolicy.Segment s) -> s.start));
        segments = merged;
    }

    private PlayerSessionPolicy.Segment activeSegment() {
        if (player == null || !skipPolicyLoaded) return null;
        long current = player.getCurrentPosition();
        for (PlayerSessionPolicy.Segment segment : segments) {
            // A kind with no cloud flag is not allowed, since only TRUE passes.
            if (Boolean.TRUE.equals(allowedSkipKinds.get(segment.kind))
                    && current >= segment.start
                    && current < segment.end && !dismissedSegments.contains(segment.key())) {
                return segment;
            }
        }
        return null;
    }

    /** Periodic update of skip segments, the up-next prompt and preview frames. */
    private void featureTick() {
        // Trailers have no features.
        if (request.trailer()) return;
        // Manual segments are loaded per duration, so a change in duration reloads them.
        if (player != null && player.getDuration() > 0L
                && manualDurationLoaded != player.getDuration()) {
            manualDurationLoaded = player.getDuration();
            manualSegments = PlayerSegmentStore.load(this,
                    request.owner, request.videoId, manualDurationLoaded);
        }
        if (player != null && player.getDuration() > 0L) {
            long length = player.getDuration();
            // Chapters outside the known duration are dropped once it is known.
            chapters.removeIf(chapter -> chapter.start < 0L || chapter.start >= length);
        }
        if (player == null || player.isCurrentMediaItemLive()) {
            if (playbackPrompt != null) playbackPrompt.setVisibility(View.GONE);
            return;
        }
        rebuildSegments();

        PlayerSessionPolicy.Episode next = adjacentEpisode(1);
        long remaining = PlayerChromePolicy.remaining(player.getCurrentPosition(), player.getDuration());
        // The up-next window is the last 20 seconds; for example, a position of 3,585,000 ms in a
        // 3,600,000 ms video leaves 15,000 ms, inside it.
        boolean upNext = next != null && !upNextDismissed
                && !sleepAtEpisodeEnd && !sleepPreventAutoNext
                && remaining > 0L && remaining <= 20_000L;
        if (upNext && PlayerUiPreferences.enabled(this, "autoplay", true)) {
            // Inside the window, with autoplay on, the next episode's sources are preloaded
            // without starting it.
            loadEpisode(next, false);
        }
        PlayerSessionPolicy.Segment active = activeSegment();
        // Auto-skip needs an active segment, no up-next prompt, hidden controls, no open panel,
        // the preference on, playback running and no segment being edited.
        if (active != null && !upNext && !video.isControllerFullyVisible()
                && openPanels <= 0 && PlayerUiPreferences.enabled(this, "auto_skip", false)
                && player.isPlaying() && editingSegment == null) {
            // The segment is dismissed before seeking, so it cannot trigger again.
            dismissedSegments.add(active.key()); player.seekTo(active.end); active = null;
        }
        // The prompt shows up-next in preference to a skip segment, and only while no controls,
        // panels or editor are open.
        if (!video.isControllerFullyVisible() && openPanels <= 0
                && editingSegment == null && (upNext || active != null)) {
            playbackPrompt.setText(upNext ? "Up Next · "
                    + next.label() + " · Play now" : active.label());
            playbackPrompt.setVisibility(View.VISIBLE);
        } else {
            playbackPrompt.setVisibility(View.GONE);
        }
        maybeCapturePreview();
    }

    private void activatePrompt() {
        if (player == null) return;
        Request owner = request;
        // Captured at click, so a switch started meanwhile makes Play now a no-op.
        long action = transitions.capture(owner);
        PlayerSessionPolicy.Episode next = adjacentEpisode(1);
        long remaining = PlayerChromePolicy.remaining(player.getCurrentPosition(), player.getDuration());
        // The same window test as featureTick decides between up-next and skip.
        if (next != null && !upNextDismissed && !sleepAtEpisodeEnd && !sleepPreventAutoNext
                && remaining > 0L && remaining <= 20_000L) {
            showBottom(new AlertDialog.Builder(this)
                    .setTitle("Up Next · " + next.label())
                    .setPositiveButton("Play now", (d, w) -> selectEpisode(owner, action, next))
                    .setNegativeButton("Watch credits", (d, w) -> {
                        // Watch credits dismisses up-next for this episode and cancels any pending
                        // start.
                        upNextDismissed = true; pendingEpisodeId = "";
                        playbackPrompt.setVisibility(View.GONE); video.requestFocus();
                    }).create());
            return;
        }
        PlayerSessionPolicy.Segment active = activeSegment();
        if (active != null) {
            // Otherwise the prompt skips the active segment and dismisses it.
            dismissedSegments.add(active.key()); player.seekTo(active.end);
            playbackPrompt.setVisibility(View.GONE); video.requestFocus();
        }
    }

    private void showScrubFrame(long time) {
        if (frameCache == null) return;
        int generation = featureGeneration;
        Request owner = request;
        // The cached frame is shown only if the player generation has not changed; a null bitmap
        // hides the preview.
        frameCache.show(time, bitmap -> {
            if (!featureCurrent(generation, owner)) return;
            scrubPreview.setImageBitmap(bitmap);
            scrubPreview.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
        });
    }

    /**
     * Copies the current video frame, scaled to at most the given width.
     * A SurfaceView is copied asynchronously through PixelCopy; a TextureView
     * is copied synchronously.
     */
    private void captureFrame(int maximumWidth, Consumer<Bitmap> result) {
        // Every failure path calls the consumer with null, so callers always get exactly one
        // answer.
        if (player == null || !rendered || frameCaptureBusy) {
            result.accept(null);
            return;
        }
        View surface = video.getVideoSurfaceView();
        if (surface == null || surface.getWidth() < 1 || surface.getHeight() < 1) {
            result.accept(null);
            return;
        }
        // The copy keeps the surface aspect ratio. A 1920×1080 surface with a 240 limit becomes
        // 240×135.
        int width = Math.min(maximumWidth, surface.getWidth());
        int height = Math.max(1, Math.round(width * (float) surface.getHeight()
                / surface.getWidth()));
        int generation = featureGeneration;
        Request owner = request;
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError ignored) {
            result.accept(null);
            return;
        }
        // The busy flag is cleared on every path, in the callback or immediately.
        frameCaptureBusy = true;
        if (surface instanceof SurfaceView) {
            try {
                // The callback runs on the main handler; a failed copy or stale generation
                // recycles the bitmap.
                PixelCopy.request((SurfaceView) surface, bitmap, status -> {
                    frameCaptureBusy = false;
                    if (status != PixelCopy.SUCCESS || !featureCurrent(generation, owner)) {
                        bitmap.recycle();
                        result.accept(null);
                    } else {
                        result.accept(bitmap);
                    }
                }, main);
            } catch (Exception ignored) {
                frameCaptureBusy = false;
                bitmap.recycle();
                result.accept(null);
            }
        } else if (surface instanceof TextureView) {
            frameCaptureBusy = false;
            // getBitmap fills the supplied bitmap.
            Bitmap copied = ((TextureView) surface).getBitmap(bitmap);
            if (copied == null || !featureCurrent(generation, owner)) {
                bitmap.recycle();
                result.accept(null);
            } else result.accept(copied);
        } else {
            frameCaptureBusy = false;
            bitmap.recycle();
            result.accept(null);
        }
    }

    /** Caches at most one small preview frame per ten seconds of playback. */
    private void maybeCapturePreview() {
        // Only the Selnofen chrome uses previews, and only during playback.
        if (!selnofenChrome || player == null || !player.isPlaying()
                || frameCache == null || frameCaptureBusy) return;
        // Buckets are ten seconds wide; for example, 125,400 ms falls in bucket 12.
        long bucket = player.getCurrentPosition() / 10_000L;
        if (bucket == lastPreviewBucket) return;
        lastPreviewBucket = bucket;
        long timeline = player.getCurrentPosition();
        PlayerFrameCache cache = frameCache;
        captureFrame(240, bitmap -> {
            // A frame that arrives after the cache was replaced is recycled instead of saved.
            if (bitmap == null || cache != frameCache) {
                if (bitmap != null) bitmap.recycle();
                return;
            }
            cache.save(timeline, bitmap);
        });
    }

    private void grabFrame() {
        // Grabs are captured at up to 2,560 pixels wide.
        captureFrame(2560, bitmap -> {
            if (bitmap == null) {
                Toast.makeText(this, "This video frame could not be captured. Try again after playback starts.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            ImageView image = new ImageView(this); image.setImageBitmap(bitmap);
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setMinimumHeight(Math.round(360 * k));
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle("Frame grab · " + PlayerChromePolicy.time(
                            player == null ? position : player.getCurrentPosition()))
                    .setView(image)
                    .setNegativeButton("Done", null);
            // Save encodes JPEG at quality 92 on a separate thread, then continues on the main
            // thread if the owner is still current.
            builder.setPositiveButton("Save image…", (d, w) -> {
                AccountState owner = request.owner;
                new Thread(() -> {
                    try {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 92, output);
                        byte[] bytes = output.toByteArray();
                        main.post(() -> {
                            if (!isDestroyed() && ownerCurrent(owner)) saveGrab(bytes, owner);
                        });
                    } catch (Exception ignored) { }
                }, "player-frame-encode").start();
            });
            showBottom(builder.create());
        });
    }

    private File grabFolder(AccountState owner) {
        // One folder per account key under the app's files, so saved frames stay per account.
        return new File(new File(getFilesDir(), "saved-frames"), PlayerSegmentStore.key(owner, "grabs"));
    }

    /** Offers a document picker; without one, saves into the app's own frame folder. */
    private void saveGrab(byte[] bytes, AccountState owner) {
        // The bytes and owner wait for the picker result in onActivityResult.
        pendingGrab = bytes; pendingGrabOwner = owner.uid;
        Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/jpeg")
                .putExtra(Intent.EXTRA_TITLE, "Selnofen-frame-" + System.currentTimeMillis() + ".jpg");
        if (request.resolveActivity(getPackageManager()) != null) {
            // Request code 731 marks this picker's result; on success the method returns and
            // onActivityResult finishes the save.
            try { startActivityForResult(request, 731); return; } catch (Exception ignored) { }
        }
        // Without a picker, the bytes are written directly to the account's frame folder.
        pendingGrab = null;
        new Thread(() -> {
            boolean saved = false;
            try {
                if (ownerCurrent(owner)) {
                    File directory = grabFolder(owner);
                    directory.mkdirs();
                    try (FileOutputStream output = new FileOutputStream(new File(directory,
                            System.currentTimeMillis() + ".jpg"))) {
                        output.write(bytes); saved = true;
                    }
                }
            } catch (Exception ignored) { }
            boolean ok = saved;
            main.post(() -> {
                if (!isDestroyed() && ownerCurrent(owner)) {
                    Toast.makeText(this, ok ? "Saved in Selnofen · Player settings → Saved frames."
                            : "Couldn't save this frame.", Toast.LENGTH_LONG).show();
                }
            });
        }, "player-frame-local-save").start();
    }

    private void savedFrames() {
        AccountState owner = request.owner;
        File folder = grabFolder(owner);
        // Only digits-dot-jpg names are listed; listFiles gives null when the folder is missing.
        File[] files =
                folder.listFiles((dir, name) -> name.matches("[0-9]+\\.jpg"));
        if (files == null || files.length == 0) return;
        // Newest first, and at most 100 are offered.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        int count = Math.min(100, files.length);
        CharSequence[] labels = new CharSequence[count];
        DateFormat formatter =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Ui.locale());
        for (int index = 0; index < count; index++) {
            labels[index] = formatter.format(new Date(files[index].lastModified()));
        }
        showBottom(new AlertDialog.Builder(this)
                .setTitle("Saved frames · this account")
                .setItems(labels, (dialog, index) -> {
                    File file = files[index];
                    // Decode the frame off the UI thread: a large file would otherwise stall this
                    // screen while the image is loaded.
                    new Thread(() -> {
                        Bitmap frame = BitmapFactory.decodeFile(file.getAbsolutePath());
                        main.post(() -> {
                            if (frame == null || isDestroyed() || !ownerCurrent(owner)) return;
                            ImageView image = new ImageView(this);
                            image.setImageBitmap(frame);
                            image.setAdjustViewBounds(true);
                            showBottom(new AlertDialog.Builder(this).setTitle(labels[index])
                                    .setView(image)
                                    .setPositiveButton("Save a copy…", (saved, which) -> {
                                        // Save a copy goes through the picker flow again with the
                                        // file's bytes.
                                        try { saveGrab(Files.readAllBytes(file.toPath()), owner); }
                                        catch (Exception failed) { }
                                    })
                                    .setNeutralButton("Delete", (saved, which) -> {
                                        // Delete only runs while the same account is current.
                                        if (ownerCurrent(owner)) file.delete();
                                    })
                                    .setNegativeButton("Done", null)
                                    .create());
                        });
                    }, "player-saved-frame-view").start();
                })
                .setNegativeButton("Back", null)
                .create());
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only the frame picker's request code is handled.
        if (request != 731) return;
        byte[] bytes = pendingGrab;
        pendingGrab = null;
        // The write needs a picked URI, pending bytes and the same account that asked to save.
        if (result != RESULT_OK || data == null || data.getData() == null || bytes == null
                || this.request == null || !ownerCurrent(this.request.owner)
                || !this.request.owner.uid.equals(pendingGrabOwner)) return;
        Uri uri = data.getData();
        AccountState owner = this.request.owner;
        // Writing a large frame to a SAF document is IO; keep it off the UI thread.
        new Thread(() -> {
            boolean ok = false;
            try {
                if (ownerCurrent(owner)) {
                    // The stream comes from the content resolver for the picked document; a null
                    // stream counts as a failure.
                    try (OutputStream output = getContentResolver().openOutputStream(uri)) {
                        if (output != null) { output.write(bytes); ok = true; }
                    }
                }
            } catch (Exception ignored) { }
            boolean written = ok;
            main.post(() -> {
                if (!isDestroyed() && ownerCurrent(owner)) Toast.makeText(this,
                        written ? "Frame saved." : "Couldn't save the frame.", Toast.LENGTH_LONG)
                        .show();
            });
        }, "player-frame-save").start();
    }

    private void segmentMenu() {
        // Segments need a known duration and a non-live stream.
        if (player == null || player.getDuration() <= 0 || player.isCurrentMediaItemLive()) return;
        List<CharSequence> labels = new ArrayList<>();
        List<PlayerSessionPolicy.Segment> targets = new ArrayList<>();
        // Row 0 creates a new segment; the null target tells the editor to start fresh.
        labels.add("Add my segment");
        targets.add(null);
        for (PlayerSessionPolicy.Segment segment : manualSegments) {
            labels.add("My " + segment.kind + " · " + PlayerChromePolicy.time(segment.start) + "–"
                    + PlayerChromePolicy.time(segment.end));
            targets.add(segment);
        }
        for (PlayerSessionPolicy.Segment segment : segments) {
            // Segments from other sources are offered to copy; saving a copy adds it as a new
            // manual segment.
            if (manualSegments.contains(segment)) continue;
            labels.add("Copy " + segment.kind + " · " + PlayerChromePolicy.time(segment.start) + "–"
                    + PlayerChromePolicy.time(segment.end));
            targets.add(segment);
        }
        showBottom(new AlertDialog.Builder(this)
                .setTitle("Skip segments · private markers")
                .setItems(labels.toArray(new String[0]), (dialog, index) -> segmentEditor(targets.get(index)))
                .setNegativeButton("Back", null)
                .create());
    }

    private void segmentEditor(PlayerSessionPolicy.Segment source) {
        ExoPlayer active = player;
        if (active == null) return;
        long duration = active.getDuration();
        // Pause while editing; the dismiss listener resumes if playback was running.
        long paused = dialogPlayback.capture(active.getPlayWhenReady());
        active.pause();
        String[] kinds = {"intro", "recap", "credits", "preview"};
        // A new segment defaults to credits when the playhead is in the second half, otherwise
        // intro. An unknown kind gives index -1, raised to 0.
        final int[] type = {Math.max(0, source == null
                ? active.getCurrentPosition() >= duration * 0.5 ? 2 : 0
                : Arrays.asList(kinds).indexOf(source.kind))};
        // A new segment spans the current position to 60 seconds later, clamped to the duration.
        final long[] bounds = {
                source == null ? active.getCurrentPosition() : source.start,
                source == null ? Math.min(duration, active.getCurrentPosition() + 60_000) : source.end};
        // Scrollable container so every editor button stays reachable.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(24 * k);
        layout.setPadding(pad, 0, pad, 0);
        ScrollView scroller = new ScrollView(this);
        scroller.addView(layout);
        scroller.setLayoutParams(new ViewGroup.LayoutParams(-1,
                Math.round(500 * k)));
        TextView summary = TvUi.text(this, k, 21, Ui.medium, -1);
        layout.addView(summary);
        final TextView[] editorButtons = new TextView[9];
        // Every change rebuilds editingSegment so the timeline shows the draft live.
        Runnable update = () -> {
            editingSegment = new PlayerSessionPolicy.Segment(
                    kinds[type[0]], bounds[0], bounds[1]);
            summary.setText(kinds[type[0]] + " · " + PlayerChromePolicy.time(bounds[0])
                    + " → " + PlayerChromePolicy.time(bounds[1]));
            updateChrome();
        };
        String[] actions = {"Type", "Start = current time", "End = current time",
                "Start earlier −0.5s", "Start later +0.5s", "End earlier −0.5s",
                "End later +0.5s", "Preview start", "Preview end"};
        for (int index = 0; index < actions.length; index++) {
            final int action = index;
            layout.addView(editorButtons[index] = TvUi.button(this, k, actions[index], button -> {
                ExoPlayer player = this.player;
                if (player == null) return;
                // Type cycles through the four kinds; nudges move by 500 ms within 0 and the
                // duration.
                if (action == 0) type[0] = (type[0] + 1) % kinds.length;
                else if (action == 1) bounds[0] = player.getCurrentPosition();
                else if (action == 2) bounds[1] = player.getCurrentPosition();
                else if (action == 3) bounds[0] = Math.max(0L, bounds[0] - 500L);
                else if (action == 4) bounds[0] = Math.min(duration, bounds[0] + 500L);
                else if (action == 5) bounds[1] = Math.max(0L, bounds[1] - 500L);
                else if (action == 6) bounds[1] = Math.min(duration, bounds[1] + 500L);
                else player.seekTo(action == 7 ? bounds[0] : Math.max(bounds[0], bounds[1] - 2_000L));
                update.run();
            }));
        }
        AlertDialog editor = new AlertDialog.Builder(this)
                .setTitle("Edit skip segment")
                .setView(scroller)
                .setPositiveButton("Save", null)
                .setNegativeButton("Back", null)
                .setNeutralButton(manualSegments.contains(source) ? "Delete" : null, null)
                .setOnDismissListener(dialog -> {
                    editingSegment = null;
                    if (player != null && dialogPlayback.shouldResume(paused))
                        player.play();
                    updateChrome();
                    video.requestFocus();
                }).create();
        showBottom(editor);
        // Set after showing so a failed check keeps the dialog open with a message.
        editor.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
            PlayerSessionPolicy.Segment edited =
                    new PlayerSessionPolicy.Segment(kinds[type[0]], bounds[0], bounds[1]);
            // The summary's message states the rules PlayerSessionPolicy.valid enforces for this
            // duration.
            if (!PlayerSessionPolicy.valid(edited, duration)) {
                summary.setText("Invalid bounds. Intro/recap must finish in the first 60%; credits/preview start in the last half. Minimum 5 seconds.");
                return;
            }
            List<PlayerSessionPolicy.Segment> updated = new ArrayList<>(manualSegments);
            // Removing the source replaces an edited own segment; a new or copied segment is
            // absent, so nothing is removed.
            updated.remove(source);
            updated.add(edited);
            // At most 16 private segments are kept per video.
            if (updated.size() > 16) {
                summary.setText("Maximum 16 private segments per video.");
                return;
            }
            // The in-memory list changes only after the store saved it.
            if (!PlayerSegmentStore.save(this, request.owner, request.videoId, duration, updated)) {
                summary.setText("Couldn't save. Please try again.");
                return;
            }
            manualSegments = updated;
            rebuildSegments();
            // After a local save, the new list is queued for cloud sync.
            queueCloudSegments(duration);
            editor.dismiss();
        });
        // Delete is offered only for the user's own segments.
        if (manualSegments.contains(source)) editor.getButton(DialogInterface.BUTTON_NEUTRAL)
                .setOnClickListener(button -> {
                    List<PlayerSessionPolicy.Segment> updated = new ArrayList<>(manualSegments);
                    updated.remove(source);
                    if (!PlayerSegmentStore.save(this, request.owner, request.videoId, duration, updated))
                        return;
                    manualSegments = updated;
                    // The deleted segment is also dropped from the cloud copy by key.
                    cloudSegments.removeIf(item -> item.key().equals(source.key()));
                    queueCloudSegments(duration);
                    editor.dismiss();
                });
        update.run();
        editorButtons[0].requestFocus();
    }

    private boolean softwareDecoderAvailable() {
        // True when a software-only decoder supports the current video format; any lookup error
        // counts as none.
        if (player == null || player.getVideoFormat() == null) return false;
        try {
            for (MediaCodecInfo decoder : MediaCodecSelector.DEFAULT.getDecoderInfos(
                    player.getVideoFormat().sampleMimeType, false, false))
                if (decoder.softwareOnly && decoder.isFormatSupported(this, player.getVideoFormat()))
                    return true;
        } catch (Exception ignored) { }
        return false;
    }

    private void decoderMenu() {
        if (!softwareDecoderAvailable()) return;
        Request owner = request;
        long token = transitions.capture(owner);
        showBottom(new AlertDialog.Builder(this).setTitle("Decoder preference")
                .setSingleChoiceItems(new String[]{"Auto · hardware preferred", "Prefer software · may be slower"},
                        PlayerUiPreferences.enabled(this, "software_decoder", false) ? 1 : 0, (dialog, value) -> {
                            // The choice applies only while the token is valid and the request and
                            // player are unchanged, then the player is rebuilt with the new
                            // selector.
                            if (transitions.begin(owner, token) < 0 || request != owner || player == null) return;
                            PlayerUiPreferences.setEnabled(this, "software_decoder", value == 1);
                            dialog.dismiss();
                            captureTrackLanguages();
                            long resume = player.getCurrentPosition();
                            boolean playing = player.getPlayWhenReady();
                            release();
                            position = resume;
                            wantsPlay = playing;
                            // An exact position is kept, so no percentage resume is pending.
                            percentPending = false;
                            failed = false;
                            startPlayer();
                        })
                .setNegativeButton("Back", null).create());
    }

    private boolean audioOutputAvailable() {
        // True when an output device is listed, when more than one media route exists, or when
        // sound settings can be opened.
        if (!PlayerAudioOutput.devices(this).isEmpty()) return true;
        MediaRouter router = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
        return router != null && router.getRouteCount() > 1
                || new Intent(Settings.ACTION_SOUND_SETTINGS).resolveActivity(getPackageManager()) != null;
    }

    private void audioOutputMenu() {
        if (player == null) return;
        List<AudioDeviceInfo> outputs = PlayerAudioOutput.devices(this);
        List<CharSequence> labels = new ArrayList<>();
        labels.add("System default");
        int checked = 0;
        for (int index = 0; index < outputs.size(); index++) {
            labels.add(PlayerAudioOutput.label(outputs.get(index)));
            if (outputs.get(index).getId() == preferredAudioDeviceId) checked = index + 1;
        }
        showBottom(new AlertDialog.Builder(this)
                .setTitle("Preferred audio output")
                .setSingleChoiceItems(labels.toArray(new String[0]), checked, (dialog, index) -> {
                    if (player == null) return;
                    // Row 0 is the system default and stores id 0; other rows are offset by one.
                    AudioDeviceInfo output = index == 0 ? null : outputs.get(index - 1);
                    player.setPreferredAudioDevice(output);
                    preferredAudioDeviceId = output == null ? 0 : output.getId();
                    dialog.dismiss();
                }).setNeutralButton("Android routes", (dialog, which) -> androidAudioRouteMenu())
                .setPositiveButton("Done", null).create());
    }

    private void androidAudioRouteMenu() {
        MediaRouter router = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
        // With more than one route, a route button is shown and clicked at once; otherwise sound
        // settings open.
        if (router != null && router.getRouteCount() > 1) {
            MediaRouteButton button = new MediaRouteButton(this);
            button.setRouteTypes(MediaRouter.ROUTE_TYPE_LIVE_AUDIO | MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
            button.setContentDescription("Select Android audio output");
            showBottom(new AlertDialog.Builder(this)
                    .setTitle("Android audio output")
                    .setView(button)
                    .setPositiveButton("Done", null)
                    .create());
            button.requestFocus();
            button.performClick();
            return;
        }
        Intent settings = new Intent(Settings.ACTION_SOUND_SETTINGS);
        if (settings.resolveActivity(getPackageManager()) != null) startActivity(settings);
    }

    private void toggleMute() {
        if (player == null) return;
        // Muting stores the current level; unmuting restores it clamped to 1–100. For example, 60%
        // mutes to 0 and later returns to 60%.
        int currentPercent = Math.round(player.getVolume() * 100);
        if (currentPercent > 0) {
            PlayerUiPreferences.setInteger(this, "previous_volume", currentPercent);
            PlayerUiPreferences.setInteger(this, "volume", 0);
            player.setVolume(0f);
        } else {
            int restored = PlayerUiPreferences.integer(this, "previous_volume", 100);
            restored = Math.max(1, Math.min(100, restored));
            PlayerUiPreferences.setInteger(this, "volume", restored);
            player.setVolume(restored / 100f);
        }
    }

    private void volumeMenu() {
        if (player == null) return;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView value = TvUi.text(this, k, 22, Ui.medium, -1);
        layout.addView(value);
        SeekBar bar = new SeekBar(this);
        bar.setMax(100);
        bar.setProgress(Math.round(player.getVolume() * 100));
        layout.addView(bar);
        value.setText("Volume · " + bar.getProgress() + "%");
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                value.setText("Volume · " + progress + "%");
                // Only user drags change the volume; the initial setProgress does not.
                if (fromUser && player != null) {
                    player.setVolume(progress / 100f);
                    PlayerUiPreferences.setInteger(SelnofenPlayerActivity.this, "volume", progress);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        showBottom(new AlertDialog.Builder(this)
                .setTitle("Player volume").setView(layout)
                .setNeutralButton(player.getVolume() == 0 ? "Unmute" : "Mute", (dialog, which) -> toggleMute())
                .setPositiveButton("Done", null).create());
        bar.requestFocus();
    }

    private void seekStepMenu() {
        int[] values = {5, 10, 15, 30, 60};
        String[] labels = {"5 seconds", "10 seconds", "15 seconds", "30 seconds", "60 seconds"};
        // A stored value outside the list makes binarySearch negative, so no row is ticked.
        int selected = PlayerSessionPolicy.seekStep(
                PlayerUiPreferences.integer(this, "seek_step", 10));
        showBottom(new AlertDialog.Builder(this)
                .setTitle("Skip interval · next player open")
                .setSingleChoiceItems(labels, Arrays.binarySearch(values, selected),
                        (dialog, which) -> {
                            // Saved for the next time a player is built.
                            PlayerUiPreferences.setInteger(this, "seek_step", values[which]);
                            queueCloudPreference("seekStep", values[which]);
                            dialog.dismiss();
                        })
                .setNegativeButton("Back", null).create());
    }

    private void timelineStyleMenu() {
        showBottom(new AlertDialog.Builder(this)
                .setTitle("Timeline appearance")
                .setSingleChoiceItems(PlayerTimelineView.STYLES,
                        PlayerUiPreferences.integer(this, "timeline_style", 0), (dialog, which) -> {
                            // The row index is also the index into PlayerCloudState.STYLES for the
                            // cloud name.
                            PlayerUiPreferences.setInteger(this, "timeline_style", which);
                            queueCloudPreference("timelineStyle", PlayerCloudState.STYLES[which]);
                            updateChrome();
                            dialog.dismiss();
                        })
                .setNegativeButton("Back", null).create());
    }

    private String subtitleTimingKey() {
        // The delay is kept per account and exact file: video id, addon, filename and hash joined
        // by line breaks.
        return "subtitle_delay_" + PlayerSegmentStore.key(request.owner,
                request.videoId + "\n" + request.source.addon + "\n"
                        + request.source.filename + "\n" + request.source.videoHash);
    }

    private void subtitleExtras() {
        // A second sync panel is never opened while one is showing.
        if (player == null || subtitleSyncDialog != null) return;
        syncEditing = true;
        video.hideController();
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(18 * k);
        body.setPadding(pad, 0, pad, pad);
        TextView help = TvUi.text(this, k, 19, Ui.regular, 0x99f5f6f8);
        help.setText("Left / Right adjusts sync. OK changes the step.\nVideo and subtitles stay visible while you adjust.");
        body.addView(help);
        subtitleSyncHint = TvUi.text(this, k, 18, Ui.regular, 0x99f5f6f8);
        body.addView(subtitleSyncHint);
        // OK toggles the step between 100 ms and 500 ms.
        final long[] step = {100L};
        TextView sync = TvUi.button(this, k, "", v -> {});
        sync.setContentDescription("Subtitle sync. Left: earlier. Right: later. OK: change step.");
        TextView size = TvUi.button(this, k, "", v -> {});
        TextView font = TvUi.button(this, k, "", v -> {});
        TextView play = TvUi.button(this, k, "", v -> {
            if (player == null) return;
            if (player.getPlayWhenReady()) player.pause(); else player.play();
        });
        final Runnable refresh = () -> {
            // For example, a 1,500 ms delay with a 500 ms step reads "Sync  +1.5 s · Step 0.5 s".
            sync.setText(String.format(Locale.US, "Sync  %+.1f s   ·   Step %.1f s",
                    subtitleDelayMs / 1000f, step[0] / 1000f));
            size.setText("Size  " + Math.round(subtitlePreferences.fineScale * 100)
                    + "%   ·   Left / Right");
            font.setText("Font  ·  " + (subtitlePreferences.font == 0 ? "Modern" : "Classic"));
            play.setText(player != null && player.getPlayWhenReady() ? "Pause preview" : "Play preview");
            applyCaptionAppearance();
            renderCaptions();
        };
        final java.util.function.LongConsumer adjust = delta -> {
            // The new delay is normalised by PlayerSessionPolicy.offset and saved under the timing
            // key.
            subtitleDelayMs = PlayerSessionPolicy.offset(subtitleDelayMs + delta);
            PlayerUiPreferences.setInteger(this, subtitleTimingKey(), (int) subtitleDelayMs);
            if (player != null) {
                // External captions are looked up again at once; embedded ones need a seek to the
                // same position so the renderer emits cues with the new delay.
                if (selectedSubtitle != null) addonCaption = TimedSubtitles.at(externalCues,
                        PlayerSessionPolicy.subtitlePosition(player.getCurrentPosition(), subtitleDelayMs));
                else player.seekTo(player.getCurrentPosition());
            }
            refresh.run();
        };
        sync.setOnClickListener(v -> {
            step[0] = step[0] == 100L ? 500L : 100L;
            refresh.run();
        });
        sync.setOnKeyListener((v, code, event) -> {
            if (code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) adjust.accept(code == KeyEvent.KEYCODE_DPAD_LEFT ? -step[0] : step[0]);
            return true;
        });
        size.setOnKeyListener((v, code, event) -> {
            if (code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Each press moves the scale by 0.10, normalised by PlayerSessionPolicy.scale.
                subtitlePreferences.fineScale = PlayerSessionPolicy.scale(subtitlePreferences.fineScale
                        + (code == KeyEvent.KEYCODE_DPAD_LEFT ? -0.10f : 0.10f));
                subtitlePreferences.save(this);
                // Rounded to one decimal for the cloud; 1.2999 becomes 1.3.
                queueCloudPreference("subtitleScale", Math.round(subtitlePreferences.fineScale * 10) / 10.0);
                refresh.run();
            }
            return true;
        });
        font.setOnClickListener(v -> {
            // Toggles between font 0 and font 1.
            subtitlePreferences.font = 1 - subtitlePreferences.font;
            subtitlePreferences.save(this);
            queueCloudPreference("subtitleFont", subtitlePreferences.font == 0 ? "modern" : "classic");
            refresh.run();
        });
        play.setOnClickListener(v -> {
            if (player == null) return;
            if (player.getPlayWhenReady()) player.pause(); else player.play();
            refresh.run();
        });
        // Reset adjusts by the negative of the current delay, back to zero.
        TextView reset = TvUi.button(this, k, "Reset sync", v -> adjust.accept(-subtitleDelayMs));
        for (TextView child : new TextView[] {sync, size, font, play, reset}) {
            child.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23 * k);
            child.setPadding(pad, Math.round(12 * k), pad, Math.round(12 * k));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.topMargin = Math.round(6 * k);
            body.addView(child, p);
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Subtitle sync")
                .setView(body)
                .setPositiveButton("Done", null)
                .setOnDismissListener(d -> {
                    subtitleSyncDialog = null;
                    subtitleSyncHint = null;
                    syncEditing = false;
                    applyCaptionAppearance();
                    renderCaptions();
                    video.requestFocus();
                })
                .create();
        subtitleSyncDialog = dialog;
        dialog.setOnKeyListener((d, code, event) -> {
            if (code != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && code != KeyEvent.KEYCODE_MEDIA_PLAY
                    && code != KeyEvent.KEYCODE_MEDIA_PAUSE) return false;
            if (event.getAction() == KeyEvent.ACTION_UP && player != null) {
                // Pause, or play/pause while playing, pauses; anything else plays.
                if (code == KeyEvent.KEYCODE_MEDIA_PAUSE || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && player.getPlayWhenReady()) player.pause();
                else player.play();
                refresh.run();
            }
            return true;
        });
        showBottom(dialog);
        Window window = dialog.getWindow();
        if (window != null) {
            // Placed top right with no dimming, so video and captions stay visible while
            // adjusting.
            window.setGravity(Gravity.TOP | Gravity.RIGHT);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0f);
            window.setLayout(Math.round(520 * k), ViewGroup.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.x = Math.round(24 * k);
            attrs.y = Math.round(24 * k);
            window.setAttributes(attrs);
        }
        video.hideController();
        refresh.run();
        sync.requestFocus();
    }

    private void cloudConflictMenu() {
        final PlayerCloudState state = cloud;
        if (state == null) return;
        // A status starting with Marker means the conflict is about segments rather than settings.
        boolean segmentConflict = state.status().startsWith("Marker");
        showBottom(new AlertDialog.Builder(this)
                .setTitle("Selnofen.tv sync conflict")
                .setMessage(segmentConflict
                        ? "These segments changed on another device. Your edits remain saved on this TV. Choose which version to keep."
                        : "These settings changed on another device. Your edits remain saved on this TV. Choose which version to keep.")
                .setPositiveButton("Keep this TV", (d, which) -> {
                    PlayerCloudState active = cloud;
                    if (active == null) return;
                    if (segmentConflict) active.resolveSegments(true); else active.resolvePreferences(true);
                })
                .setNegativeButton("Use Selnofen.tv", (d, which) -> {
                    PlayerCloudState active = cloud;
                    if (active == null) return;
                    if (segmentConflict) {
                        // Choosing the cloud version clears the local private segments and stores
                        // the empty list before resolving.
                        manualSegments = new ArrayList<>();
                        if (player != null) PlayerSegmentStore.save(this, request.owner,
                                request.videoId, player.getDuration(), manualSegments);
                        cloud.resolveSegments(false);
                    } else active.resolvePreferences(false);
                })
                .setNeutralButton("Back", null)
                .create());
    }

    private void queueCloudPreference(String field, Object value) {
        // Never sent while cloud state is being applied.
        if (cloud != null && !applyingCloud) cloud.preference(field, value);
    }

    private void queueCloudSegments(long duration) {
        // A copy is sent, so later local edits do not change the queued list.
        if (cloud != null) cloud.segments(duration, new java.util.ArrayList<>(manualSegments));
    }

    private void applyCloudState(JSONObject cloudState) {
        // Sets applyingCloud for the whole method so preference listeners do not echo changes
        // back; the finally block clears it even on error.
        if (player == null || request == null) return;
        applyingCloud = true;
        try {
            JSONObject p = cloudState.optJSONObject("preferences");
            // Preferences apply only when the state has a positive preferences revision.
            if (cloudState.optLong("prefsRevision") > 0 && p != null) {
                // Appearance is stored for the next player open; the current layout stays.
                PlayerUiPreferences.selnofen(this, "selnofen".equals(p.optString("appearance", "classic")));
                PlayerUiPreferences.speed(this, (float) p.optDouble("speed", 1.0));
                String aspect = p.optString("aspect");
                // fill maps to mode 1, stretch to mode 2, anything else to 0.
                PlayerUiPreferences.aspect(this, "fill".equals(aspect) ? 1 : "stretch".equals(aspect) ? 2 : 0);
                PlayerUiPreferences.setInteger(this, "seek_step", PlayerSessionPolicy.seekStep(p.optInt("seekStep", 10)));
                PlayerUiPreferences.setEnabled(this, "autoplay", p.optBoolean("autoplay", true));
                PlayerUiPreferences.setEnabled(this, "auto_skip", p.optBoolean("autoSkip", false));
                // An unknown style name gives -1, raised to 0.
                PlayerUiPreferences.setInteger(this, "timeline_style", Math.max(0, java.util.Arrays.asList(PlayerCloudState.STYLES)
                        .indexOf(p.optString("timelineStyle", "classic"))));
                subtitlePreferences.font = "classic".equals(p.optString("subtitleFont")) ? 1 : 0;
                subtitlePreferences.fineScale = PlayerSessionPolicy.scale((float) p.optDouble("subtitleScale", 1.0));
                subtitlePreferences.save(this);
                // Speed, aspect and caption style are applied to the running player at once.
                player.setPlaybackSpeed(PlayerUiPreferences.speed(this));
                applyAspect();
                applyCaptionAppearance();
                renderCaptions();
            }
            JSONObject skipPreferences = cloudState.optJSONObject("skipPreferences");
            if (skipPreferences != null) {
                // Cloud skip flags, mapped onto the local segment kinds in the same order.
                String[] native_ = new String[] {"skipIntro", "skipRecap", "skipOutro", "skipPostCredits"};
                String[] canonical = new String[] {"intro", "recap", "credits", "preview"};
                // A flag missing from the cloud state counts as allowed.
                for (int i = 0; i < 4; i++)
                    allowedSkipKinds.put(canonical[i], skipPreferences.optBoolean(native_[i], true));
                // From here on activeSegment may return segments.
                skipPolicyLoaded = true;
            }
            applyWebsiteEpisodes(cloudState);
            // Segment metadata is applied only when it is for the current video.
            if (request.videoId.equals(cloudState.optString("videoId"))) {
                lastCloudMetadata = cloudState;
                cloudMetadataAppliedDuration = -1;
                applyDeferredCloudMetadata();
            }
            updateChrome();
        } finally {
            applyingCloud = false;
        }
    }

    private void applyDeferredCloudMetadata() {
        // Needs cloud metadata for the current video and a known duration, and runs only once per
        // duration.
        if (player == null || lastCloudMetadata == null || !request.videoId.equals(lastCloudMetadata.optString("videoId"))) return;
        long duration = player.getDuration();
        if (duration <= 0 || cloudMetadataAppliedDuration == duration) return;
        cloudMetadataAppliedDuration = duration;
        if (lastCloudMetadata.optBoolean("privateMarkersProjected")) {
            JSONObject state = lastCloudMetadata;
            // Cloud private segments are kept only if their duration is within 2 seconds; for
            // example, 3,601,500 ms against a local 3,600,000 ms is accepted.
            manualSegments = Math.abs(duration - state.optLong("durationMs")) <= 2000
                    ? parseSegments(state.optJSONArray("segments"), duration) : new ArrayList<>();
            cloudSegments = new ArrayList<>();
            manualDurationLoaded = duration;
            // The projected segments replace the local store for this duration.
            PlayerSegmentStore.save(this, request.owner, request.videoId, duration, manualSegments);
        }
        if (lastCloudMetadata.has("publicSegments")) publicSegments = parseSegments(
                lastCloudMetadata.optJSONArray("publicSegments"), duration);
    }

    private List<PlayerSessionPolicy.Segment> parseSegments(JSONArray items, long duration) {
        List<PlayerSessionPolicy.Segment> parsed = new ArrayList<>();
        // Reads at most 16 entries; missing times default to -1, so the validity check drops them.
        for (int i = 0; items != null && i < Math.min(16, items.length()); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            PlayerSessionPolicy.Segment segment = new PlayerSessionPolicy.Segment(item.optString("kind"), item.optLong("startMs", -1), item.optLong("endMs", -1));
            if (PlayerSessionPolicy.valid(segment, duration)) parsed.add(segment);
        }
        return parsed;
    }

    private void playerAppearance() {
        showBottom(new AlertDialog.Builder(this)
                .setTitle("Player appearance")
                .setSingleChoiceItems(new String[] {"Classic", "Selnofen · preview"},
                        PlayerUiPreferences.selnofen(this) ? 1 : 0, (d, which) -> {
                            // Saved and queued for the cloud; the layout changes only on the next
                            // open.
                            PlayerUiPreferences.selnofen(this, which == 1);
                            queueCloudPreference("appearance", which == 1 ? "selnofen" : "classic");
                            d.dismiss();
                            Toast.makeText(this, "Saved. Applies the next time the player opens.",
                                    Toast.LENGTH_LONG).show();
                        })
                .setNegativeButton("Back", null)
                .create());
    }

    private void playerSettings() {
        if (player == null) return;
        // Labels and actions are built in parallel, so a row's index selects its action.
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        labels.add("Player appearance · " + (PlayerUiPreferences.selnofen(this) ? "Selnofen · preview" : "Classic"));
        actions.add(this::playerAppearance);
        labels.add("Playback speed"); actions.add(this::playbackSpeed);
        labels.add("Aspect ratio"); actions.add(this::aspectRatio);
        labels.add("Subtitle settings"); actions.add(this::subtitleSettings);
        labels.add("Subtitle sync, font & scale"); actions.add(this::subtitleExtras);
        labels.add("Player volume"); actions.add(this::volumeMenu);
        if (audioOutputAvailable()) { labels.add("Audio output"); actions.add(this::audioOutputMenu); }
        if (softwareDecoderAvailable()) { labels.add("Decoder preference"); actions.add(this::decoderMenu); }
        labels.add("Sleep timer"); actions.add(this::sleepTimer);
        labels.add("Skip interval"); actions.add(this::seekStepMenu);
        if (selnofenChrome) { labels.add("Timeline appearance"); actions.add(this::timelineStyleMenu); }
        labels.add("Autoplay next episode · " + (PlayerUiPreferences.enabled(this, "autoplay", true) ? "On" : "Off"));
        actions.add(() -> {
            boolean enabled = !PlayerUiPreferences.enabled(this, "autoplay", true);
            PlayerUiPreferences.setEnabled(this, "autoplay", enabled);
            if (!enabled) pendingEpisodeId = "";
            queueCloudPreference("autoplay", enabled);
        });
        labels.add("Auto-skip allowed segments · " + (PlayerUiPreferences.enabled(this, "auto_skip", false) ? "On" : "Off"));
        actions.add(() -> {
            boolean enabled = !PlayerUiPreferences.enabled(this, "auto_skip", false);
            PlayerUiPreferences.setEnabled(this, "auto_skip", enabled);
            queueCloudPreference("autoSkip", enabled);
        });
        // Segment editing and restart need a known duration and a non-live stream.
        if (!player.isCurrentMediaItemLive() && player.getDuration() > 0) {
            labels.add("Edit skip segments"); actions.add(this::segmentMenu);
            labels.add("Restart video"); actions.add(this::restartVideo);
        }
        if (request.sources.size() > 1) { labels.add("Sources"); actions.add(this::sourcesMenu); }
        if (qualitySources().size() > 1 || adaptiveQualityCount() > 1) { labels.add("Quality"); actions.add(this::qualityMenu); }
        if (!player.isCurrentMediaItemLive() && episodesAvailable()) { labels.add("Episodes"); actions.add(this::episodesMenu); }
        if (!player.isCurrentMediaItemLive() && chapters.size() > 1) { labels.add("Chapters"); actions.add(this::chaptersMenu); }
        if (rendered) { labels.add("Grab frame"); actions.add(this::grabFrame); }
        File frameFolder = grabFolder(request.owner);
        // Any file in the folder enables Saved frames, even though the list shows only
        // timestamp-named images.
        File[] frames = frameFolder.listFiles();
        if (frames != null && frames.length > 0) {
            labels.add("Saved frames"); actions.add(this::savedFrames);
        }
        labels.add("Playback information"); actions.add(this::playbackInfo);
        labels.add("Open title in Stremio"); actions.add(this::stremio);
        labels.add("Share title QR"); actions.add(this::titleQr);
        if (cloud != null && cloud.status().contains("conflict")) {
            labels.add("Review Selnofen.tv sync conflict"); actions.add(this::cloudConflictMenu);
        }
        if (cloud != null) {
            labels.add("Save player settings to Selnofen.tv · " + cloud.status());
            actions.add(() -> {
                try {
                    // Queues every field of the local snapshot, then refreshes, so a failed upload
                    // is retried in the background.
                    JSONObject patch = PlayerCloudState.snapshot(this);
                    for (java.util.Iterator<String> keys = patch.keys(); keys.hasNext();) {
                        String field = keys.next();
                        cloud.preference(field, patch.get(field));
                    }
                    cloud.refresh();
                    Toast.makeText(this, "Saved locally. Account sync will retry in the background.",
                            Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {}
            });
            if (!manualSegments.isEmpty()) {
                labels.add("Save my segments to Selnofen.tv");
                actions.add(() -> queueCloudSegments(player.getDuration()));
            }
        }
        showBottom(new AlertDialog.Builder(this)
                .setTitle("Player settings")
                .setItems(labels.toArray(new String[0]), (d, which) -> actions.get(which).run())
                .setNegativeButton("Back", null)
                .create());
    }

    private void playbackSpeed() {
        if (player == null) return;
        String[] labels = new String[PlayerChromePolicy.SPEEDS.length];
        // Row 2 is ticked when the speed matches no listed value.
        int current = 2;
        for (int i = 0; i < labels.length; i++) {
            float value = PlayerChromePolicy.SPEEDS[i];
            // Uses the float's own text; 1.25 becomes "1.25×" and 1.0 becomes "1.0×".
            labels[i] = String.format(Locale.US, "%s×", value);
            // Speeds within 0.01 of a listed value count as a match.
            if (Math.abs(player.getPlaybackParameters().speed - value) < 0.01f) current = i;
        }
        showBottom(new AlertDialog.Builder(this).setTitle("Playback speed")
                .setSingleChoiceItems(labels, current, (d, which) -> {
                    if (player == null) return;
                    float selected = PlayerChromePolicy.SPEEDS[which];
                    player.setPlaybackSpeed(selected);
                    PlayerUiPreferences.speed(this, selected);
                    updateChrome(); d.dismiss(); video.requestFocus();
                }).setNegativeButton("Back", null).create());
    }

    private void applyAspect() {
        int mode = PlayerUiPreferences.aspect(this);
        // Mode 1 zooms, mode 2 stretches to fill, anything else fits.
        video.setResizeMode(mode == 1 ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM :
                mode == 2 ? AspectRatioFrameLayout.RESIZE_MODE_FILL : AspectRatioFrameLayout.RESIZE_MODE_FIT);
    }

    private void aspectRatio() {
        showBottom(new AlertDialog.Builder(this).setTitle("Aspect ratio")
                .setSingleChoiceItems(PlayerChromePolicy.ASPECTS, PlayerUiPreferences
                        .aspect(this), (dialog, which) -> {
                    PlayerUiPreferences.aspect(this, which);
                    // The row index also picks the cloud name: fit, fill or stretch.
                    queueCloudPreference("aspect", new String[]{"fit", "fill", "stretch"}[which]);
                    applyAspect();
                    dialog.dismiss();
                    video.requestFocus();
                }).setNegativeButton("Back", null).create());
    }

    private void restartVideo() {
        // Non-seekable streams cannot restart, so only a message is shown.
        if (player == null || !player.isCurrentMediaItemSeekable()) {
            Toast.makeText(this, "This stream cannot seek to the beginning.", Toast.LENGTH_LONG)
                    .show();
            return;
        }
        showBottom(new AlertDialog.Builder(this).setTitle("Restart video?")
                .setMessage("Start this video again from the beginning?")
                .setPositiveButton("Restart", (dialog, which) -> {
                    if (player != null) {
                        player.seekTo(0);
                        player.play();
                        video.requestFocus();
                    }
                }).setNegativeButton("Back", null).create());
    }

    private void sleepTimer() {
        int[] minutes = {0, 5, 15, 30, 45, 60, 90, 120};
        int selected = 0;
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < minutes.length; i++) {
            labels.add(minutes[i] == 0 ? "Off"
                    : minutes[i] + " minutes");
            // A minute row is ticked only when end-of-episode is not chosen.
            if (!sleepAtEpisodeEnd && sleepMinutes == minutes[i]) selected = i;
        }
        // End of episode is offered only when a next episode exists and the stream is not live.
        boolean episodeRunning = adjacentEpisode(1) != null
                && player != null && !player.isCurrentMediaItemLive();
        if (episodeRunning) {
            labels.add("End of episode");
            if (sleepAtEpisodeEnd) selected = labels.size() - 1;
        }
        // Shows the remaining time next to the title while a timer runs.
        String status = sleepDeadline > 0
                ? " · " + PlayerChromePolicy.time(Math.max(0,
                sleepDeadline - SystemClock.elapsedRealtime())) + " left"
                : "";
        showBottom(new AlertDialog.Builder(this).setTitle("Sleep timer" + status)
                .setSingleChoiceItems(labels.toArray(new String[0]), selected,
                        (dialog, which) -> {
                            // The entry after the minute choices stops at the end of the episode
                            sleepAtEpisodeEnd = which == minutes.length;
                            // End of episode sets no minute timer, and any pending episode start
                            // is cancelled.
                            sleepMinutes = sleepAtEpisodeEnd ? 0 : minutes[which];
                            sleepDeadline = PlayerChromePolicy.sleepDeadline(
                                    SystemClock.elapsedRealtime(), sleepMinutes);
                            if (sleepAtEpisodeEnd) pendingEpisodeId = "";
                            updateChrome(); dialog.dismiss(); video.requestFocus();
                            Toast.makeText(this, sleepAtEpisodeEnd
                                            ? "Playback will stop after this episode."
                                            : sleepMinutes == 0 ? "Sleep timer off."
                                            : "Playback will pause in " + sleepMinutes
                                            + " minutes. Leaving the player cancels this timer.",
                                    Toast.LENGTH_LONG).show();
                        }).setNegativeButton("Back", null).create());
    }

    private static String formatInfo(Format format, boolean audio) {
        // A missing format reads "Not available yet".
        if (format == null) return "Not available yet";
        StringBuilder value = new StringBuilder(PlayerChromePolicy.mime(
                format.sampleMimeType));
        // Audio shows channels, rate and language; video shows size and frame rate; bitrate is
        // added to both when known. A video format might read "… · 1920×1080 · 23.98 fps · 8.5
        // Mb/s".
        if (audio) {
            if (format.channelCount > 0)
                value.append(" · ").append(format.channelCount).append(" channels");
            if (format.sampleRate > 0)
                value.append(" · ").append(format.sampleRate).append(" Hz");
            String language = PlayerChromePolicy.language(format.language);
            if (!language.isEmpty()) value.append(" · ").append(language);
        } else {
            if (format.width > 0 && format.height > 0)
                value.append(" · ").append(format.width).append('×')
                        .append(format.height);
            if (format.frameRate > 0)
                value.append(" · ").append(String.format(
                        java.util.Locale.US, "%.2f fps", format.frameRate));
        }
        if (format.bitrate > 0)
            value.append(" · ").append(String.format(java.util.Locale.US,
                    "%.1f Mb/s", format.bitrate / 1_000_000f));
        return value.toString();
    }

    private void playbackInfo() {
        if (player == null) return;
        String info = "Video\n" + formatInfo(player.getVideoFormat(), false)
                + (videoDecoderName.isEmpty() ? "" : "\nDecoder · " + videoDecoderName)
                + "\n\nAudio\n"
                + formatInfo(player.getAudioFormat(), true)
                + "\n\nPlayback speed\n" + player.getPlaybackParameters().speed + "×"
                + "\n\nBuffered ahead\n" + PlayerChromePolicy.time(Math.max(0,
                player.getBufferedPosition() - player.getCurrentPosition()));
        showBottom(new AlertDialog.Builder(this).setTitle("Playback information")
                .setMessage(info).setPositiveButton("Done", null).create());
    }

    private void updateChrome() {
        // Chrome views exist only in the Selnofen layout.
        if (!selnofenChrome || player == null) return;
        // Builds the metadata line from the current formats; before they are known it reads
        // "Loading video details".
        Format video_format = player.getVideoFormat();
        Format audio_format = player.getAudioFormat();
        String quality = video_format != null && video_format.height > 0
                ? video_format.height + "p" : "Loading video details";
        if (video_format != null && video_format.colorInfo != null) {
            // PQ transfer is labelled HDR10 and HLG transfer HLG.
            if (video_format.colorInfo.colorTransfer == C.COLOR_TRANSFER_ST2084)
                quality += " · HDR10";
            else if (video_format.colorInfo.colorTransfer == C.COLOR_TRANSFER_HLG)
                quality += " · HLG";
        }
        String audio = audio_format == null ? "" : PlayerChromePolicy.mime(
                audio_format.sampleMimeType);
        // Audio MIME types lose their "audio/" prefix and are upper-cased; unknown formats are
        // left out.
        if (!audio.isEmpty() && !"Unknown format".equals(audio))
            audio = audio.replace("audio/", "").toUpperCase(java.util.Locale.US);
        else audio = "";
        ((TextView) video.findViewById(R.id.selnofen_player_metadata)).setText(
                quality + (audio.isEmpty() ? "" : " · " + audio));
        long duration = player.getDuration();
        long position = player.getCurrentPosition();
        TextView ends = video.findViewById(R.id.selnofen_player_ends);
        if (duration > 0) {
            // The end time is now plus the remaining time adjusted for speed by
            // PlayerChromePolicy.wallRemaining.
            long wall = System.currentTimeMillis() + PlayerChromePolicy.wallRemaining(
                    position, duration, player.getPlaybackParameters().speed);
            // Uses a 24-hour or 12-hour pattern from settings, else the system time format.
            java.text.DateFormat clock = "24h".equals(Prefs.clockFormat())
                    ? new java.text.SimpleDateFormat("HH:mm", Ui.locale())
                    : "12h".equals(Prefs.clockFormat())
                    ? new java.text.SimpleDateFormat("h:mm a", Ui.locale())
                    : android.text.format.DateFormat.getTimeFormat(this);
            ends.setText(player.getPlayWhenReady() ? "Ends " + clock.format(new java.util.Date(wall)) : "Paused");
        } else ends.setText(player.isCurrentMediaItemLive() ? "LIVE" : "");
        video.findViewById(R.id.selnofen_player_restart).setEnabled(player.isCurrentMediaItemSeekable());
        // Remaining sleep time is rounded up; for example, 61,000 ms gives (61,000 + 59,999) /
        // 60,000 = 2, shown as "Sleep · 2m".
        TextView sleep = video.findViewById(R.id.selnofen_player_sleep);
        // Remaining sleep time rounded up to whole minutes
        sleep.setText(sleepAtEpisodeEnd ? "Sleep · End"
                : sleepDeadline > 0 ? "Sleep · " + ((Math.max(0,
                sleepDeadline - SystemClock.elapsedRealtime()) + 59999) / 60000) + "m"
                : "Sleep");
        boolean live = player.isCurrentMediaItemLive();
        int audioTracks = 0;
        // The audio button is shown only when the stream has a supported audio track.
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_AUDIO)
                for (int i = 0; i < group.length; i++)
                    if (group.isTrackSupported(i)) audioTracks++;
        }
        video.findViewById(androidx.media3.ui.R.id.exo_audio_track).setVisibility(
                audioTracks > 0 ? View.VISIBLE : View.GONE);
        video.findViewById(R.id.selnofen_player_sources).setVisibility(request.sources.size() > 1
                ? View.VISIBLE : View.GONE);
        video.findViewById(R.id.selnofen_player_quality).setVisibility(
                qualitySources().size() > 1 || adaptiveQualityCount() > 1
                        ? View.VISIBLE : View.GONE);
        video.findViewById(R.id.selnofen_player_episodes).setVisibility(!live
                && episodesAvailable() ? View.VISIBLE : View.GONE);
        video.findViewById(R.id.selnofen_player_chapters).setVisibility(
                !live && chapters.size() > 1 ? View.VISIBLE : View.GONE);
        video.findViewById(R.id.selnofen_player_grab).setVisibility(
                rendered ? View.VISIBLE : View.GONE);
        video.findViewById(R.id.selnofen_player_previous).setVisibility(!live
                && adjacentEpisode(-1) != null ? View.VISIBLE : View.GONE);
        video.findViewById(R.id.selnofen_player_next).setVisibility(!live
                && adjacentEpisode(1) != null ? View.VISIBLE : View.GONE);
        // Segment editing is shown only for non-trailer, non-live streams with a known duration.
        video.findViewById(R.id.selnofen_player_segments).setVisibility(!request.trailer()
                && !live && duration > 0 ? View.VISIBLE : View.GONE);
        View timeline = video.findViewById(androidx.media3.ui.R.id.exo_progress);
        // Live streams hide the timeline and take it out of focus.
        timeline.setVisibility(live ? View.GONE : View.VISIBLE);
        timeline.setFocusable(!live);
        // The custom timeline draws chapters, segments, the draft segment and the chosen style.
        if (timeline instanceof PlayerTimelineView) ((PlayerTimelineView) timeline).decorate(
                chapters, segments, editingSegment,
                PlayerUiPreferences.integer(this, "timeline_style", 0), player.isPlaying());
    }

    private TextView addButton(String text, Runnable action) {
        TextView button = TvUi.button(this, k, text, v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Buttons are added to the error panel in call order.
        params.topMargin = 14;
        error.addView(button, params);
        return button;
    }

    private void stremio() {
        try {
            // Opens the title's detail page in the Stremio app by package; any failure to launch
            // shows the error panel instead.
            Intent direct = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "stremio:///detail/" + request.type + "/" + request.videoId.split(":")[0]
                            + "/" + request.videoId))
                    .setPackage("com.stremio.one");
            startActivity(direct); finish();
        } catch (Exception e) {
            fail("Stremio is not installed. Choose another stream.");
        }
    }

    private void tracks(int type) {
        // Text tracks go through add-on discovery first; audio lists only the player's own tracks.
        if (type == C.TRACK_TYPE_TEXT) subtitleMenu();
        else trackChoices(type, Collections.emptyList());
    }

    private void trackChoices(int type, List<AddonSubtitles.Option> addonOptions) {
        if (player == null) return;
        // Playback is paused while the menu is open and resumed on dismiss only if it was running.
        long capture = dialogPlayback.capture(player.getPlayWhenReady());
        player.pause();
        List<String> labels = new ArrayList<>();
        List<TrackSelectionOverride> overrides = new ArrayList<>();
        // Row 0 is off for subtitles and automatic for audio; its null override clears the
        // selection.
        labels.add(type == C.TRACK_TYPE_TEXT ? "Subtitles off" : "Automatic");
        overrides.add(null);
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != type) continue;
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue;
                Format format = group.getTrackFormat(i);
                // The label is the track label, else its language, else "Track n".
                String label = format.label != null ? format.label : format.language != null
                        ? format.language : "Track " + (i + 1);
                // The English language name is appended unless it equals the label or the language
                // is "und".
                if (format.language != null && !format.language.equals("und")) {
                    String language = java.util.Locale.forLanguageTag(format.language)
                            .getDisplayLanguage(java.util.Locale.ENGLISH);
                    if (!language.isEmpty() && !label.equalsIgnoreCase(language))
                        label += " · " + language;
                }
                labels.add((group.isTrackSelected(i) ? "✓ " : "") + label);
                overrides.add(new TrackSelectionOverride(group.getMediaTrackGroup(), i));
            }
        }
        // sourceOptions stays aligned with labels and overrides; embedded rows hold null.
        List<AddonSubtitles.Option> sourceOptions = new ArrayList<>();
        for (int i = 0; i < overrides.size(); i++) sourceOptions.add(null);
        List<AddonSubtitles.Option> sortedAddonOptions = new ArrayList<>(addonOptions);
        // AI subtitles first, then Selnofen's own, then the rest
        sortedAddonOptions.sort(java.util.Comparator.comparingInt(option ->
                !option.aiEndpoint.isEmpty() ? 0
                        : option.label.startsWith("Selnofen Subtitles ·") ? 1 : 2));
        // Add-on options are inserted after row 0, so they come before the embedded tracks.
        int firstAddon = 1;
        for (AddonSubtitles.Option option : sortedAddonOptions) {
            // An option is ticked when its AI endpoint or its URL matches the selected subtitle.
            boolean selected = selectedSubtitle != null
                    && (!option.aiEndpoint.isEmpty()
                    && option.aiEndpoint.equals(selectedSubtitle.aiEndpoint)
                    || !option.url.isEmpty() && option.url.equals(selectedSubtitle.url));
            labels.add(firstAddon, (selected ? "✓ " : "") + option.label);
            overrides.add(firstAddon, null);
            sourceOptions.add(firstAddon, option);
            firstAddon++;
        }
        // For non-trailer subtitles, rows 1 and 2 become the translate and language entries,
        // pushing the rest down. A list then reads: off, translate, language, add-ons, embedded
        // tracks.
        boolean translation = type == C.TRACK_TYPE_TEXT && !request.trailer();
        if (translation) {
            String target = subtitlePreferences.translationTarget;
            labels.add(1, "Translate with Selnofen");
            overrides.add(1, null); sourceOptions.add(1, null);
            labels.add(2, "Add-on translation language · " + (target.isEmpty()
                    ? "Selnofen.tv setting" : SubtitleSelection.name(target)));
            overrides.add(2, null); sourceOptions.add(2, null);
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(type == C.TRACK_TYPE_TEXT
                        ? "Subtitles · embedded & add-ons" : "Audio")
                .setItems(labels.toArray(new String[0]), (d, which) -> {
                    if (player == null) return;
                    if (translation && which == 1) {
                        directSubtitleMenu(addonOptions); return;
                    }
                    if (translation && which == 2) {
                        translationLanguage(); return;
                    }
                    if (type == C.TRACK_TYPE_TEXT) {
                        // Any text choice stops the add-on worker and clears external captions
                        // before applying the new one.
                        stopSubtitleWorker();
                        selectedSubtitle = null; externalCues = Collections.emptyList();
                        addonCaption = ""; subtitleStatus.setVisibility(View.GONE);
                        manualSubtitleChoice = true; subtitlesOff = which == 0;
                        selectedSubtitleLanguage = ""; selectedSubtitleLabel = "";
                        textTrackApplied = true;
                        // Embedded rows remember language and label, so applyManualTracks can
                        // restore them after a rebuild.
                        if (overrides.get(which) != null) {
                            Format format = overrides.get(which).mediaTrackGroup.getFormat(
                                    overrides.get(which).trackIndices.get(0));
                            selectedSubtitleLanguage = PlayerChromePolicy.language(format.language);
                            selectedSubtitleLabel = format.label == null ? "" : format.label;
                        }
                        // Off also clears the current embedded cues at once.
                        if (which == 0) embeddedCues = Collections.emptyList();
                        // Add-on rows switch to the add-on loader and skip the player track change
                        // below.
                        if (sourceOptions.get(which) != null) {
                            selectedSubtitleLanguage = PlayerChromePolicy.language(sourceOptions.get(which).language);
                            selectAddonSubtitle(sourceOptions.get(which));
                            return;
                        }
                    }
                    // Overrides of this type are cleared; text is disabled only for row 0.
                    TrackSelectionParameters.Builder parameters = player.getTrackSelectionParameters()
                            .buildUpon().clearOverridesOfType(type).setTrackTypeDisabled(
                                    type, type == C.TRACK_TYPE_TEXT && which == 0);
                    if (overrides.get(which) != null) parameters.addOverride(overrides.get(which));
                    if (type == C.TRACK_TYPE_AUDIO) {
                        // Automatic clears the manual audio choice; a track row stores its
                        // language and label.
                        manualAudioChoice = overrides.get(which) != null;
                        selectedAudioLanguage = ""; selectedAudioLabel = "";
                        if (manualAudioChoice) {
                            Format format = overrides.get(which).mediaTrackGroup.getFormat(
                                    overrides.get(which).trackIndices.get(0));
                            selectedAudioLanguage = PlayerChromePolicy.language(format.language);
                            selectedAudioLabel = format.label == null ? "" : format.label;
                        }
                        audioTrackApplied = true;
                    }
                    player.setTrackSelectionParameters(parameters.build());
                    renderCaptions();
                }).setOnDismissListener(d -> {
                    if (player != null && dialogPlayback.shouldResume(capture)) player.play();
                    video.requestFocus();
                }).create();
        showBottom(dialog);
    }

    private void directSubtitleMenu(List<AddonSubtitles.Option> found) {
        // Fixtures and trailers have no translation.
        if (fixtureMode() || request.trailer()) return;
        if (!SelnofenAccount.ready()) {
            Toast.makeText(this, "AI translation uses optional Selnofen cloud access. Existing subtitles remain available for free.", Toast.LENGTH_LONG).show();
            return;
        }
        // Manual translation cancels any auto-selection and blocks it from running later.
        cancelAutoSubtitles();
        autoSubtitleAttempted = true;
        final Request owner = request;
        // Cancel bumps the generation, so a late language list is ignored.
        final int menu = ++subtitleMenuGeneration;
        final AlertDialog loading = new AlertDialog.Builder(this)
                .setMessage("Loading Selnofen translation languages…")
                .setNegativeButton("Cancel", (dialog, which) -> subtitleMenuGeneration++)
                .create();
        loading.setOnCancelListener(dialog -> subtitleMenuGeneration++);
        showBottom(loading);
        subtitleDiscovery = new Thread(() -> {
            try {
                List<String> languages = DirectSubtitles.targets(owner.owner);
                main.post(() -> {
                    if (menu != subtitleMenuGeneration || owner != request
                            || player == null || isFinishing()) return;
                    loading.dismiss();
                    if (languages.isEmpty()) return;
                    String[] names = languages.stream()
                            .map(SubtitleSelection::name).toArray(String[]::new);
                    showBottom(new AlertDialog.Builder(this)
                            .setTitle("Translate with Selnofen")
                            .setSingleChoiceItems(names, languages.indexOf(subtitlePreferences.translationTarget), (dialog, index) -> {
                                dialog.dismiss();
                                String language = languages.get(index);
                                subtitlePreferences.translationTarget = language;
                                subtitlePreferences.save(this);
                                // A null source tells the translator to read embedded subtitles
                                // first.
                                translateDirectSubtitle(owner, found, null, language);
                            })
                            .setNegativeButton("Cancel", null)
                            .create());
                });
            } catch (Exception failure) {
                main.post(() -> {
                    if (menu != subtitleMenuGeneration || owner != request
                            || player == null || isFinishing()) return;
                    loading.dismiss();
                    subtitleStatus.setText(directSubtitleError(failure));
                    subtitleStatus.setVisibility(View.VISIBLE);
                });
            }
        }, "selnofen-subtitle-languages");
        subtitleDiscovery.start();
    }

    private void chooseDirectSubtitle(Request owner, List<AddonSubtitles.Option> direct,
                                      String language, boolean embedded) {
        List<AddonSubtitles.Option> choices = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (AddonSubtitles.Option option : direct) {
            // Only options with a URL can be downloaded and translated.
            if (!option.url.isEmpty()) choices.add(option);
        }
        // English sources come first, then sources already in the target language, then the rest;
        // the sort is stable within each group.
        choices.sort(Comparator.comparingInt(option -> {
            String source = DirectSubtitles.sourceLanguage(option.language);
            if ("en".equals(source)) return 0;
            if (language.equals(source)) return 1;
            return 2;
        }));
        for (AddonSubtitles.Option option : choices) labels.add(option.label);
        // With nothing usable, the status explains whether embedded reading failed or nothing
        // existed.
        if (choices.isEmpty()) {
            subtitleStatus.setVisibility(View.VISIBLE);
            subtitleStatus.setText(embedded
                    ? "Could not read embedded subtitles. No add-on subtitle is available."
                    : "No text subtitle in the video or installed add-ons.");
            return;
        }
        subtitleStatus.setVisibility(View.GONE);
        showBottom(new AlertDialog.Builder(this)
                .setTitle(embedded ? "Embedded subtitle unavailable · choose an add-on track"
                        : "Choose an add-on subtitle")
                .setItems(labels.toArray(new String[0]), (dialog, index) -> {
                    if (owner == request && player != null) {
                        translateDirectSubtitle(owner, direct, choices.get(index), language);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create());
    }

    private void translateDirectSubtitle(Request owner, List<AddonSubtitles.Option> direct,
                                         AddonSubtitles.Option source, String language) {
        // Runs only for the current request with a player present.
        if (owner != request || player == null) return;
        stopSubtitleWorker();
        // Captured after stopSubtitleWorker bumped it, so this run owns the new generation.
        final int generation = subtitleGeneration;
        final AtomicReference<Future<List<TimedSubtitles.Cue>>>
                cacheTask = new AtomicReference<>();
        // Duration and position are read here on the main thread, before the worker starts.
        final long duration = player.getDuration();
        final long position = player.getCurrentPosition();
        final SubtitleProgress progress = new SubtitleProgress();
        subtitleStatus.setText(source == null
                ? "Reading embedded subtitles near playback…" : "Loading add-on subtitle…");
        subtitleStatus.setVisibility(View.VISIBLE);
        subtitleWorker = new Thread(() -> {
            // One executor runs previews one after another; it is shut down when the worker ends.
            ExecutorService previewWorkers = Executors.newSingleThreadExecutor();
            try {
                EmbeddedSubtitleReader.Result embedded = null;
                boolean embeddedFailed = false;
                boolean savedForTarget = false;
                List<TimedSubtitles.Cue> saved = null;
                String subtitleLanguage = language;
                if (source == null) {
                    try {
                        int[] previews = {0};
                        StremioStreams.Source playbackSource = owner.source;
                        // Each cache lookup runs as a future on its own thread; a hit completes
                        // the subtitles at once from the main thread.
                        MatroskaSubtitleIndex.CacheLookup cache = (fileKey, trackLength, key) -> {
                            FutureTask<List<TimedSubtitles.Cue>> task = new FutureTask<>(() -> {
                                List<TimedSubtitles.Cue> cached = DirectSubtitles.cached(
                                        owner.owner, owner.videoId, language, fileKey, trackLength, key);
                                if (cached != null) {
                                    main.post(() -> completeDirectSubtitles(generation, language,
                                            progress, cached, true));
                                }
                                return cached;
                            });
                            cacheTask.set(task);
                            new Thread(task, "selnofen-subtitle-cache").start();
                            return task;
                        };
                        Consumer<EmbeddedSubtitleReader.Result> previewSink = readResult -> {
                            // Only the first two preview chunks are translated.
                            if (previews[0]++ >= 2) return;
                            previewWorkers.execute(() ->
                                    translateSubtitlePreview(owner, readResult, language, generation,
                                            progress, cacheTask.get()));
                        };
                        try {
                        embedded = EmbeddedSubtitleReader.read(
                                playbackSource, language, duration, position, cache, previewSink,
                                percent -> main.post(() -> {
                                    if (!subtitleActive(generation) || progress.started
                                            || progress.finished) return;
                                    subtitleStatus.setText("Reading embedded subtitles · "
                                            + percent + "%");
                                }));
                        } catch (IOException recoverable) {
                            // A read failure falls back to add-on subtitles unless the worker was cancelled.
                            if (Thread.currentThread().isInterrupted()) return;
                            embeddedFailed = true;
                        }
                    } catch (InterruptedException stopped) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    try {
                        // If the reader returned a translated track, it is used as saved;
                        // otherwise the cache is awaited for up to 8 seconds.
                        if (embedded != null && embedded.translated) {
                            saved = embedded.cues;
                        } else {
                            saved = awaitSavedSubtitles(cacheTask.get());
                        }
                        // Saved target cues win; otherwise raw embedded cues keep their language;
                        // with neither, add-on subtitles are searched.
                        if (saved != null) {
                            subtitleLanguage = language;
                            savedForTarget = true;
                        } else if (embedded != null) {
                            saved = embedded.cues;
                            subtitleLanguage = embedded.language;
                        } else {
                            findDirectSubtitleFallback(owner, direct, language,
                                    embeddedFailed, generation);
                            return;
                        }
                    } catch (InterruptedException stopped) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                } else {
                    // An add-on source is downloaded and parsed, and its language normalised.
                    saved = TimedSubtitles.parse(AddonSubtitles.text(source.url, source.language));
                    subtitleLanguage = DirectSubtitles.sourceLanguage(source.language);
                }
                List<TimedSubtitles.Cue> cues = saved;
                if (Thread.currentThread().isInterrupted()) return;
                // Unsaved cues in the target language are normalised through an SRT round trip;
                // others are sent for translation with status and partial callbacks.
                if (!savedForTarget) {
                    if (language.equals(subtitleLanguage)) {
                        cues = TimedSubtitles.parse(DirectSubtitles.srt(saved));
                    } else {
                        String originalSrt = DirectSubtitles.srt(saved);
                        main.post(() -> {
                            if (subtitleActive(generation) && !progress.started
                                    && !progress.finished) {
                                subtitleStatus.setText("Sending subtitle to Selnofen…");
                            }
                        });
                        cues = DirectSubtitles.translate(
                                owner.owner, owner.videoId, originalSrt, subtitleLanguage, language,
                                status -> main.post(() -> {
                                    if (subtitleActive(generation) && !progress.started
                                            && !progress.finished) subtitleStatus.setText(status);
                                }),
                                translated -> main.post(() -> showSubtitleProgress(
                                        generation, language, progress, translated, false)));
                    }
                }
                List<TimedSubtitles.Cue> finalCues = cues;
                boolean finalSaved = savedForTarget;
                main.post(() -> completeDirectSubtitles(
                        generation, language, progress, finalCues, finalSaved));
            } catch (InterruptedException stopped) {
                Thread.currentThread().interrupt();
            } catch (Exception failure) {
                main.post(() -> {
                    if (!subtitleActive(generation) || progress.finished) return;
                    progress.finished = true;
                    subtitleStatus.setText(directSubtitleError(failure));
                    subtitleStatus.setVisibility(View.VISIBLE);
                });
            } finally {
                // Stops previews and cancels any cache lookup still running, whatever the outcome.
                previewWorkers.shutdownNow();
                Future<List<TimedSubtitles.Cue>> pending = cacheTask.get();
                if (pending != null) pending.cancel(true);
            }
        }, "selnofen-subtitle-translation");
        subtitleWorker.start();
    }

    private static List<TimedSubtitles.Cue> awaitSavedSubtitles(
            Future<List<TimedSubtitles.Cue>> task) throws InterruptedException {
        // No lookup counts as no saved translation.
        if (task == null) return null;
        try {
            // A failed, timed-out or cancelled lookup counts as a miss.
            return task.get(8, TimeUnit.SECONDS);
        } catch (ExecutionException | TimeoutException | CancellationException failure) {
            return null;
        }
    }

    private void translateSubtitlePreview(
            Request owner, EmbeddedSubtitleReader.Result source, String language,
            int generation, SubtitleProgress progress,
            Future<List<TimedSubtitles.Cue>> cacheTask) {
        try {
            // A preview is skipped when a saved translation exists, since that replaces it.
            if (awaitSavedSubtitles(cacheTask) != null) return;
            String srt = DirectSubtitles.srt(source.cues);
            Consumer<List<TimedSubtitles.Cue>> partial = partialSubtitles -> main.post(() ->
                    showSubtitleProgress(generation, language, progress, partialSubtitles, true));
            // Preview text already in the target language is shown as is.
            if (language.equals(source.language)) {
                partial.accept(TimedSubtitles.parse(srt));
                return;
            }
            // Partial results and the final preview translation go through the same display path.
            partial.accept(DirectSubtitles.translate(owner.owner, owner.videoId, srt, source.language, language,
                    status -> {}, partial));
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
            // The full-track translation retains the user-visible progress and error state.
        }
    }

    private void completeDirectSubtitles(
            int generation, String language, SubtitleProgress progress,
            List<TimedSubtitles.Cue> cues, boolean saved) {
        // The first final result or error wins; later ones are ignored.
        if (!subtitleActive(generation) || progress.finished) return;
        progress.finished = true;
        applyDirectSubtitles(language, cues);
        subtitleStatus.setVisibility(View.VISIBLE);
        subtitleStatus.setText(saved ? "Saved Selnofen subtitles ready" : "Selnofen subtitles ready");
        // The ready message hides after 5 seconds unless a newer run took over.
        main.postDelayed(() -> {
            if (subtitleActive(generation)) subtitleStatus.setVisibility(View.GONE);
        }, 5_000);
    }

    private void showSubtitleProgress(
            int generation, String language, SubtitleProgress progress,
            List<TimedSubtitles.Cue> cues, boolean preview) {
        // Empty lists and results of stale or finished runs are ignored.
        if (!subtitleActive(generation) || progress.finished || cues.isEmpty()) return;
        // Preview cues are merged with earlier previews, while a translated list replaces the last
        // one; translated cues then win over previews.
        if (preview) progress.preview = TimedSubtitles.prefer(cues, progress.preview);
        else progress.translated = cues;
        List<TimedSubtitles.Cue> visible = TimedSubtitles.prefer(
                progress.translated, progress.preview);
        // Before the first display, a cue must be active now or start within 45 seconds. At a
        // delayed position of 60,000 ms, a cue from 100,000 ms qualifies and one from 110,000 ms
        // does not.
        if (!progress.started) {
            long visibleAt = PlayerSessionPolicy.subtitlePosition(
                    player.getCurrentPosition(), subtitleDelayMs);
            boolean activeCueReady = visible.stream().anyMatch(cue ->
                    cue.end > visibleAt && cue.start <= visibleAt + 45_000L);
            if (!activeCueReady) return;
        }
        applyDirectSubtitles(language, visible);
        if (!progress.started) {
            progress.started = true;
            subtitleStatus.setText("Selnofen subtitles started");
            subtitleStatus.setVisibility(View.VISIBLE);
            main.postDelayed(() -> {
                if (subtitleActive(generation) && !progress.finished) {
                    subtitleStatus.setVisibility(View.GONE);
                }
            }, 5_000);
        }
    }

    private void findDirectSubtitleFallback(
            Request owner, List<AddonSubtitles.Option> initial, String language,
            boolean embeddedFailed, int generation) {
        List<AddonSubtitles.Option> direct = initial;
        // Runs on the worker thread; with no list from the menu, add-ons are searched for the
        // target language.
        if (direct == null) {
            main.post(() -> {
                if (!subtitleActive(generation)) return;
                subtitleStatus.setText("Looking for subtitles in installed add-ons…");
                subtitleStatus.setVisibility(View.VISIBLE);
            });
            try {
                direct = AddonSubtitles.discover(
                        owner.owner, owner.type, owner.videoId, owner.source, language);
            } catch (InterruptedException stopped) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception fallbackFailed) {
                // A failed search counts as an empty list, which chooseDirectSubtitle reports.
                direct = Collections.emptyList();
            }
        }
        List<AddonSubtitles.Option> fallback = direct;
        // The choice list opens on the main thread only while the run is current.
        main.post(() -> {
            if (subtitleActive(generation)) {
                chooseDirectSubtitle(owner, fallback, language, embeddedFailed);
            }
        });
    }

    private void applyDirectSubtitles(String language, List<TimedSubtitles.Cue> cues) {
        // Switches to a synthetic AI option with no URL when needed, disabling embedded text so
        // the two never show together.
        if (selectedSubtitle == null || !selectedSubtitle.url.isEmpty() || !language.equals(selectedSubtitleLanguage)) {
            selectedSubtitle = new AddonSubtitles.Option("Selnofen AI", "", "", language);
            selectedSubtitleLanguage = language;
            selectedSubtitleLabel = "Selnofen AI";
            manualSubtitleChoice = true;
            textTrackApplied = true;
            subtitlesOff = false;
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
        }
        externalCues = cues;
        // Shows the current line at once instead of waiting for captionTick.
        addonCaption = TimedSubtitles.at(cues, PlayerSessionPolicy.subtitlePosition(player.getCurrentPosition(), subtitleDelayMs));
        renderCaptions();
    }

    private static String directSubtitleError(Exception exception) {
        // Errors without an account failure code fall through to the default message.
        String code = exception instanceof AccountHttp.Failure ? ((AccountHttp.Failure) exception).code : "";
        switch (code) {
            case "supporter_required":
                return "An active Selnofen Supporter membership is required.";
            case "account_link_required":
            case "authentication_required":
                return "Reconnect your Selnofen account in Stremio & Selnofen.";
            case "invalid_source_subtitle":
                return "The source subtitle could not be used.";
            case "subtitle_source_too_large": return "This subtitle is too large to translate.";
            case "translation_pending":
                return "The translation is still running. Select the same subtitle again to check it.";
            case "rate_limited":
                return "Selnofen subtitles is busy. Try again shortly.";
            case "umbrel_queue_full":
                return "Selnofen subtitles is busy. Try again shortly.";
            default:
                return "Selnofen translation could not load. Reopen Subtitles to retry.";
        }
    }

    private void translationLanguage() {
        String[] names = new String[SubtitleSelection.NAMES.length + 1];
        names[0] = "Use Selnofen.tv setting"; System.arraycopy(SubtitleSelection.NAMES, 0, names, 1, SubtitleSelection.NAMES.length);
        // indexOf gives -1 for a target not in CODES, so +1 selects row 0, "Use Selnofen.tv setting".
        // Rows after that are shifted by one against CODES.
        int current = Arrays.asList(SubtitleSelection.CODES).indexOf(subtitlePreferences.translationTarget) + 1;
        showBottom(new AlertDialog.Builder(this).setTitle("Translate to").setSingleChoiceItems(names, current, (d, which) -> {
            // Row 0 stores an empty target, meaning the cloud setting; other rows map to
            // CODES[which - 1].
            subtitlePreferences.translationTarget = which == 0 ? "" : SubtitleSelection.CODES[which - 1];
            subtitlePreferences.save(this); d.dismiss();
        }).setNegativeButton("Cancel", null).create());
    }

    private void enableAddonSubtitles() {
        View subtitles = video.findViewById(R.id.selnofen_subtitles);
        // Keeps the subtitle button enabled and fully opaque after controller and track changes.
        if (subtitles != null) { subtitles.setEnabled(true); subtitles.setAlpha(1f); }
    }

    private void subtitleMenu() {
        // Fixtures and trailers get only embedded tracks.
        if (fixtureMode() || request.trailer()) { trackChoices(C.TRACK_TYPE_TEXT, Collections.emptyList()); return; }
        cancelAutoSubtitles();
        autoSubtitleAttempted = true;
        // The discovery generation is bumped by cancel and by release, so a late result opens no
        // menu.
        int discovery = ++subtitleMenuGeneration;
        AlertDialog loading = new AlertDialog.Builder(this)
                .setMessage("Loading subtitle add-ons…")
                .setNegativeButton("Cancel", (d, which) -> subtitleMenuGeneration++)
                .create();
        loading.setOnCancelListener(d -> subtitleMenuGeneration++);
        showBottom(loading);
        // The translation target is read once on the main thread for the worker.
        String target = subtitlePreferences.translationTarget;
        subtitleDiscovery = new Thread(() -> {
            try {
                List<AddonSubtitles.Option> options = AddonSubtitles.discover(
                        request.owner, request.type, request.videoId, request.source, target);
                main.post(() -> {
                    if (discovery != subtitleMenuGeneration || player == null || isFinishing()) return;
                    loading.dismiss();
                    trackChoices(C.TRACK_TYPE_TEXT, options);
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (discovery != subtitleMenuGeneration || player == null || isFinishing()) return;
                    loading.dismiss();
                    // When discovery fails, the menu still opens with embedded tracks only.
                    Toast.makeText(this, "Subtitle add-ons couldn't be reached. Showing embedded tracks.",
                            Toast.LENGTH_LONG).show();
                    trackChoices(C.TRACK_TYPE_TEXT, Collections.emptyList());
                });
            }
        }, "subtitle-addon-discovery");
        subtitleDiscovery.start();
    }

    private boolean subtitleActive(int generation) {
        // Active only for the current subtitle generation, a live player and activity, and the
        // owning account.
        return generation == subtitleGeneration && player != null && !isFinishing() && !isDestroyed()
                && ownerCurrent(request.owner);
    }

    private void selectAddonSubtitle(AddonSubtitles.Option option) {
        // Fixtures never load add-on subtitles.
        if (fixtureMode()) return;
        stopSubtitleWorker();
        selectedSubtitle = option;
        externalCues = Collections.emptyList();
        addonCaption = "";
        renderCaptions();
        int generation = subtitleGeneration;
        // Embedded text is disabled so only the add-on caption shows.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
        subtitleStatus.setText("Loading " + option.label);
        subtitleStatus.setVisibility(View.VISIBLE);
        subtitleWorker = new Thread(() -> {
            // Held in an array so the failure message can report the stage reached
            String[] stage = {"Contacting the subtitle add-on"};
            try {
                String subtitleUrl = AddonSubtitles.start(option);
                boolean complete;
                // AI translation jobs are polled until complete or failed; other subtitles are
                // downloaded once.
                boolean aiJob = AddonSubtitles.selnofenJob(subtitleUrl);
                boolean switchedToDefault = false;
                while (subtitleActive(generation)) {
                    String statusText = "Subtitles ready";
                    String textUrl = subtitleUrl;
                    String state = "complete";
                    complete = true;
                    if (aiJob) {
                        stage[0] = "Reading Selnofen AI translation progress";
                        // The job status sits next to the subtitle file, with status.json in place
                        // of complete.vtt.
                        JSONObject status = AccountHttp.call(subtitleUrl.replace("complete.vtt", "status.json"), null, "");
                        state = status.optString("state");
                        // A paused AI job is restarted once with the default job, after clearing
                        // its job URL.
                        if (state.equals("paused") && !switchedToDefault
                                && !option.aiEndpoint.isEmpty()) {
                            option.jobUrl = null;
                            subtitleUrl = AddonSubtitles.start(option);
                            switchedToDefault = true;
                            continue;
                        }
                        complete = state.equals("complete");
                        // Unfinished jobs serve partial.vtt, which grows as translation proceeds.
                        textUrl = subtitleUrl.replace("complete.vtt", complete ? "complete.vtt" : "partial.vtt");
                        statusText = "Selnofen AI · "
                                + status.optInt("translated")
                                + "/"
                                + status.optInt("total");
                        // For example, 120 of 480 lines while waiting gives "Selnofen AI · 120/480 ·
                        // waiting for translation". A provider 429 overrides both suffixes.
                        if (state.equals("waiting") || state.equals("failed")) {
                            statusText += status.optString("errorCode").equals("provider_http_429")
                                    ? " · provider quota reached"
                                    : state.equals("failed") ? " · translation failed" : " · waiting for translation";
                        }
                    }
                    stage[0] = "Downloading subtitle text";
                    // The text is downloaded and parsed again on every round, so partial results
                    // appear progressively.
                    List<TimedSubtitles.Cue> cues = TimedSubtitles.parse(
                            AddonSubtitles.text(textUrl, option.language));
                    boolean done = complete;
                    String visibleStatus = statusText;
                    main.post(() -> {
                        if (!subtitleActive(generation)) return;
                        externalCues = cues;
                        subtitleStatus.setText(visibleStatus);
                        if (done) main.postDelayed(() -> {
                            if (subtitleActive(generation)) subtitleStatus.setVisibility(View.GONE);
                        }, 5_000L);
                    });
                    // Stops on complete or failed; otherwise it polls again after 5 seconds while
                    // the generation is current.
                    if (complete || state.equals("failed")) return;
                    Thread.sleep(5_000L);
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                main.post(() -> {
                    if (!subtitleActive(generation)) return;
                    String code = e instanceof AccountHttp.Failure
                            ? ((AccountHttp.Failure) e).code : e.getClass().getSimpleName();
                    // The error code is kept on the status view's tag.
                    subtitleStatus.setTag(code);
                    subtitleStatus.setText(code.equals("provider_login_required")
                            ? "Selnofen Subtitles needs OpenSubtitles sign-in refreshed at selnofen.tv. Then retry AI translation here."
                            : code.equals("provider_rate_limited")
                            ? "Selnofen Subtitles has reached the subtitle provider limit. Try again later or choose an existing subtitle."
                            : stage[0] + " failed. Reopen CC/Subtitles to retry; check Selnofen addon settings at selnofen.tv.");
                    subtitleStatus.setVisibility(View.VISIBLE);
                });
            }
        }, "addon-subtitles");
        subtitleWorker.start();
    }

    private void stopSubtitleWorker() {
        // Bumps the generation first, so even an uninterrupted worker drops its results.
        subtitleGeneration++;
        if (subtitleWorker != null) subtitleWorker.interrupt();
    }

    private void renderCaptions() {
        // Embedded cues show when no add-on subtitle is selected; otherwise the current add-on
        // line is shown as one cue.
        List<Cue> cues = SubtitleAppearance.cues(selectedSubtitle == null ? embeddedCues
                : addonCaption.isEmpty() ? Collections.emptyList()
                        : Collections.singletonList(new Cue.Builder().setText(addonCaption).build()));
        // While the position is being edited, a sample line is shown so there is something to
        // move.
        if (positionEditing && cues.isEmpty()) cues = Collections.singletonList(new Cue.Builder()
                .setText("Subtitle position · ČĆŽŠĐ čćžšđ").build());
        captions.setCues(cues);
        captions.setVisibility(cues.isEmpty() ? View.GONE : View.VISIBLE);
        // The sync panel's hint tells whether a line is showing or the next one is awaited.
        if (subtitleSyncHint != null) subtitleSyncHint.setText(cues.isEmpty()
                ? "Waiting for the next subtitle line…" : "Live subtitle preview");
    }

    private void applyCaptionAppearance() {
        SubtitleAppearance.apply(captions, subtitlePreferences, k);
        View controlBar = video.findViewById(androidx.media3.ui.R.id.exo_bottom_bar);
        View timeline = video.findViewById(androidx.media3.ui.R.id.exo_progress);
        // With the controls visible, captions are lifted above the bar and timeline. For example,
        // 120 + 40 + 24 pixels over a 1,080-pixel overlay gives 0.17, used if larger than the
        // preferred fraction.
        if (!positionEditing && !syncEditing && video.isControllerFullyVisible()
                && controlBar != null && captions.getHeight() > 0) {
            float reserved = controlBar.getHeight()
                    + timeline.getHeight() + k * 24f;
            float fraction = reserved / captions.getHeight();
            captions.setBottomPaddingFraction(Math.max(subtitlePreferences.bottomFraction(), fraction));
        }
    }

    private void showBottom(AlertDialog dialog) {
        // Every dialog goes through here, so panel counting, focus and sizing are the same
        // everywhere.
        Request expected = request;
        // The token from showing the dialog decides, when the last panel closes, whether playback
        // that ended meanwhile may still advance.
        long modalTicket = transitions.capture(expected);
        // A timeout of 0 keeps the controls from hiding on their own while a panel is open.
        dialog.show(); openPanels++; video.setControllerShowTimeoutMs(0);
        dialog.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) { }
            @Override
            public void onViewDetachedFromWindow(View view) {
                // Closing the last panel restores the timeout and starts the next episode if
                // playback ended while panels were open.
                openPanels = Math.max(0, openPanels - 1);
                if (openPanels == 0) { video.setControllerShowTimeoutMs(selnofenChrome ? 4_000 : 5_000);
                    if (request == expected && transitions.mayAdvance(expected, modalTicket)
                            && player != null && player.getPlaybackState() == Player.STATE_ENDED && mayAutoAdvance()) {
                        PlayerSessionPolicy.Episode next = adjacentEpisode(1);
                        if (next != null) playEpisode(next);
                    }
                }
            }
        });
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setGravity(Gravity.BOTTOM); window.setDimAmount(0.25f);
        if (dialog.getListView() != null) {
            float density = getResources().getDisplayMetrics().density;
            // Lists are capped at 430 scaled pixels or 56 dp per item; for example, 5 items at
            // density 2 need 560, so k = 1 caps them at 430.
            int maxHeight = Math.round(Math.min(430f * k, dialog.getListView().getCount() * (density * 56f)));
            ViewGroup.LayoutParams params = dialog.getListView().getLayoutParams();
            params.height = maxHeight;
            dialog.getListView().setLayoutParams(params);
            View positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            View negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            // D-pad right and left move from the list to the visible buttons, and up from the
            // buttons back to the list.
            if (positive != null && positive.getVisibility() == View.VISIBLE) {
                dialog.getListView().setNextFocusRightId(positive.getId());
                positive.setNextFocusUpId(dialog.getListView().getId());
            }
            if (negative != null && negative.getVisibility() == View.VISIBLE) {
                dialog.getListView().setNextFocusLeftId(negative.getId());
                negative.setNextFocusUpId(dialog.getListView().getId());
            }
        }
        // Dialogs are 1,300 scaled pixels wide and as tall as their content.
        window.setLayout(Math.round(1300f * k), ViewGroup.LayoutParams.WRAP_CONTENT);
        SelnofenMenus.apply(dialog, k);
    }

    private void subtitleOptions() {
        if (player == null) return;
        boolean canTranslate = !fixtureMode() && !request.trailer();
        List<String> options = new ArrayList<>();
        options.add("Select subtitles");
        options.add("Subtitle sync");
        options.add("Subtitle settings");
        // Translate is inserted as row 1 only when translation is possible.
        if (canTranslate) options.add(1, "Translate with Selnofen");
        showBottom(new AlertDialog.Builder(this).setTitle("Subtitles")
                .setItems(options.toArray(new String[0]), (d, which) -> {
            String option = options.get(which);
            // Dispatch is by label, so the optional row does not shift the other actions.
            switch (option) {
                case "Select subtitles": subtitleMenu(); break;
                case "Subtitle sync": subtitleExtras(); break;
                case "Translate with Selnofen": directSubtitleMenu(null); break;
                default: subtitleSettings(); break;
            }
        }).create());
    }

    private void audioOptions() {
        if (player == null) return;
        // The label shows the default language only when the premium feature is available.
        String defaultLabel = Prefs.defaultAudioLanguageAvailable()
                ? "Default audio language · Premium · "
                + (Prefs.defaultAudioLanguage().isEmpty() ? "Automatic"
                : SubtitleSelection.name(Prefs.defaultAudioLanguage()))
                : "Default audio language · Premium";
        showBottom(new AlertDialog.Builder(this).setTitle("Audio")
                .setItems(new String[] { "Select audio track", defaultLabel, "Preferred audio output" },
                        (d, which) -> {
                    if (which == 0) tracks(C.TRACK_TYPE_AUDIO);
                    else if (which == 1) defaultAudioLanguage();
                    else audioOutputMenu();
                }).create());
    }

    private void premiumAudioLanguage() {
        showBottom(new AlertDialog.Builder(this)
                .setTitle("Default audio language · Premium")
                .setMessage("Automatically use your saved audio language for new films and episodes with Selnofen cloud. You can select any available audio track manually for free.")
                .setPositiveButton("About Selnofen cloud", (d, which) -> startActivity(new Intent(this,
                        OnboardingActivity.class).putExtra("manage", true)
                        .putExtra("cloud_info", true)))
                .setNegativeButton("Back", null).create());
    }

    private void defaultAudioLanguage() {
        // Without the premium feature, the explanation opens instead of the language list.
        if (!Prefs.defaultAudioLanguageAvailable()) { premiumAudioLanguage(); return; }
        if (player == null || request == null) return;
        int generation = featureGeneration;
        Request expected = request;
        String[] names = new String[SubtitleSelection.NAMES.length + 1];
        names[0] = "Automatic";
        System.arraycopy(SubtitleSelection.NAMES, 0, names, 1, SubtitleSelection.NAMES.length);
        int current = Arrays.asList(SubtitleSelection.CODES).indexOf(Prefs.defaultAudioLanguage()) + 1;
        showBottom(new AlertDialog.Builder(this).setTitle("Default audio language")
                .setSingleChoiceItems(names, current, (dialog, which) -> {
            // A dialog left over from an older player just closes.
            if (!featureCurrent(generation, expected)) {
                dialog.dismiss();
                return;
            }
            // If saving is refused, the premium explanation is shown.
            if (!Prefs.setDefaultAudioLanguage(which == 0 ? "" : SubtitleSelection.CODES[which - 1])) {
                dialog.dismiss();
                premiumAudioLanguage();
                return;
            }
            // A new default clears any manual audio choice and audio override so the preferred
            // language applies.
            manualAudioChoice = false;
            selectedAudioLanguage = "";
            selectedAudioLabel = "";
            String language = Prefs.defaultAudioLanguage();
            if (player != null) player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon().clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                    .setPreferredAudioLanguage(language.isEmpty() ? null : language).build());
            dialog.dismiss();
        }).setNegativeButton("Cancel", null).create());
    }

    private void subtitleSettings() {
        if (player == null) return;
        // Playback pauses while settings are open and resumes on dismiss if it was running.
        long token = dialogPlayback.capture(player.getPlayWhenReady());
        player.pause();
        // Stored so the position editor, which closes this dialog, can resume playback itself.
        settingsResumeToken = token;
        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        int pad = Math.round(k * 24f);
        root.setPadding(pad, 0, pad, 0);

        android.widget.TextView description = TvUi.text(this, k, 21, Ui.regular, 0x99F5F6F8);
        description.setText("Saved for every film and episode. Applies to embedded text and all add-on subtitles.");
        root.addView(description);

        StyledSubtitleView preview = new StyledSubtitleView(this);
        preview.setBackgroundColor(0xFF18212C);
        root.addView(preview, new android.widget.LinearLayout.LayoutParams(-1, Math.round(k * 130f)));

        android.widget.ScrollView optionsScroll = new android.widget.ScrollView(this);
        optionsScroll.setFillViewport(false);
        android.widget.LinearLayout optionsColumn = new android.widget.LinearLayout(this);
        optionsColumn.setOrientation(android.widget.LinearLayout.VERTICAL);
        optionsScroll.addView(optionsColumn);
        root.addView(optionsScroll, new android.widget.LinearLayout.LayoutParams(-1, Math.round(k * 410f)));

        String[] labels = {"Text size", "Text color", "Background", "Text edge", "Position",
                "Auto-select languages", "Allow Selnofen AI translation"};
        // The first five rows use these value lists in the same order.
        String[][] values = {
                SubtitlePreferences.SIZES, SubtitlePreferences.COLORS,
                SubtitlePreferences.BACKGROUNDS, SubtitlePreferences.EDGES, SubtitlePreferences.POSITIONS
        };
        android.widget.TextView[] buttons = new android.widget.TextView[labels.length];
        Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            int[] value = {subtitlePreferences.size, subtitlePreferences.color,
                    subtitlePreferences.background, subtitlePreferences.edge, subtitlePreferences.position};
            for (int i = 0; i < 5; i++) {
                buttons[i].setText(labels[i] + "   ·   " + values[i][value[i]]);
            }
            // The position row shows positionLabel, which covers a custom margin as well as
            // presets.
            buttons[4].setText(labels[4] + "   ·   " + subtitlePreferences.positionLabel());
            java.util.List<String> selected = new java.util.ArrayList<>();
            for (String code : subtitlePreferences.languages) selected.add(SubtitleSelection.name(code));
            buttons[5].setText(labels[5] + "   ·   " + (selected.isEmpty() ? "Off" : String.join(" → ", selected)));
            buttons[6].setText(labels[6] + "   ·   " + (subtitlePreferences.autoGemini ? "On" : "Off"));
            applyCaptionAppearance();
            renderCaptions();
            SubtitleAppearance.apply(preview, subtitlePreferences, k);
            preview.setCues(java.util.Collections.singletonList(
                    new androidx.media3.common.text.Cue.Builder()
                            .setText("Subtitle preview · ČĆŽŠĐ čćžšđ").build()));
        };
        for (int i = 0; i < labels.length; i++) {
            int index = i;
            buttons[i] = TvUi.button(this, k, "", view -> {
                // Rows 3, 4, 5 and 6 open their own editors; the generic choice list handles the
                // remaining rows.
                if (index == 5) {
                    autoSubtitleLanguages(refresh[0]);
                } else if (index == 3) {
                    subtitleEdgeSettings(refresh[0]);
                } else if (index == 4) {
                    subtitlePosition();
                } else if (index == 6) {
                    // The AI toggle needs cloud access; without it only a message is shown.
                    if (!SelnofenAccount.ready()) {
                        Toast.makeText(this, "AI translation uses optional Selnofen cloud access. Existing subtitles remain available for free.",
                                Toast.LENGTH_LONG).show();
                    } else {
                        AlertDialog sub = new AlertDialog.Builder(this).setTitle("Allow Selnofen AI translation")
                                .setMessage("When a preferred language has no existing subtitle, allow Selnofen to translate. Uses the Translate to setting when selected and your Selnofen Subtitles translation allowance.")
                                .setNegativeButton("Off", (dialog, which) -> {
                                    subtitlePreferences.autoGemini = false; subtitlePreferences.save(this); refresh[0].run();
                                })
                                .setPositiveButton("On", (dialog, which) -> {
                                    subtitlePreferences.autoGemini = true; subtitlePreferences.save(this); refresh[0].run();
                                }).create();
                        showBottom(sub);
                    }
                } else {
                    int[] currentValues = {
                            subtitlePreferences.size, subtitlePreferences.color,
                            subtitlePreferences.background, subtitlePreferences.edge, subtitlePreferences.position
                    };
                    AlertDialog choice = new AlertDialog.Builder(this).setTitle(labels[index])
                            .setSingleChoiceItems(values[index], currentValues[index], (dialog, selectedValue) -> {
                                if (index == 0) subtitlePreferences.size = selectedValue;
                                else if (index == 1) subtitlePreferences.color = selectedValue;
                                else if (index == 2) subtitlePreferences.background = selectedValue;
                                else if (index == 3) subtitlePreferences.edge = selectedValue;
                                else subtitlePreferences.position = selectedValue;
                                subtitlePreferences.save(this); refresh[0].run(); dialog.dismiss();
                            }).setNegativeButton("Cancel", null).create();
                    showBottom(choice);
                }
            });
            buttons[i].setGravity(android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.LEFT);
            android.widget.LinearLayout.LayoutParams lp =
                    new android.widget.LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = Math.round(k * 8f);
            optionsColumn.addView(buttons[i], lp);
        }
        android.widget.TextView note = TvUi.text(this, k, 18, Ui.regular, 0x99F5F6F8);
        note.setText("Image subtitles keep their original font and colors. Language priorities apply to the next video; manual selection wins for this video.");
        root.addView(note);
        refresh[0].run();
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Subtitle settings").setView(root)
                .setOnCancelListener(cancelled -> {
                    // Back or cancel returns to the subtitle options menu in the Selnofen chrome,
                    // instead of going straight to playback.
                    if (selnofenChrome) main.post(this::subtitleOptions);
                })
                .setPositiveButton("Done", null).setNeutralButton("Reset appearance", null)
                .setOnDismissListener(closed -> {
                    // When the position editor replaced this dialog, that editor resumes playback
                    // instead.
                    if (!positionEditing && player != null && dialogPlayback.shouldResume(token)) player.play();
                    if (!positionEditing) video.requestFocus();
                }).create();
        subtitleSettingsDialog = dialog;
        showBottom(dialog);
        // Set after showing so the click does not close the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
            subtitlePreferences.resetAppearance(); subtitlePreferences.save(this); refresh[0].run();
        });
        buttons[0].requestFocus();
    }

    private void autoSubtitleLanguages(Runnable refresh) {
        // Works on a copy, so nothing changes until Save.
        java.util.List<String> selected = new java.util.ArrayList<>(subtitlePreferences.languages);
        String[] labels = new String[SubtitleSelection.NAMES.length];
        boolean[] checked = new boolean[labels.length];
        Runnable update = () -> {
            for (int i = 0; i < labels.length; i++) {
                int order = selected.indexOf(SubtitleSelection.CODES[i]);
                // Checked languages are prefixed with their priority, for example "1. English".
                labels[i] = (order < 0 ? "" : (order + 1) + ". ") + SubtitleSelection.NAMES[i];
            }
        };
        update.run();
        for (int i = 0; i < checked.length; i++) checked[i] = selected.contains(SubtitleSelection.CODES[i]);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Select up to 5 languages · choose in priority order")
                .setMultiChoiceItems(labels, checked, (sub, index, isChecked) -> {
                    String code = SubtitleSelection.CODES[index];
                    // A sixth language is refused, and the list is unchecked again after the click
                    // is processed.
                    if (isChecked && selected.size() == 5) {
                        checked[index] = false;
                        android.widget.ListView sourceList = ((AlertDialog) sub).getListView();
                        sourceList.post(() -> {
                            sourceList.setItemChecked(index, false);
                            ((BaseAdapter) sourceList.getAdapter()).notifyDataSetChanged();
                        });
                        Toast.makeText(this, "Choose up to 5 languages. Uncheck one to add another.",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Order of checking is the priority order saved.
                    if (isChecked) selected.add(code);
                    else selected.remove(code);
                    update.run();
                    ((BaseAdapter) ((AlertDialog) sub).getListView().getAdapter()).notifyDataSetChanged();
                })
                .setPositiveButton("Save", (sub, which) -> {
                    subtitlePreferences.languages = selected;
                    subtitlePreferences.save(this);
                    refresh.run();
                }).setNeutralButton("Turn off", (sub, which) -> {
                    subtitlePreferences.languages = new java.util.ArrayList<>();
                    subtitlePreferences.save(this);
                    refresh.run();
                }).setNegativeButton("Cancel", null).create();
        showBottom(dialog);
    }

    private void subtitleEdgeSettings(Runnable refresh) {
        String[] labels = {"Style", "Border size", "Border color", "Shadow size", "Shadow color"};
        String[][] values = {
                SubtitlePreferences.EDGES, SubtitlePreferences.BORDER_SIZES,
                SubtitlePreferences.EDGE_COLORS, SubtitlePreferences.SHADOW_SIZES,
                SubtitlePreferences.EDGE_COLORS
        };
        // The submenus show the values from when this menu opened.
        int[] current = {subtitlePreferences.edge, subtitlePreferences.borderSize,
                subtitlePreferences.borderColor, subtitlePreferences.shadowSize,
                subtitlePreferences.shadowColor};
        String[] items = new String[labels.length];
        for (int i = 0; i < items.length; i++) items[i] = labels[i] + " · " + values[i][current[i]];
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Text edge")
                .setItems(items, (ignored, index) -> showBottom(new AlertDialog.Builder(this)
                        .setTitle(labels[index])
                        .setSingleChoiceItems(values[index], current[index], (choice, selectedValue) -> {
                            if (index == 0) subtitlePreferences.edge = selectedValue;
                            else if (index == 1) subtitlePreferences.borderSize = selectedValue;
                            else if (index == 2) subtitlePreferences.borderColor = selectedValue;
                            else if (index == 3) subtitlePreferences.shadowSize = selectedValue;
                            else subtitlePreferences.shadowColor = selectedValue;
                            subtitlePreferences.save(this);
                            refresh.run();
                            choice.dismiss();
                        }).setNegativeButton("Cancel", null).create())).create();
        showBottom(dialog);
    }

    private void subtitlePosition() {
        if (player == null) return;
        // Takes the settings dialog's resume token before that dialog closes.
        long token = settingsResumeToken;
        positionEditing = true;
        // positionEditing is set first, so the settings dialog's dismiss neither resumes playback
        // nor takes focus.
        if (subtitleSettingsDialog != null) subtitleSettingsDialog.dismiss();
        video.hideController();
        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        int pad = Math.round(k * 20f);
        root.setPadding(pad, 0, pad, 0);
        android.widget.TextView value = TvUi.text(this, k, 22, Ui.medium, 0xFFFFFFFF);
        value.setGravity(android.view.Gravity.CENTER);
        root.addView(value);
        android.widget.TextView help = TvUi.text(this, k, 18, Ui.regular, 0x99F5F6F8);
        help.setText("− / Left: lower\n+ / Right: higher");
        help.setGravity(android.view.Gravity.CENTER);
        root.addView(help);
        Runnable refresh = () -> {
            // Before layout, the height is taken as 1,080 scaled pixels.
            float height = captions.getHeight() > 0 ? captions.getHeight() : 1080f * k;
            value.setText(Math.round(subtitlePreferences.bottomFraction() * height) + " px above bottom");
            applyCaptionAppearance();
            renderCaptions();
        };
        java.util.function.IntConsumer move = delta -> {
            // Each press moves the position by 4 units, saves it and shows the new height above
            // the bottom.
            subtitlePreferences.move(delta); subtitlePreferences.save(this); refresh.run();
        };
        android.widget.LinearLayout moveRow = new android.widget.LinearLayout(this);
        moveRow.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        root.addView(moveRow);
        android.widget.TextView down = TvUi.button(this, k, "− Down", view -> move.accept(-4));
        android.widget.TextView up = TvUi.button(this, k, "+ Up", view -> move.accept(4));
        for (android.widget.TextView view : new android.widget.TextView[]{down, up}) {
            view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, k * 24f);
            view.setPadding(Math.round(k * 12f), Math.round(k * 12f),
                    Math.round(k * 12f), Math.round(k * 12f));
            android.widget.LinearLayout.LayoutParams lp =
                    new android.widget.LinearLayout.LayoutParams(0, -2, 1f);
            lp.setMargins(4, 10, 4, 0); moveRow.addView(view, lp);
        }
        android.widget.TextView quick = TvUi.button(this, k, "Presets", view -> showBottom(new AlertDialog
                .Builder(this).setTitle("Subtitle position")
                .setSingleChoiceItems(SubtitlePreferences.POSITIONS,
                        subtitlePreferences.positionMargin < 0 ? subtitlePreferences.position : -1,
                        (dialog, position) -> {
                    subtitlePreferences.position = position; subtitlePreferences.positionMargin = -1;
                    subtitlePreferences.save(this); refresh.run(); dialog.dismiss();
                }).setNegativeButton("Cancel", null).create()));
        quick.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, k * 22f);
        quick.setPadding(10, 8, 10, 8); root.addView(quick);
        android.app.AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Subtitle position")
                .setView(root).setPositiveButton("Done", null)
                .setNeutralButton("Reset", (ignored, which) -> {
                    // Reset returns to preset 1 with no custom margin.
                    subtitlePreferences.position = 1; subtitlePreferences.positionMargin = -1;
                    subtitlePreferences.save(this);
                }).setOnDismissListener(closed -> {
                    positionEditing = false; applyCaptionAppearance(); renderCaptions();
                    // Resume follows the token taken from the settings dialog.
                    if (player != null && dialogPlayback.shouldResume(token)) player.play();
                    video.requestFocus();
                }).create();
        // Left/right move the subtitles unless focus is on the dialog's Done or Reset button.
        dialog.setOnKeyListener((ignored, key, event) -> {
            android.view.View focus = dialog.getCurrentFocus();
            if (focus != null && (focus.getId() == android.R.id.button1
                    || focus.getId() == android.R.id.button3)) return false;
            if (key != android.view.KeyEvent.KEYCODE_DPAD_LEFT
                    && key != android.view.KeyEvent.KEYCODE_DPAD_RIGHT) return false;
            if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                (key == android.view.KeyEvent.KEYCODE_DPAD_LEFT ? down : up).requestFocus();
                move.accept(key == android.view.KeyEvent.KEYCODE_DPAD_LEFT ? -4 : 4);
            }
            return true;
        });
        showBottom(dialog);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setGravity(android.view.Gravity.BOTTOM | android.view.Gravity.RIGHT);
            dialog.getWindow().setDimAmount(0f);
            dialog.getWindow().setLayout(Math.round(k * 420f), -2);
        }
        refresh.run(); down.requestFocus();
    }

    private EmbeddedChoice embeddedChoice(java.util.List<String> preferences) {
        // Returns the supported text track with the lowest rank; unranked languages are skipped,
        // and a tie keeps the first track.
        EmbeddedChoice best = null;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT) continue;
            for (int track = 0; track < group.length; track++) {
                if (!group.isTrackSupported(track)) continue;
                int rank = SubtitleSelection.rank(preferences, group.getTrackFormat(track).language);
                if (rank != Integer.MAX_VALUE && (best == null || rank < best.rank)) {
                    best = new EmbeddedChoice(new androidx.media3.common.TrackSelectionOverride(
                            group.getMediaTrackGroup(), track), rank);
                }
            }
        }
        return best;
    }

    private void chooseEmbedded(EmbeddedChoice choice) {
        // Clears other text overrides and enables text before selecting the track.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .addOverride(choice.track).build());
    }

    private void maybeAutoSelectSubtitles() {
        // Runs once per player, after tracks are known, and never for fixtures or trailers.
        if (fixtureMode() || request.trailer() || autoSubtitleAttempted || player == null
                || player.getCurrentTracks().getGroups().isEmpty()) return;
        autoSubtitleAttempted = true;
        java.util.List<String> preferences = new java.util.ArrayList<>(subtitlePreferences.languages);
        String aiTarget = subtitlePreferences.translationTarget;
        // With AI allowed and a target set, the target language moves to the top of the
        // priorities.
        if (subtitlePreferences.autoGemini && SelnofenAccount.ready() && !aiTarget.isEmpty()) {
            preferences.remove(aiTarget); preferences.add(0, aiTarget);
        }
        if (preferences.isEmpty()) return;
        EmbeddedChoice embedded = embeddedChoice(preferences);
        // A rank-0 embedded track is best and ends the search; a lower-ranked one stays while
        // add-ons are searched.
        if (embedded != null) {
            chooseEmbedded(embedded);
            if (embedded.rank == 0) return;
        } else {
            // With no embedded match, text is disabled until an add-on is found.
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
        }
        int generation = ++autoSubtitleGeneration;
        boolean enableAi = subtitlePreferences.autoGemini && SelnofenAccount.ready();
        subtitleStatus.setText("Searching preferred subtitles…");
        subtitleStatus.setVisibility(android.view.View.VISIBLE);
        autoSubtitleDiscovery = new Thread(() -> {
            try {
                java.util.List<AddonSubtitles.Option> options = AddonSubtitles.discover(
                        request.owner, request.type, request.videoId, request.source, aiTarget);
                java.util.List<String> codes = new java.util.ArrayList<>();
                java.util.List<Boolean> cached = new java.util.ArrayList<>();
                java.util.List<Boolean> canTranslate = new java.util.ArrayList<>();
                for (AddonSubtitles.Option option : options) {
                    codes.add(option.language);
                    // Options whose label starts with "Selnofen Subtitles ·" count as cached.
                    cached.add(option.label.startsWith("Selnofen Subtitles ·"));
                    canTranslate.add(!option.aiEndpoint.isEmpty());
                }
                // SubtitleSelection.addon picks the best add-on index from languages, cache and
                // translation flags; a negative index means none.
                int index = SubtitleSelection.addon(preferences, codes, cached, canTranslate, enableAi);
                main.post(() -> {
                    // Ignore results of a search that was cancelled or superseded.
                    if (generation != autoSubtitleGeneration || player == null || isFinishing()
                            || !ownerCurrent(request.owner)) return;
                    subtitleStatus.setVisibility(android.view.View.GONE);
                    EmbeddedChoice currentEmbedded = embeddedChoice(preferences);
                    // An add-on replaces the embedded track only with a strictly better rank;
                    // otherwise the embedded choice is applied again.
                    if (index >= 0 && (currentEmbedded == null
                            || SubtitleSelection.rank(preferences,
                                    options.get(index).language) < currentEmbedded.rank)) {
                        selectAddonSubtitle(options.get(index));
                    } else if (currentEmbedded != null) {
                        chooseEmbedded(currentEmbedded);
                    }
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (generation == autoSubtitleGeneration && player != null) {
                        subtitleStatus.setVisibility(android.view.View.GONE);
                    }
                });
            }
        }, "preferred-subtitles");
        autoSubtitleDiscovery.start();
    }

    private void cancelAutoSubtitles() {
        // Bumps the generation so a running search drops its result, then interrupts it.
        autoSubtitleGeneration++;
        if (autoSubtitleDiscovery != null) autoSubtitleDiscovery.interrupt();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode(); boolean trailer = request != null && request.trailer();
        // Trailers: Back or Stop exits on release, Menu and Info are swallowed, OK toggles play
        // once per press.
        if (trailer) {
            if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_MEDIA_STOP) {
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
        // Media keys control playback outside the controls; fast-forward and rewind seek 10
        // seconds through PlaybackPolicy.seek.
        if (player != null && !failed && (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || key == KeyEvent.KEYCODE_MEDIA_PLAY || key == KeyEvent.KEYCODE_MEDIA_PAUSE || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || key == KeyEvent.KEYCODE_MEDIA_REWIND)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                if (key == KeyEvent.KEYCODE_MEDIA_PLAY) player.play();
                else if (key == KeyEvent.KEYCODE_MEDIA_PAUSE) player.pause();
                else if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { if (player.getPlayWhenReady()) player.pause(); else player.play(); }
                else if (player.isCurrentMediaItemSeekable()) player.seekTo(PlaybackPolicy.seek(player.getCurrentPosition(), key == KeyEvent.KEYCODE_MEDIA_REWIND ? -10_000 : 10_000, player.getDuration()));
                if (!trailer) video.showController();
            }
            return true;
        }
        // Back with the prompt visible dismisses both up-next and the active segment instead of
        // exiting.
        if (key == KeyEvent.KEYCODE_BACK && playbackPrompt != null && playbackPrompt.getVisibility() == android.view.View.VISIBLE && !video.isControllerFullyVisible()) {
            if (event.getAction() == KeyEvent.ACTION_UP) { PlayerSessionPolicy.Segment s = activeSegment(); if (s != null) dismissedSegments.add(s.key()); upNextDismissed = true; pendingEpisodeId = ""; playbackPrompt.setVisibility(android.view.View.GONE); video.requestFocus(); }
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_UP && player != null) {
                // The quick menu maps rows by index: Audio, Subtitles, Subtitle sync, Subtitle
                // settings and Player settings.
                showBottom(new AlertDialog.Builder(this).setItems(new String[]{"Audio", "Subtitles", "Subtitle sync", "Subtitle settings", "Player settings"}, (dialog, which) -> { if (which == 4) playerSettings(); else if (which == 3) subtitleSettings(); else if (which == 2) subtitleExtras(); else if (which == 0) audioOptions(); else subtitleMenu(); }).create());
            }
            return true;
        }
        // In the Selnofen chrome, Back must be pressed twice within 2.5 seconds to exit.
        if (selnofenChrome && player != null && !failed && key == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                long now = android.os.SystemClock.elapsedRealtime();
                if (backExitArmedAt > 0 && now - backExitArmedAt <= 2500) { backExitArmedAt = 0; finish(); }
                else { backExitArmedAt = now; video.hideController(); Toast.makeText(this, "Press Back again to exit playback.", Toast.LENGTH_SHORT).show(); }
            }
            return true;
        }
        // Any other key disarms the double-Back exit.
        if (key != KeyEvent.KEYCODE_BACK) backExitArmedAt = 0;
        // Holding left or right on the timeline speeds it up: past 8 repeats steps are doubled,
        // past 20 they are quadrupled. With a 10-second step and 25 repeats, each step is 40
        // seconds.
        if (selnofenChrome && event.getAction() == KeyEvent.ACTION_DOWN && (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            View progress = video.findViewById(androidx.media3.ui.R.id.exo_progress);
            if (progress.hasFocus()) {
                long step = PlayerSessionPolicy.seekStep(PlayerUiPreferences.integer(this, "seek_step", 10));
                int repeat = event.getRepeatCount(); int scale = repeat > 20 ? 4 : repeat > 8 ? 2 : 1;
                ((DefaultTimeBar) progress).setKeyTimeIncrement(step * 1000 * scale);
            }
        }
        // With the controls hidden, left and right seek 10 seconds directly.
        if (player != null && !failed && !video.isControllerFullyVisible() && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && player.isCurrentMediaItemSeekable()) {
                player.seekTo(PlaybackPolicy.seek(player.getCurrentPosition(), event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ? -10_000 : 10_000, player.getDuration()));
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void release() {
        // Tokens stop validating first, so any open menu can no longer start a switch.
        transitions.reset(null);
        if (subtitleSyncDialog != null) { subtitleSyncDialog.dismiss(); subtitleSyncDialog = null; }
        // Bumps the feature and episode generations, cancels chapter polling and interrupts every
        // feature worker.
        featureGeneration++; episodeRequestGeneration++; episodeLoading = false; if (pendingChapterLoad != null) { main.removeCallbacks(pendingChapterLoad); pendingChapterLoad = null; } pendingEpisodeId = ""; for (Thread t : featureWorkers) t.interrupt(); featureWorkers.clear();
        if (chapterReader != null) { chapterReader.close(); chapterReader = null; }
        if (cloud != null) { cloud.close(); cloud = null; }
        if (frameCache != null) { frameCache.close(); frameCache = null; }
        if (scrubPreview != null) { scrubPreview.setVisibility(android.view.View.GONE); scrubPreview.setImageDrawable(null); }
        if (playbackPrompt != null) playbackPrompt.setVisibility(android.view.View.GONE);
        dialogPlayback.revoke();
        // The last checkpoint is taken while the player still exists, marked ended if it was.
        checkpoint(player != null && player.getPlaybackState() == Player.STATE_ENDED);
        main.removeCallbacks(progressTick);
        main.removeCallbacks(watchdog);
        main.removeCallbacks(captionTick);
        main.removeCallbacks(chromeTick);
        // Subtitle workers, auto-selection and discovery menus are cancelled by their generations.
        stopSubtitleWorker(); cancelAutoSubtitles(); subtitleMenuGeneration++;
        if (subtitleDiscovery != null) subtitleDiscovery.interrupt();
        // Position and play state are saved before the player is released, so the next startPlayer
        // resumes there.
        if (player != null) { position = player.getCurrentPosition(); wantsPlay = player.getPlayWhenReady(); video.setPlayer(null); player.release(); player = null; }
        embeddedCues = java.util.Collections.emptyList(); addonCaption = "";
        // Captions are cleared so nothing stale shows over the next stream.
        if (captions != null) { captions.setCues(java.util.Collections.emptyList()); captions.setVisibility(View.GONE); }
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        // The latest player position is saved along with the play state.
        if (player != null) position = player.getCurrentPosition();
        out.putLong("position", position); out.putBoolean("playing", wantsPlay); super.onSaveInstanceState(out);
    }

    /**
     * Leaving the screen cancels any sleep timer, as its toast says, and releases the player.
     */
    @Override protected void onStop() { sleepDeadline = 0; sleepMinutes = 0; sleepAtEpisodeEnd = false; release(); super.onStop(); }

    /**
     * After onStop, release finds no player and only bumps counters and clears state.
     */
    @Override protected void onDestroy() { release(); super.onDestroy(); }

    /** Hook for subclasses that play a local fixture; off by default. */
    protected boolean ownedPlayerFixture() { return false; }

    /** Data source for a subclass fixture; null when there is none. */
    protected DataSource.Factory ownedPlayerFixtureDataSource() { return null; }
}
