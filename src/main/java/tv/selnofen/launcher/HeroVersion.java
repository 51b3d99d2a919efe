/*
 * Looks up, off the main thread, the best playable release quality for a selected title and
 * season, and passes its label to a display callback. show() builds an "id/season" key and serves
 * a cached label that has not expired. Otherwise it posts a 450 ms delayed task that submits
 * lookup() to a single worker thread, whose result is posted back to the main thread and applied
 * only if the revision counter is unchanged. cancel() bumps that revision, so pause(), clear() and
 * a new selection all invalidate pending work. bestLabel() uses DevicePlayback to check the
 * display's modes, HDR types and decoders.
 */
package tv.selnofen.launcher;

import android.app.Activity;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.Display;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/** Background release-quality lookup for the selected home title. */
final class HeroVersion {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Maps "id/season" keys to results, capped at 64 entries; each entry carries its own expiry
     * time.
     */
    private final LruCache<String, Cached> cache = new LruCache<>(64);
    private final Activity activity;
    private final Consumer<String> display;
    /**
     * The account the cached labels belong to; show() wipes the cache and label when a different
     * account appears.
     */
    private AccountState owner = AccountState.EMPTY;
    private boolean active;
    /**
     * Bumped by every cancel(); a worker result is applied only if the revision it captured still
     * matches.
     */
    private int revision;
    /**
     * Key of the selection being shown, empty when nothing should be looked up.
     */
    private String requested = "";
    private Runnable scheduled;
    private Future<?> running;

    HeroVersion(Activity activity, Consumer<String> label) {
        this.activity = activity;
        display = label;
    }

    void resume() { active = true; }

    void pause() {
        active = false;
        cancel();
    }

    void clear() {
        cache.evictAll();
        cancel();
        display.accept("");
    }

    void destroy() {
        pause();
        worker.shutdownNow();
    }

    private void cancel() {
        // Bumping first makes a result that is already queued on the main thread discard itself,
        // even when cancel(true) can no longer stop it.
        revision++;
        requested = "";
        if (scheduled != null) main.removeCallbacks(scheduled);
        if (running != null) running.cancel(true);
        scheduled = null;
        running = null;
    }

    void show(AccountState state, String stremioId, String season) {
        if (!owner.owns(state.authKey, state.uid)) {
            clear();
            owner = state;
        }
        // An empty key means no lookup: paused, account not ready, state not current, or no
        // season. For example id "tt1" with season "2" gives "tt1/2".
        String key = active && SelnofenAccount.ready() && StudioHome.current(state) && !season.isEmpty()
            ? stremioId + "/" + season : "";
        if (!key.equals(requested)) {
            cancel();
            requested = key;
            display.accept("");
        }
        if (key.isEmpty()) return;
        Cached cached = cache.get(key);
        if (cached != null && cached.expiresAt > SystemClock.elapsedRealtime()) {
            display.accept(cached.label);
            return;
        }
        // A lookup already pending for this same key is left to finish rather than being
        // restarted.
        if (scheduled != null || running != null) return;
        display.accept("");
        int expected = revision;
        // Debounced: the lookup only starts if the selection stays put for a moment.
        scheduled = () -> {
            scheduled = null;
            running = worker.submit(() -> {
                Cached fresh = lookup(state, stremioId, season);
                if (Thread.currentThread().isInterrupted()) return;
                main.post(() -> {
                    // Returning before clearing running keeps the handle of any newer lookup that
                    // replaced this one.
                    if (expected != revision || !active || activity.isDestroyed() || activity.isFinishing()) return;
                    running = null;
                    // Account and home state are checked again because they may have changed
                    // during the lookup; such results are neither cached nor shown.
                    if (!SelnofenAccount.ready() || !StudioHome.current(state)) return;
                    cache.put(key, fresh);
                    display.accept(fresh.label);
                });
            });
        };
        main.postDelayed(scheduled, 450);
    }

