/*
 * Talks to a remote subtitle-translation endpoint on behalf of an account. targets lists the
 * languages it offers, srt and stamp turn cues into the SubRip text it accepts, and cached briefly
 * asks for an existing translation. translate submits a job and polls it until it completes, fails
 * or times out. While polling, partial results are checked against the source cue timings by
 * matchesSourceTimings before being handed to the caller, and a thread interrupt stops the work.
 */
package tv.selnofen.launcher;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class DirectSubtitles {
    private static final String URL =
            "https://launcher.example/api/stremio-for-kodi/v1/launcher-subtitles";

    /**
     * Normalizes each offered target code and drops empty results and duplicates, keeping the
     * server's order.
     */
    static List<String> targets(AccountState account) throws Exception {
        JSONArray array = SelnofenAccount.subtitleRequest(URL, null, account)
                .getJSONArray("targets");
        List<String> values = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            String value = SubtitleSelection.normalize(array.getString(index));
            if (!value.isEmpty() && !values.contains(value)) values.add(value);
        }
        return values;
    }

    /**
     * Prefers SubtitleSelection.normalize. Otherwise it falls back to the language part of the
     * identifier read as a language tag with '_' turned into '-'. The result is "und" when that
     * part is not 2 or 3 lowercase letters or the identifier is null. Example: if normalize
     * rejects "xx_YY", the result is "xx".
     */
    static String sourceLanguage(String identifier) {
        String normalized = SubtitleSelection.normalize(identifier);
        if (!normalized.isEmpty()) return normalized;
        if (identifier == null) return "und";
        String iso = Locale.forLanguageTag(
                identifier.replace('_', '-')).getLanguage();
        return iso.matches("[a-z]{2,3}") ? iso : "und";
    }

    /**
     * Works on a sorted copy so the caller's list keeps its order. Cues are renumbered from 1,
     * counting only cues with non-empty text.
     */
    static String srt(List<TimedSubtitles.Cue> source)
            throws AccountHttp.Failure {
        if (source.isEmpty()) throw new AccountHttp.Failure("invalid_source_subtitle");
        List<TimedSubtitles.Cue> cues = new ArrayList<>(source);
        cues.sort(Comparator.comparingLong(item -> item.start));
        StringBuilder output = new StringBuilder();
        int index = 0;
        for (TimedSubtitles.Cue cue : cues) {
            // A blank line ends an SRT cue, so each run of blank lines inside a cue's text is
            // collapsed to a single line break.
            String text = cue.text.replace("\r", "")
                    .replaceAll("\n\\s*\n", "\n").trim();
            if (text.isEmpty()) continue;
            index++;
            output.append(index).append('\n')
                    .append(stamp(cue.start)).append(" --> ")
                    .append(stamp(cue.end)).append('\n')
                    .append(text).append("\n\n");
        }
        String value = output.toString();
        // A list whose cues all have empty text is rejected the same way as an empty list.
        if (value.isEmpty()) throw new AccountHttp.Failure("invalid_source_subtitle");
        // The limit is in UTF-8 bytes, not characters, so text with accented characters reaches it
        // sooner.
        if (value.getBytes(StandardCharsets.UTF_8).length > 750_000)
            throw new AccountHttp.Failure("subtitle_source_too_large");
        return value;
    }

    /**
     * Formats milliseconds as HH:MM:SS,mmm, with hours not capped at 24. Example: 3,723,004 ms
     * gives "01:02:03,004".
     */
    private static String stamp(long milliseconds) {
        return String.format(Locale.ROOT, "%02d:%02d:%02d,%03d",
                milliseconds / 3_600_000, milliseconds / 60_000 % 60,
                milliseconds / 1_000 % 60, milliseconds % 1_000);
    }

    // Returns an already cached translation with the expected cue count,
    // waiting at most 8 seconds for a queued or running job.
    static List<TimedSubtitles.Cue> cached(
            AccountState account, String videoId, String target,
            String sourceHash, int sourceCount, String timingKind)
            throws Exception {
        // The cache probe sends the source timing hash, cue count and timing kind, so the server
        // can match a translation built from the same timings.
        JSONObject probe = SelnofenAccount.subtitleRequest(URL,
                new JSONObject().put("mode", "cache")
                        .put("video", videoId).put("target", target)
                        .put("timing", sourceHash)
                        .put("cueCount", sourceCount)
                        .put("timingKind", timingKind), account);
        String job = probe.optString("job");
        long deadline = System.nanoTime() +
                TimeUnit.SECONDS.toNanos(8);
        // Polls every 1.1 s while the job is queued or running. Any other state, a malformed job
        // id, the deadline or an interrupt ends with null instead of an exception.
        while (!Thread.currentThread().isInterrupted()) {
            String state = probe.optString("state");
            if (state.equals("complete")) {
                List<TimedSubtitles.Cue> cues =
                        TimedSubtitles.parse(probe.getString("srt"));
                // A translation whose cue count differs from the source is treated as a miss.
                return cues.size() == sourceCount ? cues : null;
            }
            if (!state.equals("queued") && !state.equals("running"))
                return null;
            // The job id must be two 64-hex-digit parts joined by a dot before it is placed in the
            // status URL.
            if (!job.matches("[a-f0-9]{64}\\.[a-f0-9]{64}") ||
                    System.nanoTime() >= deadline) return null;
            Thread.sleep(1_100);
            probe = SelnofenAccount.subtitleRequest(URL + "?job=" + job,
                    null, account);
        }
        return null;
    }

    /**
     * Same as the full form, but without partial results.
     */
    static List<TimedSubtitles.Cue> translate(AccountState account,
            String videoId, String srt, String sourceLanguage,
            String target, Consumer<String> status)
            throws Exception {
        return translate(account, videoId, srt, sourceLanguage, target,
                status, null);
    }

    /**
     * Submits the source SRT and polls the job for up to 12 minutes, then returns the finished
     * cues. Throws AccountHttp.Failure for an empty result, a failed state or the deadline, and
     * InterruptedException when the thread is interrupted.
     */
    static List<TimedSubtitles.Cue> translate(AccountState account,
            String videoId, String srt, String sourceLanguage,
            String target, Consumer<String> status,
            Consumer<List<TimedSubtitles.Cue>> partialResult)
            throws Exception {
        checkInterrupted();
        // The source is parsed only when partial results are wanted, because it is used only to
        // check partial timings and to show progress.
        List<TimedSubtitles.Cue> source = partialResult == null
                ? null : TimedSubtitles.parse(srt);
        JSONObject request = new JSONObject()
                .put("video", videoId).put("srt", srt)
                .put("sourceLanguage", sourceLanguage)
                .put("target", target);
        JSONObject response = SelnofenAccount.subtitleRequest(URL,
                request, account);
        String job = response.getString("job");
        if (!job.matches("[a-f0-9]{64}\\.[a-f0-9]{64}")) {
            throw new AccountHttp.Failure("invalid_subtitle_job");
        }
        // The partial flag is added only when there is a consumer for partial results.
        String statusUrl = URL + "?job=" + job +
                (partialResult == null ? "" : "&partial=1");
        long deadline = System.nanoTime() +
                TimeUnit.MINUTES.toNanos(12);
        checkInterrupted();
        // A submit response that is already complete and carries its SRT skips the first status
        // poll.
        if (!response.has("srt") ||
                !"complete".equals(response.optString("state"))) {
            response = SelnofenAccount.subtitleRequest(statusUrl, null, account);
        }
        String lastPartial = "";
        List<TimedSubtitles.Cue> lastAdoptedPartial = Collections.emptyList();
        long delayMilliseconds = 1_500;
        for (;;) {
            checkInterrupted();
            String state = response.getString("state");
            if (state.equals("complete")) {
                List<TimedSubtitles.Cue> cues =
                        TimedSubtitles.parse(response.getString("srt"));
                if (cues.isEmpty()) {
                    throw new AccountHttp.Failure(
                            "invalid_source_subtitle");
                }
                return cues;
            }
            if (!state.equals("queued") && !state.equals("running")) {
                throw new AccountHttp.Failure("umbrel_translation_failed");
            }
            if (partialResult != null && state.equals("running")) {
                String partialSrt = response.optString("partialSrt");
                // Each distinct partial text is parsed once. lastPartial is updated even when the
                // partial is rejected, so the same text is not checked again.
                if (!partialSrt.isEmpty() &&
                        !partialSrt.equals(lastPartial)) {
                    List<TimedSubtitles.Cue> partial =
                            parsePartial(partialSrt);
                    // A partial is adopted only if every cue matches a source cue's timing and it
                    // still contains every previously adopted cue, so the shown progress never
                    // goes backward.
                    if (!partial.isEmpty() &&
                            matchesSourceTimings(source, partial) &&
                            matchesSourceTimings(partial, lastAdoptedPartial)) {
                        checkInterrupted();
                        partialResult.accept(partial);
                        lastAdoptedPartial = partial;
                    }
                    lastPartial = partialSrt;
                }
            }
            // With partials, 120 adopted cues out of 480 source cues shows "120/480"; otherwise
            // the status names the queued or translating state.
            if (!lastAdoptedPartial.isEmpty()) {
                status.accept("Example AI · " +
                        lastAdoptedPartial.size() + "/" + source.size());
            } else {
                status.accept(state.equals("queued") ?
                        "Example AI · queued" : "Example AI · translating");
            }
            // The deadline is checked after reporting status and before sleeping, so the last
            // state is shown before the timeout failure.
            if (System.nanoTime() >= deadline) {
                throw new AccountHttp.Failure("translation_pending");
            }
            Thread.sleep(delayMilliseconds);
            // The first wait is 1.5 s. Later waits are 4 s, or 3.5 s when partial results are
            // streamed.
            delayMilliseconds = partialResult == null ? 4_000 : 3_500;
            response = SelnofenAccount.subtitleRequest(statusUrl, null, account);
        }
    }

    /**
     * Turns the interrupt flag into an InterruptedException so cancellation stops the work at each
     * checkpoint; the flag itself stays set.
     */
    private static void checkInterrupted() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * A partial SRT that TimedSubtitles.parse rejects with IllegalArgumentException counts as
     * empty and is skipped.
     */
    private static List<TimedSubtitles.Cue> parsePartial(String srt) {
        try {
            return TimedSubtitles.parse(srt);
        } catch (IllegalArgumentException ignored) {
            return Collections.emptyList();
        }
    }

    // True when every cue of translation occurs in source, in order,
    // with the same start and end times.
    static boolean matchesSourceTimings(
            List<TimedSubtitles.Cue> source,
            List<TimedSubtitles.Cue> translation) {
        // Both lists must be sorted by start. sourceIndex only moves forward, so each source cue
        // can match at most one translation cue, and an empty translation always matches. Example:
        // with source (0-1000, 1000-2000, 2000-3000), translation (1000-2000) gives true, but
        // translation (1000-2000, 0-1000) gives false because the scan is already past 0.
        int sourceIndex = 0;
        for (TimedSubtitles.Cue cue : translation) {
            boolean exists = false;
            while (sourceIndex < source.size() &&
                    source.get(sourceIndex).start <= cue.start) {
                TimedSubtitles.Cue candidate =
                        source.get(sourceIndex++);
                if (candidate.start == cue.start &&
                        candidate.end == cue.end) {
                    exists = true;
                    break;
                }
            }
            if (!exists) return false;
        }
        return true;
    }
}
