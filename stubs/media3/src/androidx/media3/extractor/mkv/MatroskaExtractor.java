// Stand-in for media3's MatroskaExtractor: reads the duration and track entries of a Matroska stream, and the lines
// of its S_TEXT/UTF8 tracks.
package androidx.media3.extractor.mkv;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.TrackGroup;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MatroskaExtractor {
    public final List<TrackGroup> tracks = new ArrayList<>();
    public final List<Line> lines = new ArrayList<>();
    public long durationMs = C.TIME_UNSET;
    private long scaleNs = 1_000_000;
    // The S_TEXT/UTF8 tracks by track number.
    private final Map<Long, TrackGroup> texts = new HashMap<>();

    /** A line of an S_TEXT/UTF8 track: the track, its start and duration in microseconds, and its text. */
    public static final class Line {
        public final TrackGroup track;
        public final long startUs;
        public final long durationUs;
        public final String text;

        Line(TrackGroup track, long startUs, long durationUs, String text) {
            this.track = track;
            this.startUs = startUs;
            this.durationUs = durationUs;
            this.text = text;
        }
    }

    /**
     * Reads the header, then the clusters to the end of the stream for the lines. A stream that is not EBML is
     * unsupported (3003), one cut within its header malformed (3001).
     */
    public static MatroskaExtractor read(InputStream stream) throws IOException, PlaybackException {
        // The whole stream is read to its end here, whereas media3 reads incrementally through its
        // extractor input.
        DataInputStream in = new DataInputStream(stream);
        MatroskaExtractor result = new MatroskaExtractor();
        boolean info = false, tracks = false, clusters = false;
        try {
            // Only the EBML magic is checked, and the DocType is skipped with the rest of the EBML
            // header, whereas media3 rejects a DocType other than webm or matroska.
            if (in.readInt() != 0x1A45DFA3) throw new PlaybackException("Not a Matroska stream", null,
                    PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED);
            bytes(in, size(in));
            if (id(in) != 0x18538067) throw malformed();
            size(in);
            long cluster = 0;
            while (true) {
                long id = id(in);
                long size = size(in);
                if (id == 0x1549A966) {
                    result.info(bytes(in, size));
                    info = true;
                } else if (id == 0x1654AE6B) {
                    for (byte[] entry : children(bytes(in, size), 0xAE)) result.track(entry);
                    tracks = true;
                } else if (id == 0x1F43B675) {
                    // A cluster's elements follow: its timestamp and blocks.
                    clusters = true;
                } else if (id == 0xE7) {
                    cluster = number(bytes(in, size));
                } else if (id == 0xA0) {
                    // Only BlockGroups give lines, so text in a SimpleBlock is skipped here,
                    // unlike media3, which reads SimpleBlocks too.
                    result.group(bytes(in, size), cluster);
                } else if (size < 0) {
                    throw malformed();
                } else {
                    in.skipNBytes(size);
                }
            }
        } catch (EOFException e) {
            // The stream has ended; before its first cluster, only a whole header will do.
            if (!clusters && (!info || !tracks)) throw malformed();
        }
        return result;
    }

    private void info(byte[] body) throws IOException, PlaybackException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        double duration = -1;
        while (in.available() > 0) {
            long id = id(in);
            byte[] value = bytes(in, size(in));
            if (id == 0x2AD7B1) scaleNs = number(value);
            else if (id == 0x4489) duration = value.length == 4
                    ? Float.intBitsToFloat((int) number(value)) : Double.longBitsToDouble(number(value));
        }
        if (duration > 0) durationMs = (long) (duration * scaleNs / 1_000_000);
    }

    private void track(byte[] entry) throws IOException, PlaybackException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(entry));
        long number = 0;
        int type = 0, width = Format.NO_VALUE, height = Format.NO_VALUE, channels = Format.NO_VALUE;
        String codec = "", language = "eng", name = null;
        while (in.available() > 0) {
            long id = id(in);
            byte[] value = bytes(in, size(in));
            if (id == 0xD7) number = number(value);
            else if (id == 0x83) type = (int) number(value);
            else if (id == 0x86) codec = text(value);
            else if (id == 0x22B59C) language = text(value);
            else if (id == 0x536E) name = text(value);
            else if (id == 0xE0) {
                for (byte[] pixels : children(value, 0xB0)) width = (int) number(pixels);
                for (byte[] pixels : children(value, 0xBA)) height = (int) number(pixels);
            } else if (id == 0xE1) {
                for (byte[] count : children(value, 0x9F)) channels = (int) number(count);
            }
        }
        int trackType = type == 1 ? C.TRACK_TYPE_VIDEO : type == 2 ? C.TRACK_TYPE_AUDIO
                : type == 0x11 ? C.TRACK_TYPE_TEXT : 0;
        if (trackType == 0) return;
        TrackGroup group = new TrackGroup(trackType, new Format(mime(codec), language, name, width, height, channels));
        tracks.add(group);
        // Only S_TEXT/UTF8 tracks get lines here, while media3 also reads the blocks of S_TEXT/ASS
        // and S_TEXT/WEBVTT tracks.
        if (codec.equals("S_TEXT/UTF8")) texts.put(number, group);
    }

    /** A BlockGroup whose Block is of an S_TEXT/UTF8 track is a line, lasting its BlockDuration. */
    private void group(byte[] body, long cluster) throws IOException, PlaybackException {
        byte[] block = null;
        long duration = 0;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        while (in.available() > 0) {
            long id = id(in);
            byte[] value = bytes(in, size(in));
            if (id == 0xA1) block = value;
            else if (id == 0x9B) duration = number(value);
        }
        if (block == null) return;
        // A Block: track number, timestamp relative to the cluster, flags, then the text.
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(block));
        TrackGroup track = texts.get(size(data));
        if (track == null) return;
        long start = cluster + data.readShort();
        // The flags byte is passed over and lacing is not handled, so a laced block gives its
        // whole remaining body as one line.
        data.readUnsignedByte();
        lines.add(new Line(track, start * scaleNs / 1000, duration * scaleNs / 1000, text(data.readAllBytes())));
    }

    /** The MIME type of a Matroska codec ID, or null for one the player would not support. */
    private static String mime(String codec) {
        if (codec.startsWith("A_AAC")) return "audio/mp4a-latm";
        // Every DTS codec ID maps to plain DTS here, including A_DTS/LOSSLESS, which media3 gives
        // the DTS-HD type.
        if (codec.startsWith("A_DTS")) return "audio/vnd.dts";
        switch (codec) {
            case "V_MPEG4/ISO/AVC": return "video/avc";
            case "V_MPEGH/ISO/HEVC": return "video/hevc";
            case "V_VP8": return "video/x-vnd.on2.vp8";
            case "V_VP9": return "video/x-vnd.on2.vp9";
            case "V_AV1": return "video/av01";
            case "A_AC3": return "audio/ac3";
            case "A_EAC3": return "audio/eac3";
            case "A_OPUS": return "audio/opus";
            case "A_VORBIS": return "audio/vorbis";
            case "A_MPEG/L3": return "audio/mpeg";
            case "A_FLAC": return "audio/flac";
            case "S_TEXT/UTF8": return MimeTypes.APPLICATION_SUBRIP;
            case "S_TEXT/ASS": case "S_TEXT/SSA": return MimeTypes.TEXT_SSA;
            case "S_TEXT/WEBVTT": return MimeTypes.TEXT_VTT;
            case "S_HDMV/PGS": return "application/pgs";
            // Codec IDs that media3 does support, such as V_MPEG2, A_TRUEHD or S_VOBSUB, give null
            // here.
            default: return null;
        }
    }

    private static List<byte[]> children(byte[] body, int wanted) throws IOException, PlaybackException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        List<byte[]> found = new ArrayList<>();
        while (in.available() > 0) {
            long id = id(in);
            byte[] value = bytes(in, size(in));
            if (id == wanted) found.add(value);
        }
        return found;
    }

    private static long id(DataInputStream in) throws IOException, PlaybackException {
        return vint(in, true);
    }

    /** An element size; -1 is the unknown size (all value bits set). */
    private static long size(DataInputStream in) throws IOException, PlaybackException {
        return vint(in, false);
    }

    private static long vint(DataInputStream in, boolean keepMarker) throws IOException, PlaybackException {
        int first = in.readUnsignedByte();
        int length = Integer.numberOfLeadingZeros(first) - 23;
        if (length > 8) throw malformed();
        long value = keepMarker ? first : first & (0xFF >> length);
        for (int i = 1; i < length; i++) value = value << 8 | in.readUnsignedByte();
        return !keepMarker && value == (1L << 7 * length) - 1 ? -1 : value;
    }

    private static byte[] bytes(DataInputStream in, long size) throws IOException, PlaybackException {
        // Elements read whole are small; an unknown or huge size here means a broken stream.
        if (size < 0 || size > 16 << 20) throw malformed();
        byte[] value = new byte[(int) size];
        in.readFully(value);
        return value;
    }

    private static long number(byte[] value) {
        long result = 0;
        for (byte b : value) result = result << 8 | (b & 0xFF);
        return result;
    }

    private static String text(byte[] value) {
        return new String(value, StandardCharsets.UTF_8).replace("\0", "");
    }

    private static PlaybackException malformed() {
        return new PlaybackException("Malformed Matroska header", null,
                PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED);
    }
}