    private Cached lookup(AccountState state, String stremioId, String season) {
        try {
            StremioStreams.Result result = StremioStreams.load(state, stremioId, season);
            // Zero failures marks the result complete, which gives it the longer cache lifetime.
            return new Cached(bestLabel(activity.getWindowManager().getDefaultDisplay(), result.sources), result.failures == 0);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets the caller see it and drop this empty result
            // instead of posting it.
            Thread.currentThread().interrupt();
            return new Cached("", false);
        } catch (Exception e) {
            return new Cached("", false);
        }
    }

    /**
     * Parses every source not flagged needsStremio and keeps the one that compares highest; an
     * empty list, no parseable source or any runtime error yields an empty label.
     */
    static String bestLabel(Display display, List<StremioStreams.Source> sources) {
        if (sources.isEmpty()) return "";
        try {
            DevicePlayback playback = new DevicePlayback(display);
            ReleaseQuality best = null;
            for (StremioStreams.Source source : sources) {
                if (source.needsStremio) continue;
                ReleaseQuality quality = ReleaseQuality.parse(source.filename, source.name,
                    source.description, playback);
                if (quality != null && (best == null || quality.compareTo(best) > 0)) best = quality;
            }
            return best == null ? "" : best.label();
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static final class DevicePlayback implements ReleaseQuality.Playback {
        private final Map<String, Boolean> sizes = new HashMap<>();
        /**
         * Queried once per DevicePlayback, so once per bestLabel() call.
         */
        private final MediaCodecInfo[] codecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        private final int[] hdr;
        private final int maxHeight;

        DevicePlayback(Display display) {
            Display.HdrCapabilities caps = display.getHdrCapabilities();
            hdr = caps == null ? new int[0] : caps.getSupportedHdrTypes();
            // Takes the largest physical height across the current and supported modes, e.g. modes
            // of 1080 and 2160 give 2160.
            int height = display.getMode().getPhysicalHeight();
            for (Display.Mode mode : display.getSupportedModes()) {
                height = Math.max(height, mode.getPhysicalHeight());
            }
            maxHeight = height;
        }

        @Override public boolean supports(int height, String codec, ReleaseQuality.Range range) {
            if (height > maxHeight) return false;
            switch (range) {
                // Dolby Vision needs both display support and a dolby-vision decoder; the source's
                // own codec is not checked in this case.
                case DV: return hdr(Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION) && decoder("video/dolby-vision", height);
                case HDR10_PLUS: if (!hdr(Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS)) return false; break;
                case HDR10: case HDR: if (!hdr(Display.HdrCapabilities.HDR_TYPE_HDR10)) return false; break;
                case HLG: if (!hdr(Display.HdrCapabilities.HDR_TYPE_HLG)) return false; break;
                default: break;
            }
            // An empty codec means only height and dynamic range are checked.
            return codec.isEmpty() || decoder(codec, height);
        }

        private boolean hdr(int type) {
            for (int supported : hdr) if (supported == type) return true;
            return false;
        }

        private boolean decoder(String mime, int height) {
            // Answers are memoized per "mime/height" key so each pair queries the codec list at
            // most once.
            return sizes.computeIfAbsent(mime + "/" + height, ignored -> {
                for (MediaCodecInfo codec : codecs) {
                    if (codec.isEncoder()) continue;
                    try {
                        MediaCodecInfo.VideoCapabilities video = codec.getCapabilitiesForType(mime)
                            .getVideoCapabilities();
                        // Derives a 16:9 width rounded down to an even number: height 1080 gives
                        // 1920 + 1 = 1921, then 1920.
                        int width = (height * 16 / 9 + 1) & ~1;
                        // Height 0 accepts any decoder that declares video capabilities for the
                        // type.
                        if (video != null && (height == 0 || video.isSizeSupported(width, height))) return true;
                    } catch (IllegalArgumentException ignored_) {
                        // This codec has no declaration for the MIME type.
                    }
                }
                return false;
            });
        }
    }

    private static final class Cached {
        final String label;
        final long expiresAt;

        Cached(String label, boolean complete) {
            this.label = label;
            // Complete, non-empty labels live ten minutes; empty or partial results live one
            // minute so they are retried sooner.
            long ttl = complete && !label.isEmpty() ? 10 * 60 * 1000L : 60 * 1000L;
            expiresAt = SystemClock.elapsedRealtime() + ttl;
        }
    }
}
