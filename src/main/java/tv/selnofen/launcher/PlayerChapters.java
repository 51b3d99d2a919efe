/*
 * Extracts a sorted chapter list from the start of a media stream read through a caller-supplied
 * Reader, taking a Matroska walk when the first four bytes are the EBML magic and an MP4 box walk
 * otherwise. Both walks fetch bytes through one Input, which caches a single 64 KiB window and
 * counts requests, bytes and parsed headers against fixed budgets shared by the whole call. The
 * Matroska path finds the segment, reaches the chapters element directly or through a seek entry,
 * and picks one edition; the MP4 path descends moov and udta to a chpl box. read then drops
 * out-of-range and duplicate starts, and any exception yields an empty list.
 */
package tv.selnofen.launcher;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

final class PlayerChapters {
    static final class Chapter {
        final String title;
        final long startMs;
        Chapter(String title, long startMs) { this.title = title; this.startMs = startMs; }
    }

    /**
     * read may return fewer bytes than requested near the end of data; Input rejects a null reply
     * or one longer than the window it asked for.
     */
    interface Reader { byte[] read(long offset, int length) throws Exception; }
    private static final int WINDOW = 64 * 1024;
    private static final int MAX_REQUESTS = 48;
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    private static final int MAX_NODES = 10_000;

    static List<Chapter> read(Reader source) {
        // Keyed by start time, so the result comes out in ascending order and only the first
        // chapter seen at a given start survives.
        TreeMap<Long, Chapter> byStart = new TreeMap<>();
        try {
            Input input = new Input(source);
            // EBML header magic selects Matroska, anything else is treated as MP4
            List<Chapter> chapters = input.readUnsigned(0, 4) == 0x1A45DFA3L
                ? mkv(input) : mp4(input);
            for (Chapter chapter : chapters) {
                // Starts must lie in [0, 604,800,000) ms, one week; anything else is dropped
                // rather than failing the whole list.
                if (chapter.startMs < 0 || chapter.startMs >= 7L * 24L * 60L * 60L * 1000L
                    || byStart.containsKey(chapter.startMs)) continue;
                byStart.put(chapter.startMs, chapter);
            }
            return new ArrayList<>(byStart.values());
        } catch (Exception ignored) {
            return new ArrayList<>();
        }
    }
    private static final class Input {
        final Reader reader;
        byte[] cache = new byte[0];
        /**
         * A base of -1 with an empty cache makes the first bytes call always miss, so the first
         * access triggers a read.
         */
        long base = -1;
        int requests, bytesRead, nodes;
        Input(Reader reader) { this.reader = reader; }
        byte[] bytes(long offset, int length) throws Exception {
            // The last test keeps offset + length from overflowing; a length above WINDOW could
            // never fit one cached window, so it is refused up front.
            if (offset < 0 || length < 0 || length > WINDOW || offset > Long.MAX_VALUE - length) {
                throw new Exception("bounds");
            }
            if (offset < base || offset + length > base + cache.length) {
                // Budgets are checked before the read: with full 64 KiB replies the 2 MiB cap
                // allows 32 reads (31 × 65,536 + 65,536 = 2,097,152 is not over it), while shorter
                // replies leave room up to the 48-request cap.
                if (++requests > MAX_REQUESTS || bytesRead + WINDOW > MAX_BYTES) throw new Exception("budget");
                // Each miss refetches a whole window starting exactly at the requested offset, so
                // reads a little further ahead are then served from cache.
                cache = reader.read(offset, WINDOW);
                base = offset;
                if (cache == null || cache.length > WINDOW) throw new Exception("reader bounds");
                bytesRead += cache.length;
            }
            // A reply too short for the request, as at the end of the stream, ends the parse here;
            // the int casts are in range because the slice lies inside a cache of at most WINDOW
            // bytes.
            if (offset < base || offset + length > base + cache.length) throw new Exception("truncated");
            return Arrays.copyOfRange(cache, (int) (offset - base), (int) (offset - base) + length);
        }
        long readUnsigned(long offset, int length) throws Exception {
            // Reads big-endian; a width outside 1 to 8 bytes, including an empty element body,
            // throws and so aborts the whole parse.
            if (length < 1 || length > 8) throw new Exception("integer width");
            long value = 0;
            for (byte b : bytes(offset, length)) {
                int part = b & 255;
                // Rejects values past Long.MAX_VALUE, so an eight-byte field whose first byte is
                // 0x80 or higher throws instead of going negative.
                if (value > (Long.MAX_VALUE - part) / 256) throw new Exception("integer overflow");
                value = value * 256 + part;
            }
            return value;
        }
        /**
         * One counter serves every element and box header across the call, capping the walk at
         * 10,000 headers whatever the nesting.
         */
        void node() throws Exception { if (++nodes > MAX_NODES) throw new Exception("node budget"); }
    }

