package tv.selnofen.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Playback screen built on a Media3 player.
 */
public class SelnofenPlayerActivity extends Activity {
    private PlayerView video; private ExoPlayer player; private boolean wantsPlay = true;
    private float uiScale;
    private long position; private boolean audioTrackApplied, failed;
    private String selectedAudioLabel = "", selectedAudioLanguage = "";
    private boolean manualAudioChoice;
    private AddonSubtitles.Option selectedSubtitle;
    private String addonCaption = "";
    private List<TimedSubtitles.Cue> externalCues = Collections.emptyList();
    private boolean manualSubtitleChoice, subtitlesOff;
    private Request request;
    private final Handler main = new Handler(Looper.getMainLooper());
    private List<PlayerSessionPolicy.Chapter> chapters = new ArrayList<>();
    private List<PlayerSessionPolicy.Segment> manualSegments = new ArrayList<>();
    private List<PlayerSessionPolicy.Segment> segments = new ArrayList<>();
    private List<PlayerSessionPolicy.Segment> publicSegments = new ArrayList<>();
    private final Set<String> dismissedSegments = new HashSet<>();
    private final PlayerSessionPolicy.Transitions transitions = new PlayerSessionPolicy.Transitions();
    private PlayerSessionPolicy.Segment editingSegment;
    private int episodeRequestGeneration, featureGeneration;
    private boolean episodeLoading, upNextDismissed,
            sleepAtEpisodeEnd, sleepPreventAutoNext;
    private Thread episodeWorker;
    private String nextLoadFailedId = "";
    private long nextLoadRetryAfter;
    private long pendingEpisodeAction = -1L;
    private String loadedNextId = "", pendingEpisodeId = "", loadingEpisodeId = "";
    private List<StremioStreams.Source> loadedNextSources = new ArrayList<>();
    private boolean percentPending, rendered, frameCaptureBusy, selnofenChrome;
    private int openPanels;
    private ImageView scrubPreview;
    private PlayerFrameCache frameCache;
    private long lastPreviewBucket = -1;
    private byte[] pendingGrab;
    private String pendingGrabOwner = "";
    private final Map<String, Boolean> allowedSkipKinds = new HashMap<>();
    private boolean skipPolicyLoaded;
    private List<PlayerSessionPolicy.Segment> cloudSegments = new ArrayList<>();
    private long manualDurationLoaded = -1;
    private TextView playbackPrompt;

