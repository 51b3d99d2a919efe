package tv.selnofen.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.exoplayer.ExoPlayer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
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

public class SelnofenPlayerActivity extends Activity {
    private boolean autoSubtitleAttempted;
    private ExoPlayer player;
    private Request request;
    private SubtitlePreferences subtitlePreferences;
    private volatile long subtitleDelayMs;
    private volatile int subtitleGeneration;
    private volatile int subtitleMenuGeneration;
    private TextView subtitleStatus;
    private Thread subtitleWorker;
    private Thread subtitleDiscovery;

    private final Handler main = new Handler(Looper.getMainLooper());

    private static final class SubtitleProgress {
        boolean started;
        boolean finished;
        List<TimedSubtitles.Cue> preview = Collections.emptyList();
        List<TimedSubtitles.Cue> translated = Collections.emptyList();
    }

    private void directSubtitleMenu(List<AddonSubtitles.Option> found) {
        // Fixture mode and trailers never offer translation.
        if (fixtureMode() || request.trailer()) return;
        if (!SelnofenAccount.ready()) {
            Toast.makeText(this, "AI translation uses optional Selnofen cloud access. Existing subtitles remain available for free.", Toast.LENGTH_LONG).show();
            return;
        }
        cancelAutoSubtitles();
        autoSubtitleAttempted = true;
        final Request owner = request;
        // Both Cancel and back-cancel increment subtitleMenuGeneration, so a language list that
        // arrives late is dropped instead of opening a menu.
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
                    // The result is discarded if the menu was cancelled, the request changed, the
                    // player was released, or the activity is finishing.
                    if (menu != subtitleMenuGeneration || owner != request
                            || player == null || isFinishing()) return;
                    loading.dismiss();
                    // An empty language list closes the loading dialog without showing a menu.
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
            if (!option.url.isEmpty()) choices.add(option);
        }
        // English sources sort first, then the target language, then all others. List.sort is
        // stable, so ties keep the order in which they were discovered.
        choices.sort(Comparator.comparingInt(option -> {
            String source = DirectSubtitles.sourceLanguage(option.language);
            if ("en".equals(source)) return 0;
            if (language.equals(source)) return 1;
            return 2;
        }));
        for (AddonSubtitles.Option option : choices) labels.add(option.label);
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
                    // The dialog can outlive the request, so a stale choice is ignored.
                    if (owner == request && player != null) {
                        // The full direct list is passed on, not only the entries that have a URL.
                        translateDirectSubtitle(owner, direct, choices.get(index), language);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create());
    }

    private void translateDirectSubtitle(Request owner, List<AddonSubtitles.Option> direct,
                                         AddonSubtitles.Option source, String language) {
        if (owner != request || player == null) return;
        stopSubtitleWorker();
        // The generation is read after the previous worker is stopped. Every UI update below is
        // applied only while subtitleActive holds for this value.
        final int generation = subtitleGeneration;
        final AtomicReference<Future<List<TimedSubtitles.Cue>>>
                cacheTask = new AtomicReference<>();
        final long duration = player.getDuration();
        final long position = player.getCurrentPosition();
        final SubtitleProgress progress = new SubtitleProgress();
        subtitleStatus.setText(source == null
                ? "Reading embedded subtitles near playback…" : "Loading add-on subtitle…");
        subtitleStatus.setVisibility(View.VISIBLE);
        subtitleWorker = new Thread(() -> {
            // A single thread runs the previews one at a time, and shutdownNow in the finally
            // block interrupts any preview still running.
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
                        // Each cache lookup runs on its own thread so the embedded read is not
                        // blocked. The task is kept in cacheTask so the previews and the final
                        // step can await it and the finally block can cancel it. Only the latest
                        // task is kept.
                        MatroskaSubtitleIndex.CacheLookup cache = (fileKey, trackLength, key) -> {
                            FutureTask<List<TimedSubtitles.Cue>> task = new FutureTask<>(() -> {
                                List<TimedSubtitles.Cue> cached = DirectSubtitles.cached(
                                        owner.owner, owner.videoId, language, fileKey, trackLength, key);
                                if (cached != null) {
                                    // A cache hit completes the subtitles right away, without
                                    // waiting for the embedded read to finish.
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
                            // At most two preview reads are translated: counts 0 and 1 pass, and
                            // the third and later results are ignored. The one-element array lets
                            // the lambda update the count.
                            if (previews[0]++ >= 2) return;
                            previewWorkers.execute(() ->
                                    translateSubtitlePreview(owner, readResult, language, generation,
                                            progress, cacheTask.get()));
                        };
                        try {
                        embedded = EmbeddedSubtitleReader.read(
                                playbackSource, language, duration, position, cache, previewSink,
                                percent -> main.post(() -> {
                                    // Percent updates stop once preview subtitles have started or
                                    // the work has finished, so they never overwrite those
                                    // messages.
                                    if (!subtitleActive(generation) || progress.started
                                            || progress.finished) return;
                                    subtitleStatus.setText("Reading embedded subtitles · "
                                            + percent + "%");
                                }));
                        } catch (IOException recoverable) {
                            // A read failure falls back to add-on subtitles unless the worker was cancelled.
                            if (Thread.currentThread().isInterrupted()) return;
                            // A failed read still goes through the cache check below before
                            // falling back to add-ons.
                            embeddedFailed = true;
                        }
                    } catch (InterruptedException stopped) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    try {
                        if (embedded != null && embedded.translated) {
                            saved = embedded.cues;
                        } else {
                            // This waits up to 8 s. A failed, timed-out or cancelled lookup yields
                            // null.
                            saved = awaitSavedSubtitles(cacheTask.get());
                        }
                        // Order of preference: saved cues for the target language, then the
                        // embedded track's own cues in their own language, then add-on subtitles.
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
                    saved = TimedSubtitles.parse(AddonSubtitles.text(source.url, source.language));
                    subtitleLanguage = DirectSubtitles.sourceLanguage(source.language);
                }
                List<TimedSubtitles.Cue> cues = saved;
                if (Thread.currentThread().isInterrupted()) return;
                // Cues already in the target language skip translation but are still converted to
                // SRT and parsed again.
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
                // Copies are made into final locals so the posted lambda can capture them.
                List<TimedSubtitles.Cue> finalCues = cues;
                boolean finalSaved = savedForTarget;
                main.post(() -> completeDirectSubtitles(
                        generation, language, progress, finalCues, finalSaved));
            } catch (InterruptedException stopped) {
                Thread.currentThread().interrupt();
            } catch (Exception failure) {
                main.post(() -> {
                    // The error is shown only if nothing has completed yet. A finished result is
                    // never replaced by an error.
                    if (!subtitleActive(generation) || progress.finished) return;
                    progress.finished = true;
                    subtitleStatus.setText(directSubtitleError(failure));
                    subtitleStatus.setVisibility(View.VISIBLE);
                });
            } finally {
                // This also runs on every early return, so no preview or cache thread outlives the
                // worker.
                previewWorkers.shutdownNow();
                Future<List<TimedSubtitles.Cue>> pending = cacheTask.get();
                if (pending != null) pending.cancel(true);
            }
        }, "selnofen-subtitle-translation");
        subtitleWorker.start();
    }

    private static List<TimedSubtitles.Cue> awaitSavedSubtitles(
            Future<List<TimedSubtitles.Cue>> task) throws InterruptedException {
        // With no lookup started, the result counts as a miss.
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
            // A preview is pointless once saved subtitles exist, so it returns quietly on a cache
            // hit.
            if (awaitSavedSubtitles(cacheTask) != null) return;
            String srt = DirectSubtitles.srt(source.cues);
            Consumer<List<TimedSubtitles.Cue>> partial = partialSubtitles -> main.post(() ->
                    showSubtitleProgress(generation, language, progress, partialSubtitles, true));
            if (language.equals(source.language)) {
                partial.accept(TimedSubtitles.parse(srt));
                return;
            }
            // partial receives both the incremental batches and the final translated list.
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
        // progress.finished makes completion one-shot: a cache hit posted from the lookup thread
        // and the worker's final result can both arrive, and only the first is applied.
        if (!subtitleActive(generation) || progress.finished) return;
        progress.finished = true;
        applyDirectSubtitles(language, cues);
        subtitleStatus.setVisibility(View.VISIBLE);
        subtitleStatus.setText(saved ? "Saved Selnofen subtitles ready" : "Selnofen subtitles ready");
        // The status is hidden after 5 s only if no newer subtitle job has started.
        main.postDelayed(() -> {
            if (subtitleActive(generation)) subtitleStatus.setVisibility(View.GONE);
        }, 5_000);
    }

    private void showSubtitleProgress(
            int generation, String language, SubtitleProgress progress,
            List<TimedSubtitles.Cue> cues, boolean preview) {
        // Empty batches are ignored, and nothing changes after completion.
        if (!subtitleActive(generation) || progress.finished || cues.isEmpty()) return;
        // A translated batch replaces the earlier one. Preview batches are combined with what is
        // already there through TimedSubtitles.prefer.
        if (preview) progress.preview = TimedSubtitles.prefer(cues, progress.preview);
        else progress.translated = cues;
        List<TimedSubtitles.Cue> visible = TimedSubtitles.prefer(
                progress.translated, progress.preview);
        // Before subtitles first appear, a cue must cover the adjusted playback position or start
        // within 45 s of it. For example, with visibleAt 100_000 a cue needs end > 100_000 and
        // start <= 145_000; otherwise the update is dropped until a later batch qualifies.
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
        // A null list means add-ons have not been searched yet. A failed search becomes an empty
        // list, which chooseDirectSubtitle reports as no subtitle available.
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
                direct = Collections.emptyList();
            }
        }
        List<AddonSubtitles.Option> fallback = direct;
        main.post(() -> {
            if (subtitleActive(generation)) {
                chooseDirectSubtitle(owner, fallback, language, embeddedFailed);
            }
        });
    }
}