    private static final class Element {
        long id, data, end; boolean unknown;
        Element(long id, long data, long end, boolean unknown) { this.id = id; this.data = data; this.end = end; this.unknown = unknown; }
    }

    private static final long SEGMENT = 0x18538067L;
    private static final long SEEK_HEAD = 0x114D9B74L;
    private static final long CHAPTERS = 0x1043A770L;

    // Returns {value, width, unknownSize ? 1 : 0}; IDs keep their length marker bits, sizes drop them
    private static long[] vint(Input input, long offset, boolean keepMarker) throws Exception {
        int first = (int) input.readUnsigned(offset, 1), prefix = 0x80, width = 1;
        // Leading zero bits of the first byte give the width: 0x1A has three, so width is 4 and
        // prefix ends at 0x10; a first byte of 0x00 pushes width to 9 and is rejected.
        while (width <= 8 && (first & prefix) == 0) { prefix >>= 1; width++; }
        if (width > 8 || keepMarker && width > 4) throw new Exception("invalid vint");
        // For sizes the marker bit is masked off: 0x82 gives width 1 and value 2, while 0x40 0x05
        // gives width 2 and value 5.
        long value = keepMarker ? first : first & (prefix - 1);
        for (int i = 1; i < width; i++) value = (value << 8) | input.readUnsigned(offset + i, 1);
        // All value bits set marks an unknown size, e.g. 0xFF gives 0x7F = 2^7 − 1 at width 1; IDs
        // are never treated as unknown.
        boolean unknown = !keepMarker && value == (1L << (7 * width)) - 1;
        return new long[]{value, width, unknown ? 1 : 0};
    }

    private static Element element(Input input, long offset, long parentEnd) throws Exception {
        input.node();
        long[] id = vint(input, offset, true), size = vint(input, offset + id[1], false);
        long data = offset + id[1] + size[1];
        // data < offset catches overflow; together with the next check this keeps every child
        // inside its parent's range.
        if (data < offset || data > parentEnd) throw new Exception("element header bounds");
        // An unknown size is taken to run to the parent's end, which is why callers stop scanning
        // after such an element.
        long end = size[2] == 1 ? parentEnd : data + size[0];
        if (end < data || end > parentEnd) throw new Exception("element bounds");
        return new Element(id[0], data, end, size[2] == 1);
    }

    private static List<Chapter> mkv(Input input) throws Exception {
        // The element at offset 0 is the header read already matched; scanning starts right after
        // it, with no upper limit at top level.
        long limit = Long.MAX_VALUE, position = element(input, 0, limit).end;
        // Only the first eight top-level elements are examined for the segment.
        for (int root = 0; root < 8; root++) {
            Element element = element(input, position, limit);
            if (element.id == SEGMENT) {
                long longOffset = -1, cursor = element.data;
                // At most 48 segment children are inspected, each by its header only, before
                // falling back to a seek entry.
                for (int visited = 0; visited < 48 && cursor < element.end; visited++) {
                    Element child = element(input, cursor, element.end);
                    cursor = child.end;
                    if (child.id == CHAPTERS) return editions(input, child);
                    if (child.id == SEEK_HEAD) {
                        long seek = chapterSeek(input, child, element.data);
                        // A later seek head with a chapters entry replaces an earlier result.
                        if (seek >= 0) longOffset = seek;
                    }
                    // Stop scanning at the first cluster or an element of unknown size
                    if (child.id == 0x1F43B675L || child.unknown) break;
                }
                // The seek target is used only if it lies inside the segment and the element found
                // there really is the chapters element.
                if (longOffset >= element.data && longOffset < element.end) {
                    Element target = element(input, longOffset, element.end);
                    if (target.id == CHAPTERS) return editions(input, target);
                }
                return new ArrayList<>();
            }
            // An unknown-size element other than the segment has no end to skip to, so the search
            // gives up.
            if (element.unknown) return new ArrayList<>();
            position = element.end;
        }
        return new ArrayList<>();
    }