    private void loadEpisode(PlayerSessionPolicy.Episode episode, boolean play,
            long action) {
        // Even when nothing loads, the transition action is completed so it does not stay pending.
        if (fixtureMode() || player == null || player.isCurrentMediaItemLive()
                || !episode.aired(System.currentTimeMillis())) {
            transitions.complete(request, action);
            return;
        }
        // Background preloads (play false) wait while a transition is pending; user-started plays
        // still go ahead.
        if (!play && transitions.pending()) return;
        // After a failed or empty load, background preloads of that episode pause for 60 seconds;
        // an explicit play retries at once.
        if (!play && episode.id.equals(nextLoadFailedId)
                && SystemClock.elapsedRealtime() < nextLoadRetryAfter) return;
        if (loadedNextId.equals(episode.id) && !loadedNextSources.isEmpty()) {
            if (play) startEpisode(episode, loadedNextSources);
            return;
        }
        // A second request for the episode already loading starts no new worker; a play request
        // only marks it to start when the load finishes.
        if (episodeLoading && loadingEpisodeId.equals(episode.id)) {
            if (play) {
                pendingEpisodeId = episode.id;
                pendingEpisodeAction = action;
            }
            return;
        }
        // Bumping the counter makes results posted by any earlier worker fail the check below, so
        // only the latest request can change state.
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
        if (episodeWorker != null) episodeWorker.interrupt();
        episodeWorker = featureWorker("player-next-sources", () -> {
            try {
                StremioStreams.Result result = StremioStreams.load(owner.owner,
                        "series", episode.id);
                List<StremioStreams.Source> sources = new ArrayList<>();
                for (StremioStreams.Source source : result.sources) {
                    // Sources that need Stremio are dropped; if none remain, the load is treated
                    // as a failure below.
                    if (!source.needsStremio) sources.add(source);
                }
                main.post(() -> {
                    // Drops the result if the feature generation or request changed while loading,
                    // or a newer episode load started.
                    if (!featureCurrent(ownerGeneration, owner)
                            || generation != episodeRequestGeneration) return;
                    episodeLoading = false;
                    loadedNextId = episode.id; loadedNextSources = sources;
                    if (sources.isEmpty()) {
                        nextLoadFailedId = episode.id;
                        nextLoadRetryAfter = SystemClock.elapsedRealtime() + 60_000L;
                        if (pendingEpisodeId.equals(episode.id)) {
                            Toast.makeText(this,
                                    "No compatible sources found for this episode.",
                                    Toast.LENGTH_LONG).show();
                        }
                        pendingEpisodeId = "";
                        // Uses the field rather than the captured action, because a play request
                        // during the load may have replaced it.
                        transitions.complete(owner, pendingEpisodeAction);
                        return;
                    }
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
        if (!ownerCurrent(request.owner)) return;
        Request owner = request;
        // Callers pass only non-empty lists, so index 0 exists; it is also the fallback if nothing
        // scores below Integer.MAX_VALUE.
        StremioStreams.Source selected = sources.get(0);
        int originalQuality = sourceResolution(owner.source), bestDistance = Integer.MAX_VALUE;
        for (StremioStreams.Source candidate : sources) {
            // A different addon costs 10,000, so a source from the current addon wins over any
            // other addon unless resolutions differ by more than that. Example: original 1080,
            // same-addon 720 scores 360, other-addon 1080 scores 10,000. On a tie the earlier
            // source is kept.
            int distance = (candidate.addon.equals(owner.source.addon) ? 0 : 10_000)
                    + Math.abs(sourceResolution(candidate) - originalQuality);
            if (distance < bestDistance) {
                selected = candidate;
                bestDistance = distance;
            }
        }
        // The old player is released before the per-episode choices reset, so the new request does
        // not inherit audio, subtitle, segment or sleep state.
        release();
        selectedSubtitle = null; externalCues = Collections.emptyList(); addonCaption = "";
        manualSubtitleChoice = subtitlesOff = upNextDismissed = sleepPreventAutoNext = false;
        dismissedSegments.clear();
        sleepAtEpisodeEnd = false;
        manualAudioChoice = false; selectedAudioLanguage = selectedAudioLabel = "";
        audioTrackApplied = false;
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
        if (player == null || player.isCurrentMediaItemLive()) return;
        List<PlayerSessionPolicy.Chapter> usable = new ArrayList<>();
        for (PlayerSessionPolicy.Chapter chapter : chapters) {
            if (chapter.start >= 0L && chapter.start < player.getDuration()) usable.add(chapter);
        }
        // A menu with fewer than two usable chapters is not shown.
        if (usable.size() < 2) return;
        String[] labels = new String[usable.size()];
        // Ends on the last listed chapter starting at or before the current position; stays 0 if
        // none does.
        int current = 0;
        for (int i = 0; i < labels.length; i++) {
            PlayerSessionPolicy.Chapter chapter = usable.get(i);
            labels[i] = PlayerChromePolicy.time(chapter.start)
                    + " · " + (chapter.title.isEmpty() ? "Chapter " + (i + 1) : chapter.title);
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
        long duration = player == null ? 0L : player.getDuration();
        List<PlayerSessionPolicy.Segment> merged =
                PlayerSessionPolicy.chapterSegments(chapters, duration);
        for (List<PlayerSessionPolicy.Segment> source : Arrays.asList(
                publicSegments, cloudSegments, manualSegments)) {
            for (PlayerSessionPolicy.Segment segment : source) {
                if (!PlayerSessionPolicy.valid(segment, duration)) continue;
                // Two segments overlap when each starts before the other ends, so touching ranges
                // such as 0–30 s and 30–60 s are both kept. Sources are applied in list order, so
                // manual segments replace cloud ones, cloud replace public, and public replace
                // chapter segments of the same kind.
                merged.removeIf(existing -> existing.kind.equals(segment.kind)
                        && existing.start < segment.end && segment.start < existing.end);
                merged.add(segment);
            }
        }
        // Sorted by start so that activeSegment returns the earliest matching segment.
        merged.sort(Comparator.comparingLong((PlayerSessionPolicy.Segment s) -> s.start));
        segments = merged;
    }

    private PlayerSessionPolicy.Segment activeSegment() {
        if (player == null || !skipPolicyLoaded) return null;
        long current = player.getCurrentPosition();
        for (PlayerSessionPolicy.Segment segment : segments) {
            // A kind absent from the map counts as not allowed; a segment covers start inclusive
            // to end exclusive.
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
        if (request.trailer()) return;
        // Manual segments are reloaded whenever the known duration changes; the initial value of
        // -1 forces the first load once a positive duration is known.
        if (player != null && player.getDuration() > 0L
                && manualDurationLoaded != player.getDuration()) {
            manualDurationLoaded = player.getDuration();
            manualSegments = PlayerSegmentStore.load(this,
                    request.owner, request.videoId, manualDurationLoaded);
        }
        if (player != null && player.getDuration() > 0L) {
            long length = player.getDuration();
            chapters.removeIf(chapter -> chapter.start < 0L || chapter.start >= length);
        }
        if (player == null || player.isCurrentMediaItemLive()) {
            if (playbackPrompt != null) playbackPrompt.setVisibility(View.GONE);
            return;
        }
        rebuildSegments();

        PlayerSessionPolicy.Episode next = adjacentEpisode(1);
        long remaining = PlayerChromePolicy.remaining(player.getCurrentPosition(), player.getDuration());
        // The up-next window is the last 20 seconds; sleep-at-end settings and a dismissal
        // suppress it.
        boolean upNext = next != null && !upNextDismissed
                && !sleepAtEpisodeEnd && !sleepPreventAutoNext
                && remaining > 0L && remaining <= 20_000L;
        if (upNext && PlayerUiPreferences.enabled(this, "autoplay", true)) {
            // With autoplay on, this only preloads sources; playback starts from the prompt or a
            // later transition.
            loadEpisode(next, false);
        }
        PlayerSessionPolicy.Segment active = activeSegment();
        // Auto-skip waits while up-next shows, controls or panels are open, playback is paused or
        // a segment is being edited. The segment is marked dismissed so it does not trigger again.
        if (active != null && !upNext && !video.isControllerFullyVisible()
                && openPanels <= 0 && PlayerUiPreferences.enabled(this, "auto_skip", false)
                && player.isPlaying() && editingSegment == null) {
            dismissedSegments.add(active.key()); player.seekTo(active.end); active = null;
        }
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
        // The action is captured before the dialog opens, so "Play now" acts for the request that
        // was current when the prompt was chosen.
        long action = transitions.capture(owner);
        PlayerSessionPolicy.Episode next = adjacentEpisode(1);
        long remaining = PlayerChromePolicy.remaining(player.getCurrentPosition(), player.getDuration());
        if (next != null && !upNextDismissed && !sleepAtEpisodeEnd && !sleepPreventAutoNext
                && remaining > 0L && remaining <= 20_000L) {
            showBottom(new AlertDialog.Builder(this)
                    .setTitle("Up Next · " + next.label())
                    .setPositiveButton("Play now", (d, w) -> selectEpisode(owner, action, next))
                    .setNegativeButton("Watch credits", (d, w) -> {
                        upNextDismissed = true; pendingEpisodeId = "";
                        playbackPrompt.setVisibility(View.GONE); video.requestFocus();
                    }).create());
            return;
        }
        PlayerSessionPolicy.Segment active = activeSegment();
        if (active != null) {
            dismissedSegments.add(active.key()); player.seekTo(active.end);
            playbackPrompt.setVisibility(View.GONE); video.requestFocus();
        }
    }

    /**
     * Scrub frames that arrive after the request changed are ignored.
     */
    private void showScrubFrame(long time) {
        if (frameCache == null) return;
        int generation = featureGeneration;
        Request owner = request;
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
        // The result callback always runs exactly once; null stands for every failure, including a
        // capture already in progress.
        if (player == null || !rendered || frameCaptureBusy) {
            result.accept(null);
            return;
        }
        View surface = video.getVideoSurfaceView();
        if (surface == null || surface.getWidth() < 1 || surface.getHeight() < 1) {
            result.accept(null);
            return;
        }
        int width = Math.min(maximumWidth, surface.getWidth());
        // Height keeps the surface aspect ratio, at least 1 pixel. Example: 1920×1080 with a 240
        // limit gives 240×135.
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
        // Set before PixelCopy and cleared in its callback, so overlapping captures get null
        // instead of sharing the bitmap.
        frameCaptureBusy = true;
        if (surface instanceof SurfaceView) {
            try {
                PixelCopy.request((SurfaceView) surface, bitmap, status -> {
                    frameCaptureBusy = false;
                    if (status != PixelCopy.SUCCESS || !featureCurrent(generation, owner)) {
                        // Failed or stale copies recycle the bitmap here; on success the consumer
                        // owns it.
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
        if (!selnofenChrome || player == null || !player.isPlaying()
                || frameCache == null || frameCaptureBusy) return;
        // Ten-second buckets: positions 90,000–99,999 ms all fall in bucket 9.
        long bucket = player.getCurrentPosition() / 10_000L;
        if (bucket == lastPreviewBucket) return;
        // Recorded before capturing, so a failed capture is not retried within the same bucket.
        lastPreviewBucket = bucket;
        long timeline = player.getCurrentPosition();
        PlayerFrameCache cache = frameCache;
        captureFrame(240, bitmap -> {
            // Frames arriving after the cache was replaced are recycled rather than saved into the
            // new cache.
            if (bitmap == null || cache != frameCache) {
                if (bitmap != null) bitmap.recycle();
                return;
            }
            cache.save(timeline, bitmap);
        });
    }

    private void grabFrame() {
        // Full-size grabs are limited to 2560 pixels wide.
        captureFrame(2560, bitmap -> {
            if (bitmap == null) {
                Toast.makeText(this, "This video frame could not be captured. Try again after playback starts.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            ImageView image = new ImageView(this); image.setImageBitmap(bitmap);
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setMinimumHeight(Math.round(360 * uiScale));
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle("Frame grab · " + PlayerChromePolicy.time(
                            player == null ? position : player.getCurrentPosition()))
                    .setView(image)
                    .setNegativeButton("Done", null);
            builder.setPositiveButton("Save image…", (d, w) -> {
                AccountState owner = request.owner;
                // JPEG encoding runs off the main thread; the save starts only if the activity is
                // alive and the same account is still current.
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
        // Each account gets its own subfolder under saved-frames.
        return new File(new File(getFilesDir(), "saved-frames"), PlayerSegmentStore.key(owner, "grabs"));
    }

    /** Offers a document picker; without one, saves into the app's own frame folder. */
    private void saveGrab(byte[] bytes, AccountState owner) {
        // The bytes stay in memory until the document picker returns with request code 731.
        pendingGrab = bytes; pendingGrabOwner = owner.uid;
        Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/jpeg")
                .putExtra(Intent.EXTRA_TITLE, "Selnofen-frame-" + System.currentTimeMillis() + ".jpg");
        if (request.resolveActivity(getPackageManager()) != null) {
            try { startActivityForResult(request, 731); return; } catch (Exception ignored) { }
        }
        // Without a picker, or if launching it throws, the frame is written to the account's own
        // folder instead.
        pendingGrab = null;
        new Thread(() -> {
            boolean saved = false;
            try {
                // The account is checked again on the worker thread, since it may have changed
                // before the write.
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
}
