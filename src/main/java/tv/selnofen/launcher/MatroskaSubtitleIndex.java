/*
 * Builds a subtitle cue list from a Matroska file's own index. It walks the EBML header and
 * Segment and finds top-level elements either directly or through SeekHead entries. It then picks
 * a text subtitle track by rank and turns that track's Cues entries into Frame positions. A full
 * read runs only when the number of positions equals the track's NUMBER_OF_FRAMES tag; otherwise a
 * small window near playback is previewed and null is returned. Frames are decoded in parallel,
 * nearest the playback position first, while a cache lookup keyed by a hash of the cue timing may
 * supply a finished list instead.
 */
package tv.selnofen.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

final class MatroskaSubtitleIndex {
    /**
     * FIRST_WINDOW and NEXT_WINDOW are the frame counts of the two early windows read from the
     * playback position; MAX_CUES caps the distinct cue positions, beyond which read returns null.
     */
    private static final int FIRST_WINDOW = 8, NEXT_WINDOW = 32, MAX_CUES = 10_000;
    private static final long EBML = 0x1A45DFA3L, SEGMENT = 0x18538067L, SEEK_HEAD = 0x114D9B74L;
    private static final long INFO = 0x1549A966L, TRACKS = 0x1654AE6BL, CLUSTER = 0x1F43B675L;
    private static final long CUES = 0x1C53BB6BL, TAGS = 0x1254C367L;

    /**
     * Random-access byte source; Parser uses the returned array as exactly the requested bytes
     * without checking its size.
     */
    interface Reader {
        long length();
        byte[] bytes(long offset, int length) throws IOException;
    }

    /**
     * Supplies a fresh Reader for each worker task, so parallel decodes never share a Reader or a
     * Parser.
     */
    interface Readers {
        Reader open() throws IOException;
    }

    /**
     * count is the number of frames, and method is "range" when end times were hashed too or
     * "start" otherwise.
     */
    interface CacheLookup {
        Future<List<TimedSubtitles.Cue>> find(String hash, int count, String method);
    }