    private static long chapterSeek(Input input, Element head, long segmentData) throws Exception {
        for (long cursor = head.data; cursor < head.end; ) {
            Element seek = element(input, cursor, head.end); cursor = seek.end;
            if (seek.id != 0x4DBBL) continue;
            long id = -1, position = -1;
            for (long child = seek.data; child < seek.end; ) {
                Element field = element(input, child, seek.end); child = field.end;
                // Both fields are read as integers of their full body length, so a body longer
                // than eight bytes throws and ends the parse.
                if (field.id == 0x53ABL) id = input.readUnsigned(field.data, (int) (field.end - field.data));
                if (field.id == 0x53ACL) position = input.readUnsigned(field.data, (int) (field.end - field.data));
            }
            // The position is relative to the start of the segment's data; the first entry
            // pointing at the chapters element wins, and the bound keeps the sum from overflowing.
            if (id == CHAPTERS && position >= 0 && position <= Long.MAX_VALUE - segmentData) return segmentData + position;
        }
        return -1;
    }

    private static List<Chapter> editions(Input input, Element chapters) throws Exception {
        List<Chapter> fallback = new ArrayList<>();
        for (long editionCursor = chapters.data; editionCursor < chapters.end; ) {
            Element edition = element(input, editionCursor, chapters.end); editionCursor = edition.end;
            if (edition.id != 0x45B9L) continue;
            // Flags absent from an edition stay false, so such an edition counts as visible,
            // unordered and not default.
            List<Chapter> current = new ArrayList<>(); boolean hidden = false, defaultEdition = false, ordered = false;
            for (long child = edition.data; child < edition.end; ) {
                Element field = element(input, child, edition.end); child = field.end;
                if (field.id == 0x45DDL) ordered = input.readUnsigned(field.data, (int) (field.end - field.data)) != 0;
                if (field.id == 0x45BDL) hidden = input.readUnsigned(field.data, (int) (field.end - field.data)) != 0;
                if (field.id == 0x45DBL) defaultEdition = input.readUnsigned(field.data, (int) (field.end - field.data)) != 0;
                if (field.id == 0xB6L) atom(input, field, current, 0);
            }
            // Ordered and hidden editions are skipped; the default edition wins, else the first usable one
            if (ordered || hidden) continue;
            if (defaultEdition) return current;
            // Because the test is on emptiness, an empty first usable edition is replaced by a
            // later one, so the fallback is the first usable edition that has chapters.
            if (fallback.isEmpty()) fallback = current;
        }
        return fallback;
    }

    private static void atom(Input input, Element atom, List<Chapter> chapters, int depth) throws Exception {
        // Throws past nesting depth 12 or once more than 1,024 chapters are collected for this
        // edition, and that exception empties the whole result.
        if (depth > 12 || chapters.size() > 1024) throw new Exception("chapter budget");
        List<Element> nested = new ArrayList<>(); long start = -1; String title = ""; boolean hidden = false;
        for (long child = atom.data; child < atom.end; ) {
            Element field = element(input, child, atom.end); child = field.end;
            // The value is divided by 1,000,000, so 90,000,000,000 becomes 90,000 ms; an atom
            // without this field keeps start -1.
            if (field.id == 0x91L) start = input.readUnsigned(field.data, (int) (field.end - field.data)) / 1_000_000L;
            // A nonzero 0x98 field, a zero 0x4598 field or any 0x6E67 field marks the atom hidden,
            // whatever the field order.
            if (field.id == 0x98L && input.readUnsigned(field.data, (int) (field.end - field.data)) != 0) hidden = true;
            if (field.id == 0x4598L && input.readUnsigned(field.data, (int) (field.end - field.data)) == 0) hidden = true;
            if (field.id == 0x6E67L) hidden = true;
            if (field.id == 0xB6L) nested.add(field);
            if (field.id == 0x80L) {
                for (long display = field.data; display < field.end; ) {
                    Element text = element(input, display, field.end); display = text.end;
                    // Only the first 0x85 string of at most 2,048 bytes becomes the title; longer
                    // strings are skipped and a later one may be used.
                    if (text.id == 0x85L && title.isEmpty() && text.end - text.data <= 2048)
                        title = text(input.bytes(text.data, (int) (text.end - text.data)));
                }
            }
        }
        // Returning here also skips every nested atom, so hiding a chapter hides its sub-chapters.
        if (hidden) return;
        // Untitled chapters are numbered by list position: with two chapters already collected the
        // name is Chapter 3. An atom without a start adds nothing, but its nested atoms are still
        // visited.
        if (start >= 0) chapters.add(new Chapter(title.isEmpty() ? "Chapter " + (chapters.size() + 1) : title, start));
        // Children follow their parent in the list; read re-sorts by start anyway.
        for (Element child : nested) atom(input, child, chapters, depth + 1);
    }

