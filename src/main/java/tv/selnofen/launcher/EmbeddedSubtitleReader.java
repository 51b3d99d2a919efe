package tv.selnofen.launcher;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the text subtitle track embedded in a Matroska stream over HTTP ranges, so it can be
 * translated without waiting for the player.
 */
final class EmbeddedSubtitleReader {
    private static final int WINDOW = 64 * 1024;

    static final class Result {
        final List<TimedSubtitles.Cue> cues;
        final String language;
        /** True for a cached translation, labelled with the requested language. */
        final boolean translated;

        Result(List<TimedSubtitles.Cue> cues, String language) {
            this(cues, language, false);
        }

        Result(List<TimedSubtitles.Cue> cues, String language, boolean translated) {
            this.cues = cues;
            this.language = language;
            this.translated = translated;
        }
    }

    private EmbeddedSubtitleReader() {
    }

    // Null means the stream has no usable text track; an IOException means it couldn't be read.
    static Result read(StremioStreams.Source source, String targetLanguage, long durationMs,
                       long positionMs, MatroskaSubtitleIndex.CacheLookup cache,
                       Consumer<Result> onInitial, Consumer<Integer> onProgress)
            throws IOException, InterruptedException {
        long length = length(source);
        // Each worker gets its own reader, so windows and connections are never shared.
        return MatroskaSubtitleIndex.read(new Range(source, length), () -> new Range(source, length),
                targetLanguage, positionMs, cache, onInitial, onProgress);
    }

    /**
     * Lower is better, and each rule outweighs all that follow: the preferred language, then not
     * forced, then not SDH, then the default flag.
     */
    static int rank(String trackLanguage, String preferredLanguage, boolean forced, boolean sdh,
                    boolean defaultFlag) {
        return (trackLanguage.equals(preferredLanguage) ? 0 : 8) + (forced ? 4 : 0)
                + (sdh ? 2 : 0) + (defaultFlag ? 0 : 1);
    }

    // Asks for the first byte with the same rules as PlayerChapterReader. The total comes from
    // Content-Range; a "*" total falls back to the add-on's videoSize hint.
    private static long length(StremioStreams.Source source) throws IOException {
        if (!StreamPolicy.web(source.url, true)) throw new IOException("unsupported_source");
        HttpURLConnection c = (HttpURLConnection) new URL(source.url).openConnection();
        try {
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(4000);
            c.setReadTimeout(4000);
            c.setRequestProperty("User-Agent", "SelnofenTV-Launcher/1.8.40");
            for (Map.Entry<String, String> e : source.headers.entrySet())
                if (PlaybackPolicy.allowedHeader(e.getKey(), e.getValue()))
                    c.setRequestProperty(e.getKey(), e.getValue());
            c.setRequestProperty("Range", "bytes=0-0");
            c.setRequestProperty("Accept-Encoding", "identity");
            // A plain 200 means the server ignores ranges, and the index can't be read.
            if (c.getResponseCode() != 206) throw new IOException("range_unavailable");
            String range = c.getHeaderField("Content-Range");
            Matcher m = Pattern.compile("bytes 0-0/([0-9]{1,18}|\\*)").matcher(range == null ? "" : range);
            if (!m.matches()) throw new IOException("range_mismatch");
            String total = m.group(1).equals("*") ? source.videoSize : m.group(1);
            if (!total.matches("[0-9]{1,18}") || Long.parseLong(total) < 1)
                throw new IOException("unknown_length");
            return Long.parseLong(total);
        } finally {
            c.disconnect();
        }
    }

    /**
     * Serves the index parser's many small reads from one cached window. A miss fetches a whole
     * WINDOW from the requested offset through PlayerChapterReader.
     */
    private static final class Range implements MatroskaSubtitleIndex.Reader {
        private final PlayerChapterReader http;
        private final long length;
        private byte[] window = new byte[0];
        private long base;

        Range(StremioStreams.Source source, long length) {
            // Cancellation comes through thread interrupts, which the chapter reader checks.
            http = new PlayerChapterReader(source, () -> true);
            this.length = length;
        }

        @Override
        public long length() {
            return length;
        }

        @Override
        public byte[] bytes(long offset, int count) throws IOException {
            if (offset < 0 || count < 0 || offset > length - count) throw new IOException("range_mismatch");
            if (count == 0) return new byte[0];
            if (offset < base || offset + count > base + window.length) {
                try {
                    window = http.read(offset, (int) Math.min(WINDOW, length - offset));
                } catch (IOException e) {
                    throw e;
                } catch (InterruptedException e) {
                    // Reader only allows IOException; the flag tells the caller it was cancelled.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                } catch (Exception e) {
                    throw new IOException(e);
                }
                base = offset;
                if (count > window.length) throw new IOException("short_read");
            }
            return Arrays.copyOfRange(window, (int) (offset - base), (int) (offset - base) + count);
        }
    }
}