    static EmbeddedSubtitleReader.Result read(Reader source, Readers workers, String language,
                                              long positionMs, CacheLookup cache,
                                              Consumer<EmbeddedSubtitleReader.Result> onInitial,
                                              Consumer<Integer> onProgress)
            throws IOException, InterruptedException {
        // One Parser serves the whole index walk, so its 180_000-element budget covers everything
        // parsed here, from the header through Cues and Tags.
        Parser pool = new Parser(source);
        Element ebml = pool.element(0, source.length());
        if (ebml.id != EBML) return null;
        Element segment = pool.element(ebml.end, source.length());
        if (segment.id != SEGMENT) return null;
        Map<Long, Long> top = new HashMap<>();
        // Scans at most 64 top-level children and records each id's offset. It stops at the first
        // Cluster or at an unknown-size element, whose end is taken as the segment end.
        for (long at = segment.data, guard = 0; guard++ < 64 && at < segment.end; ) {
            Element item = pool.element(at, segment.end);
            if (item.id == CLUSTER || item.unknown) break;
            top.put(item.id, at);
            // Seek positions are relative to segment.data; putIfAbsent keeps an offset already
            // found by the direct scan, and positions outside the segment payload are dropped.
            if (item.id == SEEK_HEAD) {
                for (Element seek : pool.children(item)) if (seek.id == 0x4DBB) {
                    long id = pool.number(seek, 0x53AB, -1), rel = pool.number(seek, 0x53AC, -1);
                    if (rel >= 0 && rel < segment.end - segment.data)
                        top.putIfAbsent(id, segment.data + rel);
                }
            }
            at = item.end;
        }
        // Without both the track list and the cue index there is nothing to locate, so the result
        // is null.
        if (!top.containsKey(TRACKS) || !top.containsKey(CUES)) return null;
        // Times are multiplied by scale and divided by 1_000_000, so with 1_000_000 one tick is
        // one millisecond, and with 100_000 tick 1500 becomes 150 ms.
        long scale = 1_000_000;
        List<Track> tracks = new ArrayList<>();
        // Fields are applied in file order, so a repeated field overwrites the earlier value; type
        // value 17 marks text, and the last branch flags tracks carrying elements this reader
        // won't handle.
        for (Element entry : pool.children(pool.element(top.get(TRACKS), segment.end))) {
            if (entry.id != 0xAE) continue;
            Track track = new Track();
            for (Element field : pool.children(entry)) {
                if (field.id == 0xD7) track.number = pool.number(field);
                else if (field.id == 0x73C5) track.uid = pool.number(field);
                else if (field.id == 0x83) track.text = pool.number(field) == 17;
                else if (field.id == 0x86) track.codec = pool.string(field);
                else if (field.id == 0x22B59C || field.id == 0x22B59D)
                    track.language = DirectSubtitles.sourceLanguage(pool.string(field));
                else if (field.id == 0x536E) track.name = pool.string(field);
                else if (field.id == 0x55AA) track.forced = pool.number(field) != 0;
                else if (field.id == 0x88) track.defaultFlag = pool.number(field) != 0;
                else if (field.id == 0xB9) track.enabled = pool.number(field) != 0;
                else if (field.id == 0x6D80 || field.id == 0x23314F
                        || (field.id == 0x56AA && pool.number(field) != 0))
                    track.unsupported = true;
            }
            // The codec filter admits S_TEXT/ and S_HDMV/TEXTST, but only S_TEXT/UTF8 is decoded
            // later, so a best-ranked track with another codec makes read return null instead of
            // trying the next track.
            if (track.text && track.enabled && track.number > 0
                    && (track.codec.startsWith("S_TEXT/") || track.codec.equals("S_HDMV/TEXTST")))
                tracks.add(track);
        }
        Track track = tracks.stream().min(Comparator.comparingInt(t -> t.rank(language))).orElse(null);
        // A nonzero uid is needed to match the track's Tags entry.
        if (track == null || track.uid == 0) return null;
        if (track.unsupported || !track.codec.equals("S_TEXT/UTF8")) return null;
        // expected stays -1 when there is no Tags element or no valid count, which later forces
        // the preview path.
        long expected = top.containsKey(TAGS)
                ? frameCount(pool, pool.element(top.get(TAGS), segment.end), track.uid) : -1;
        List<Frame> frames = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Only positions for the chosen track, with a cluster offset inside the segment, a
        // relative offset and a cue time, become Frames.
        for (Element cue : pool.children(pool.element(top.get(CUES), segment.end))) {
            if (cue.id != 0xBB) continue;
            List<Element> fields = pool.children(cue);
            long cueTime = -1;
            // The first time field of the cue point is used for all of its positions.
            for (Element field : fields) if (field.id == 0xB3) {
                cueTime = pool.number(field);
                break;
            }
            for (Element field : fields) if (field.id == 0xB7) {
                long t = -1, ct = -1, cp = -1, duration = -1;
                for (Element position : pool.children(field)) {
                    if (position.id == 0xF7) ct = pool.number(position);
                    else if (position.id == 0xF1) cp = pool.number(position);
                    else if (position.id == 0xF0) t = pool.number(position);
                    else if (position.id == 0xB2) duration = pool.number(position);
                }
                // seen removes duplicates by cluster and relative offset, so two cue points naming
                // block "4096:12" yield one Frame.
                if (ct == track.number && cp >= 0 && cp < segment.end - segment.data
                        && t >= 0 && cueTime >= 0 && seen.add(cp + ":" + t)) {
                    // Adding a 10_001st distinct position gives up with null.
                    if (frames.size() >= MAX_CUES) return null;
                    frames.add(new Frame(segment.data + cp, t, cueTime, duration));
                }
            }
        }
        if (frames.isEmpty()) return null;
        // A missing Info element or scale field keeps 1_000_000, and values outside 1 to
        // 1_000_000_000 yield null.
        if (top.containsKey(INFO))
            scale = pool.number(pool.element(top.get(INFO), segment.end), 0x2AD7B1, 1_000_000);
        if (scale < 1 || scale > 1_000_000_000) return null;
        // Time order is needed for the binary search in firstNearbyFrame and fixes the order of
        // the cache key.
        frames.sort(Comparator.comparingLong(f -> f.time));
        // A position count that differs from the tagged count, including a missing count of -1,
        // counts as an incomplete index: only a preview goes to onInitial.
        if (frames.size() != expected) {
            previewPartialIndex(workers, frames, track, scale, positionMs, onInitial);
            return null;
        }

        Future<List<TimedSubtitles.Cue>> cached = null;
        // Looks up the cache only for 24 or more frames and only when the track's language differs
        // from the requested one; a hit is returned under the requested language.
        if (frames.size() >= 24 && !track.language.equals(language)) {
            boolean hasDuration = frames.stream().allMatch(f -> f.duration > 0);
            StringBuilder key = new StringBuilder();
            // Each key line is a start in ms, or start:end when every frame has a positive
            // duration; with scale 1_000_000, time 1500 and duration 2000 give "1500:3500".
            // multiplyExact throws on overflow instead of wrapping.
            for (Frame f : frames) {
                if (key.length() > 0) key.append('\n');
                key.append(Math.multiplyExact(f.time, scale) / 1_000_000);
                if (hasDuration) key.append(':')
                        .append(Math.multiplyExact(Math.addExact(f.time, f.duration), scale) / 1_000_000);
            }
            cached = cache.find(sha256(key.toString()), frames.size(), hasDuration ? "range" : "start");
        }
        return readFrames(workers, frames, track, scale, language,
                positionMs, cached, onInitial, onProgress);
    }