    private static List<Chapter> mp4(Input input) throws Exception {
        ArrayList<Chapter> result = new ArrayList<>();
        boxes(input, 0, Long.MAX_VALUE, 0, result);
        return result;
    }

    private static void boxes(Input input, long offset, long parentEnd, int depth, List<Chapter> result) throws Exception {
        if (depth > 8) throw new Exception("box nesting");
        while (offset < parentEnd) {
            input.node(); long size;
            // At top level a failed size read is taken as the end of data; inside a box the same
            // failure propagates.
            try { size = input.readUnsigned(offset, 4); } catch (Exception error) { if (depth == 0) break; throw error; }
            String type = new String(input.bytes(offset + 4, 4), StandardCharsets.US_ASCII);
            // Size 1 means a 64-bit size follows the type, giving a 16-byte header; size 0 means
            // the box runs to its parent's end, except at top level, where the walk stops.
            long header = 8; if (size == 1) { size = input.readUnsigned(offset + 8, 8); header = 16; }
            else if (size == 0) { if (parentEnd == Long.MAX_VALUE) break; size = parentEnd - offset; }
            // A size below its own header, an overflowing end or an end past the parent throws;
            // the first test also guarantees the loop advances.
            if (size < header || offset > Long.MAX_VALUE - size || offset + size > parentEnd) throw new Exception("box bounds");
            long end = offset + size;
            // Only moov and udta are descended; chpl is parsed wherever the walk reaches it, and
            // every other box is skipped by its size.
            if (type.equals("moov") || type.equals("udta")) boxes(input, offset + header, end, depth + 1, result);
            else if (type.equals("chpl")) chpl(input, offset + header, end, result);
            // Once a top-level box has produced chapters, no further top-level boxes are read.
            if (!result.isEmpty() && depth == 0) break;
            offset = end;
        }
    }

    private static void chpl(Input input, long start, long end, List<Chapter> result) throws Exception {
        if (end - start < 5) throw new Exception("short chpl");
        // Skips 4 bytes after the box header for version 0 and 8 for any other version, landing on
        // the chapter count.
        int version = (int) input.readUnsigned(start, 1); long cursor = start + (version == 0 ? 4 : 8);
        if (cursor >= end) throw new Exception("short chpl header");
        // The count is a single byte, so at most 255 entries.
        int count = (int) input.readUnsigned(cursor++, 1); List<Chapter> parsed = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each entry needs at least 9 bytes: an 8-byte start and a 1-byte title length.
            if (end - cursor < 9) throw new Exception("short chapter");
            // The start is divided by 10,000, so 600,000,000 becomes 60,000 ms; the cursor then
            // sits past the length byte, which is read back at cursor - 1.
            long startMs = input.readUnsigned(cursor, 8) / 10_000; cursor += 9;
            int length = (int) input.readUnsigned(cursor - 1, 1);
            if (length > end - cursor) throw new Exception("short chapter title");
            String title = text(input.bytes(cursor, length));
            cursor += length; parsed.add(new Chapter(title.isEmpty() ? "Chapter " + (i + 1) : title, startMs));
        }
        result.addAll(parsed);
    }

    private static String text(byte[] raw) {
        // Control characters become spaces before trimming, so a title made only of them ends up
        // empty and gets a numbered default.
        return new String(raw, StandardCharsets.UTF_8).replaceAll("[\\p{Cntrl}]", " ").trim();
    }
}
