import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Writes the stand-in media file, data/media/sample.mkv, that the media host serves in place of a
 * film: a Matroska file of eight seconds with a video track, English and Portuguese audio, an
 * English S_TEXT/UTF8 subtitle track with three cues (in BlockGroups with their durations, indexed
 * in Cues, counted in Tags), and three chapters. Audio and video blocks carry a few placeholder
 * bytes; nothing decodes them. A second argument gives another length in seconds, with the same
 * tracks, cues and chapters.
 * Run once: java stubs/servers/SampleMkv.java stubs/servers/data/media/sample.mkv
 * and: java stubs/servers/SampleMkv.java stubs/servers/data/media/The.General.1926.1080p.BluRay.mkv 60
 */
class SampleMkv {
    static final String[][] CUES = {{"500", "2500", "They're coming to get you, Barbara."},
            {"3000", "5000", "Stay in the house."}, {"5500", "7500", "It's morning."}};

    public static void main(String[] args) throws Exception {
        byte[] head = element(0x1A45DFA3, uint(0x4286, 1), uint(0x42F7, 1), uint(0x42F2, 4),
                uint(0x42F3, 8), text(0x4282, "matroska"), uint(0x4287, 4), uint(0x4285, 2));
        byte[] info = element(0x1549A966, uint(0x2AD7B1, 1_000_000),
                real(0x4489, args.length > 1 ? Long.parseLong(args[1]) * 1000 : 8000),
                text(0x4D80, "SampleMkv"), text(0x5741, "SampleMkv"));
        byte[] tracks = element(0x1654AE6B,
                track(1, 1, "V_MPEG4/ISO/AVC", "und", "Video",
                        element(0xE0, uint(0xB0, 1920), uint(0xBA, 1080))),
                track(2, 2, "A_AAC", "eng", "English", element(0xE1, real(0xB5, 48000), uint(0x9F, 2))),
                track(3, 2, "A_AC3", "por", "Português", element(0xE1, real(0xB5, 48000), uint(0x9F, 6))),
                track(4, 17, "S_TEXT/UTF8", "eng", "English"));
        byte[] chapters = element(0x1043A770, element(0x45B9, uint(0x45BC, 1), uint(0x45DB, 1),
                chapter(1, 0, "Opening"), chapter(2, 3000, "The farmhouse"), chapter(3, 6000, "Dawn")));
        byte[] tags = element(0x1254C367, element(0x7373, element(0x63C0, uint(0x63C5, 1004)),
                element(0x67C8, text(0x45A3, "NUMBER_OF_FRAMES"), text(0x4487, "" + CUES.length))));
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        blocks.write(uint(0xE7, 0));
        for (int track = 1; track <= 3; track++) blocks.write(block(0xA3, track, 0, new byte[]{0, 0, 0, 1}));
        long[] relative = new long[CUES.length];
        for (int i = 0; i < CUES.length; i++) {
            relative[i] = blocks.size();
            long start = Long.parseLong(CUES[i][0]), end = Long.parseLong(CUES[i][1]);
            // Subtitle frames go in BlockGroups, which carry their duration.
            blocks.write(element(0xA0, block(0xA1, 4, start, CUES[i][2].getBytes(StandardCharsets.UTF_8)),
                    uint(0x9B, end - start)));
        }
        byte[] cluster = element(0x1F43B675, blocks.toByteArray());
        // The cluster follows the Cues, whose size does not depend on the position written into
        // them (a fixed four-byte field), so one pass with a placeholder gives the real offset.
        long position = info.length + tracks.length + chapters.length + tags.length
                + cues(0, relative).length;
        byte[] segment = element(0x18538067, info, tracks, chapters, tags, cues(position, relative), cluster);
        Files.write(Paths.get(args[0]), join(head, segment));
    }

    static byte[] track(int number, int type, String codec, String language, String name, byte[]... more) {
        return element(0xAE, join(join(uint(0xD7, number), uint(0x73C5, 1000 + number), uint(0x83, type),
                text(0x86, codec), text(0x22B59C, language), text(0x536E, name)), join(more)));
    }

    static byte[] chapter(int uid, long startMs, String title) {
        return element(0xB6, uint(0x73C4, uid), uint(0x91, startMs * 1_000_000),
                element(0x80, text(0x85, title), text(0x437C, "eng")));
    }

    static byte[] cues(long cluster, long[] relative) {
        ByteArrayOutputStream points = new ByteArrayOutputStream();
        for (int i = 0; i < CUES.length; i++) {
            long start = Long.parseLong(CUES[i][0]), end = Long.parseLong(CUES[i][1]);
            points.writeBytes(element(0xBB, uint(0xB3, start), element(0xB7, uint(0xF7, 4),
                    element(0xF1, ByteBuffer.allocate(4).putInt((int) cluster).array()),
                    uint(0xF0, relative[i]), uint(0xB2, end - start))));
        }
        return element(0x1C53BB6B, points.toByteArray());
    }

    // A SimpleBlock (0xA3, marked key frame) or Block (0xA1): track number, timestamp relative to
    // the cluster, flags, payload.
    static byte[] block(long id, int track, long timestamp, byte[] payload) {
        return element(id, join(new byte[]{(byte) (0x80 | track), (byte) (timestamp >> 8),
                (byte) timestamp, (byte) (id == 0xA3 ? 0x80 : 0)}, payload));
    }

    static byte[] uint(long id, long value) {
        int width = 1;
        while (width < 8 && value >>> (8 * width) != 0) width++;
        return element(id, ByteBuffer.allocate(8).putLong(value).array(), 8 - width, width);
    }

    static byte[] real(long id, double value) {
        return element(id, ByteBuffer.allocate(8).putDouble(value).array());
    }

    static byte[] text(long id, String value) {
        return element(id, value.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] element(long id, byte[]... children) {
        byte[] data = join(children);
        return element(id, data, 0, data.length);
    }

    // The id keeps its marker bits; the size is always written as an eight-byte vint.
    static byte[] element(long id, byte[] data, int from, int length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int shift = 24; shift >= 0; shift -= 8) if (id >>> shift != 0) out.write((int) (id >>> shift));
        out.write(1);
        out.write(ByteBuffer.allocate(8).putLong(length).array(), 1, 7);
        out.write(data, from, length);
        return out.toByteArray();
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }
}