    // Reads the NUMBER_OF_FRAMES tag of the first tag targeting the given track uid.
    private static long frameCount(Parser parser, Element tags, long target) throws IOException {
        // Within a tag, the first targets field with the matching uid triggers a search of that
        // tag's simple tags; break skips its other targets, and the loop goes on to later tags if
        // no valid count was found.
        for (Element tag : parser.children(tags)) if (tag.id == 0x7373) {
            List<Element> fields = parser.children(tag);
            for (Element item : fields) {
                // A targets field without the uid child compares as 0, which never matches, since
                // read rejects uid 0 first.
                if (item.id != 0x63C0 || parser.number(item, 0x63C5, 0) != target) continue;
                for (Element simple : fields) if (simple.id == 0x67C8
                        && "NUMBER_OF_FRAMES".equals(parser.string(simple, 0x45A3))) {
                    String value = parser.string(simple, 0x4487);
                    // Only 1 to 5 digits are accepted, so counts run from 0 to 99999 and other
                    // values are ignored.
                    if (value.matches("[0-9]{1,5}")) return Long.parseLong(value);
                }
                break;
            }
        }
        return -1;
    }

    private static void previewPartialIndex(Readers workers, List<Frame> frames, Track track,
                                            long scale, long position, Consumer<EmbeddedSubtitleReader.Result> onInitial)
            throws IOException, InterruptedException {
        // Reads at most FIRST_WINDOW frames from the nearby index on a separate four-thread pool,
        // with a fresh counter and no-op progress; nothing is published if the nearby frame starts
        // more than 60 s after the position.
        int nearby = firstNearbyFrame(frames, scale, position);
        if (!startsNearPlayback(frames, nearby, scale, position)) return;
        int end = Math.min(nearby + FIRST_WINDOW, frames.size());
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<TimedSubtitles.Cue> cues = readWindow(pool, workers, frames.subList(nearby, end),
                    track.number, scale, new AtomicInteger(), frames.size(), percent -> {
                    });
            onInitial.accept(new EmbeddedSubtitleReader.Result(cues, track.language));
        } finally {
            pool.shutdownNow();
        }
    }

    /**
     * Produces 64 lowercase hex digits of SHA-256 over the UTF-8 bytes, high nibble first.
     */
    private static String sha256(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(64);
            for (byte b : bytes) {
                hex.append(Character.forDigit((b & 0xff) >>> 4, 16))
                        .append(Character.forDigit(b & 0x0f, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits at most timeoutMs, where 0 only checks for a finished result; failure, timeout and
     * cancellation all count as a miss, but interruption propagates.
     */
    private static List<TimedSubtitles.Cue> cachedCues(Future<List<TimedSubtitles.Cue>> cached,
                                                       long timeoutMs) throws InterruptedException {
        if (cached == null) return null;
        try {
            return cached.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | TimeoutException | CancellationException ignored) {
            return null;
        }
    }

    private static EmbeddedSubtitleReader.Result readFrames(Readers workers, List<Frame> frames,
                                                            Track track, long scale, String language,
                                                            long position, Future<List<TimedSubtitles.Cue>> cached,
                                                            Consumer<EmbeddedSubtitleReader.Result> onInitial,
                                                            Consumer<Integer> onProgress)
            throws IOException, InterruptedException {
        // The pool and done counter are shared by every window, so progress counts frames across
        // the whole read.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        AtomicInteger done = new AtomicInteger();
        List<TimedSubtitles.Cue> cues = new ArrayList<>(frames.size());
        try {
            // Gives the cache up to 350 ms before any frame is read.
            List<TimedSubtitles.Cue> early = cachedCues(cached, 350);
            if (early != null) return new EmbeddedSubtitleReader.Result(early, language, true);
            int nearby = firstNearbyFrame(frames, scale, position);
            int[] windows = {FIRST_WINDOW, NEXT_WINDOW};
            int previous = nearby;
            // Read small windows around the playback position first and publish them early.
            for (int size : windows) {
                // The test uses nearby, not previous, so it gives the same answer for both
                // windows; if it fails, previous stays at nearby and the tail read below starts
                // there.
                if (!startsNearPlayback(frames, nearby, scale, position)) break;
                int next = Math.min(previous + size, frames.size());
                if (next == previous) break;
                List<TimedSubtitles.Cue> batch = readWindow(pool, workers, frames.subList(previous, next),
                        track.number, scale, done, frames.size(), onProgress);
                cues.addAll(batch);
                // The first window waits up to 350 ms more for the cache, and the second only
                // checks.
                List<TimedSubtitles.Cue> cachedCues = cachedCues(cached,
                        previous == nearby ? 350 : 0);
                if (cachedCues != null)
                    return new EmbeddedSubtitleReader.Result(cachedCues, language, true);
                // Publishes the batch unless it already covers every frame, that is when nearby is
                // 0 and the window reached the end.
                if (next < frames.size() || nearby > 0)
                    onInitial.accept(new EmbeddedSubtitleReader.Result(batch, track.language));
                previous = next;
            }

            // The remaining ranges are read after the windows and then before nearby, so each
            // frame is read once; with 100 frames and nearby 30 the order is 30-38, 38-70, 70-100,
            // 0-30.
            cues.addAll(readWindow(pool, workers, frames.subList(previous, frames.size()),
                    track.number, scale, done, frames.size(), onProgress));
            cues.addAll(readWindow(pool, workers, frames.subList(0, nearby),
                    track.number, scale, done, frames.size(), onProgress));
            List<TimedSubtitles.Cue> late = cachedCues(cached, 0);
            if (late != null) return new EmbeddedSubtitleReader.Result(late, language, true);
            // Reading order is not time order, so the cues are sorted by start before returning.
            cues.sort(Comparator.comparingLong(cue -> cue.start));
            return new EmbeddedSubtitleReader.Result(cues, track.language);
        } finally {
            // shutdownNow interrupts tasks still running after an early cache return or an
            // exception.
            pool.shutdownNow();
        }
    }

    // Index of the first frame starting no earlier than 8 seconds before the position.
    private static int firstNearbyFrame(List<Frame> frames, long scale, long position) {
        // Lower-bound binary search on millisecond time; with position 20000 the target is 12000,
        // and frames at 10000, 11000 and 15000 give index 2.
        long target = Math.max(0, position - 8_000);
        int low = 0, high = frames.size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            // Ticks become milliseconds in double arithmetic; scale 500_000 halves each tick.
            if (frames.get(mid).time * (scale / 1_000_000.0) < target) low = mid + 1;
            else high = mid;
        }
        return low;
    }

    private static boolean startsNearPlayback(List<Frame> frames, int next, long scale,
                                              long position) {
        // True only when the index exists and that frame starts no more than 60 s after the
        // position.
        return next < frames.size()
                && frames.get(next).time * (scale / 1_000_000.0) <= position + 60_000;
    }

    private static List<TimedSubtitles.Cue> readWindow(ExecutorService pool, Readers workers,
                                                       List<Frame> frames, long number, long scale,
                                                       AtomicInteger done, int total,
                                                       Consumer<Integer> onProgress)
            throws IOException, InterruptedException {
        // Splits the window into at most four contiguous groups, one task each; 10 frames become
        // 0-2, 2-5, 5-7 and 7-10, and an empty window returns an empty list.
        int groups = Math.min(4, frames.size());
        List<Future<List<TimedSubtitles.Cue>>> batches = new ArrayList<>(groups);
        for (int part = 0; part < groups; part++) {
            int from = frames.size() * part / groups, to = frames.size() * (part + 1) / groups;
            batches.add(pool.submit(() -> {
                // Each task needs its own Reader and Parser because Parser holds a cluster cache
                // and an element count.
                Parser parser = new Parser(workers.open());
                List<TimedSubtitles.Cue> cues = new ArrayList<>(to - from);
                for (Frame frame : frames.subList(from, to)) {
                    cues.add(parser.frame(frame, number, scale));
                    int count = done.incrementAndGet();
                    // Reports after every 16th frame counted across windows, capped at 99; count
                    // 48 of 200 reports 24.
                    if (count % 16 == 0) onProgress.accept(Math.min(99, count * 100 / total));
                }
                return cues;
            }));
        }
        List<TimedSubtitles.Cue> cues = new ArrayList<>(frames.size());
        try {
            // Results are joined in submission order, which keeps the window's order; a task
            // failure becomes an IOException carrying its cause.
            for (Future<List<TimedSubtitles.Cue>> batch : batches) cues.addAll(batch.get());
        } catch (ExecutionException e) {
            throw new IOException("embedded_index_unreadable", e.getCause());
        }
        return cues;
    }

    /**
     * nodes counts every element this instance parses, and cluster with clusterAt caches the last
     * cluster element by its absolute offset.
     */
    private static final class Parser {
        private final Reader source;
        private int nodes;
        private Element cluster;
        private long clusterAt = -1;

        Parser(Reader source) {
            this.source = source;
        }

        /**
         * width is the number of leading zero bits in the first byte plus one; ids keep the marker
         * bit and sizes drop it. First byte 0x1A gives a 4-byte id, size byte 0x82 gives value 2,
         * and a zero byte gives width 9 and is rejected.
         */
        long[] vint(long at, boolean id) throws IOException {
            int first = source.bytes(at, 1)[0] & 0xff;
            int width = 1;
            for (int mask = 0x80; mask > 0 && (first & mask) == 0; mask >>= 1) width++;
            if (width > 8 || id && width > 4) throw new IOException("invalid_ebml");
            long value = id ? first : first & ((1L << (8 - width)) - 1);
            for (byte item : source.bytes(at + 1, width - 1)) value = (value << 8) | (item & 0xff);
            return new long[]{value, width};
        }

        /**
         * A size with all value bits set, such as byte 0xFF giving 127, means unknown, and the
         * element then runs to the given end; going past 180_000 elements on one Parser throws.
         */
        Element element(long at, long end) throws IOException {
            if (at < 0 || at >= end || ++nodes > 180_000) throw new IOException("invalid_ebml");
            long[] id = vint(at, true);
            long[] size = vint(at + id[1], false);
            long data = at + id[1] + size[1];
            boolean unknown = size[0] == (1L << (7 * size[1])) - 1;
            if (data > end || !unknown && size[0] > end - data) throw new IOException("invalid_ebml");
            return new Element(id[0], data, unknown ? end : data + size[0], unknown);
        }

        /**
         * Each child ends after its start, so the loop always advances, and a child whose size
         * overruns the parent throws.
         */
        List<Element> children(Element parent) throws IOException {
            List<Element> items = new ArrayList<>();
            for (long at = parent.data; at < parent.end; ) {
                Element child = element(at, parent.end);
                items.add(child);
                at = child.end;
            }
            return items;
        }

        /**
         * Reads a big-endian unsigned value of 1 to 8 bytes; empty or longer payloads throw.
         */
        long number(Element item) throws IOException {
            if (item.end - item.data < 1 || item.end - item.data > 8) throw new IOException("invalid_ebml");
            long value = 0;
            for (byte b : source.bytes(item.data, (int) (item.end - item.data))) value = (value << 8) | (b & 0xff);
            return value;
        }

        /**
         * Uses the first child with the target id, or fallback if none has it.
         */
        long number(Element parent, long target, long fallback) throws IOException {
            for (Element child : children(parent)) if (child.id == target) return number(child);
            return fallback;
        }

        /**
         * Payloads over 64 KiB throw before anything is read.
         */
        String string(Element item) throws IOException {
            if (item.end - item.data > 64 * 1024L) throw new IOException("invalid_subtitle");
            return new String(source.bytes(item.data, (int) (item.end - item.data)),
                    StandardCharsets.UTF_8);
        }

        /**
         * Returns an empty string when no child has the target id.
         */
        String string(Element parent, long target) throws IOException {
            for (Element child : children(parent)) if (child.id == target) return string(child);
            return "";
        }

        TimedSubtitles.Cue frame(Frame frame, long number, long scale) throws IOException {
            // Re-parses the cluster only when this frame's cluster offset differs from the
            // previous call's.
            if (clusterAt != frame.cluster) {
                cluster = element(frame.cluster, source.length());
                clusterAt = frame.cluster;
            }
            if (cluster.id != CLUSTER || frame.relative >= cluster.end - cluster.data)
                throw new IOException("invalid_cluster");
            Element item = element(cluster.data + frame.relative, cluster.end);
            long duration = frame.duration;
            // A group element supplies its block and an optional duration that must agree with a
            // positive cue duration; a simple block relies on the cue duration alone.
            if (item.id == 0xA0) {
                Element block = null;
                for (Element child : children(item)) {
                    if (child.id == 0xA1) block = child;
                    else if (child.id == 0x9B) {
                        long value = number(child);
                        if (duration > 0 && duration != value) throw new IOException("duration_mismatch");
                        duration = value;
                    } else if (child.id == 0x75A1) throw new IOException("unsupported_block");
                }
                item = block;
            } else if (item.id != 0xA3) {
                throw new IOException("invalid_block");
            }
            if (item == null || duration <= 0) throw new IOException("invalid_duration");
            // The block holds the track number, a two-byte timecode that is skipped, a flags byte
            // and then the text; its start comes from the cue time, not the block timecode.
            long[] track = vint(item.data, false);
            long stamp = item.data + track[1];
            long textAt = stamp + 3;
            if (track[0] != number || textAt >= item.end || item.end - textAt > 64 * 1024L)
                throw new IOException("invalid_block");
            // Nonzero lacing bits in the flags byte mean several frames are packed together, which
            // is rejected.
            if ((source.bytes(stamp + 2, 1)[0] & 0x06) != 0) throw new IOException("laced_subtitle");
            // Time 1500, duration 2000 and scale 1_000_000 give a cue from 1500 to 3500 ms.
            long start = Math.multiplyExact(frame.time, scale) / 1_000_000;
            long end = Math.multiplyExact(Math.addExact(frame.time, duration), scale) / 1_000_000;
            String text = new String(source.bytes(textAt, (int) (item.end - textAt)),
                    StandardCharsets.UTF_8).trim();
            // An empty range or blank text throws, which fails the whole window through
            // readWindow.
            if (end <= start || text.isEmpty()) throw new IOException("invalid_subtitle");
            return new TimedSubtitles.Cue(start, end, text);
        }
    }

    /**
     * data is where the payload starts and end is exclusive; for unknown size, end is the
     * enclosing bound passed to element.
     */
    private static final class Element {
        final long id, data, end;
        final boolean unknown;

        Element(long id, long data, long end, boolean unknown) {
            this.id = id;
            this.data = data;
            this.end = end;
            this.unknown = unknown;
        }
    }

    /**
     * A number of 0 is excluded from the candidates, and a selected track with uid 0 makes read
     * return null.
     */
    private static final class Track {
        long number;
        long uid;
        /**
         * Missing fields keep these defaults: language "en", and defaultFlag and enabled set to
         * true.
         */
        String language = "en";
        String codec = "";
        String name = "";
        boolean text;
        boolean forced;
        boolean defaultFlag = true;
        boolean enabled = true;
        boolean unsupported;

        /**
         * A name containing "sdh" in any case is passed on as the SDH flag; read prefers the
         * lowest result.
         */
        int rank(String preferredLanguage) {
            return EmbeddedSubtitleReader.rank(language, preferredLanguage,
                    forced, name.toLowerCase(Locale.ROOT).contains("sdh"), defaultFlag);
        }
    }

    /**
     * cluster is the cluster's absolute offset, relative is the block offset inside the cluster
     * payload, and time and duration are in scale ticks, with duration -1 when the cue gives none.
     */
    private static final class Frame {
        final long cluster, relative, time, duration;

        Frame(long cluster, long relative, long time, long duration) {
            this.cluster = cluster;
            this.relative = relative;
            this.time = time;
            this.duration = duration;
        }
    }
}
