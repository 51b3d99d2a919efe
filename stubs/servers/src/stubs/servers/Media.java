package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the host of the add-ons' media, https://media.example/<path>: it has the files that
 * data/media.txt lists by path, each the file of its name in data/media or else the stand-in
 * Matroska file data/media/sample.mkv (written by SampleMkv.java), and sends one whole or as the
 * byte range a Range header asks for (206 with Content-Range; 416 past the end). Any other path is
 * a dead link: 404.
 */
final class Media implements Servers.Host {
    private static final Pattern RANGE = Pattern.compile("bytes=([0-9]+)-([0-9]*)");
    static final Path FILE = Servers.DATA.resolve("media/sample.mkv");
    // Segment, Tracks, TrackEntry, Cluster and BlockGroup: the elements subtitles() reads into.
    private static final List<Long> PARENTS = Arrays.asList(0x18538067L, 0x1654AE6BL, 0xAEL, 0x1F43B675L, 0xA0L);

    @Override public void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (!Files.readAllLines(Servers.DATA.resolve("media.txt")).contains(path.substring(1))) {
            Servers.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        sendRange(exchange, Files.readAllBytes(file(path)), "video/x-matroska");
    }

    /** Sends media whole, or the byte range that the Range header asks for. */
    static void sendRange(HttpExchange exchange, byte[] media, String type) throws Exception {
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher wanted = RANGE.matcher(range == null ? "" : range);
        if (!wanted.matches()) {
            Servers.send(exchange, 200, type, media);
            return;
        }
        int first = Integer.parseInt(wanted.group(1));
        int last = wanted.group(2).isEmpty() ? media.length - 1
                : (int) Math.min(media.length - 1, Long.parseLong(wanted.group(2)));
        if (first >= media.length || last < first) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + media.length);
            Servers.send(exchange, 416, type, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + media.length);
        Servers.send(exchange, 206, type, Arrays.copyOfRange(media, first, last + 1));
    }

    /** The file data/media holds under the name that ends path, or else sample.mkv. */
    static Path file(String path) {
        Path named = FILE.resolveSibling(Paths.get(path).getFileName());
        return Files.exists(named) ? named : FILE;
    }

    /**
     * The file's S_TEXT/UTF8 track as SRT, for the translator stand-ins: the elements in file order
     * (descending only into PARENTS) give the track's number, each cluster's timestamp, and each
     * Block of that track with its BlockDuration (millisecond timestamps, as the file's scale).
     */
    static String subtitles() throws Exception {
        byte[] file = Files.readAllBytes(FILE);
        StringBuilder srt = new StringBuilder();
        long number = 0, text = -1, cluster = 0, start = 0;
        String line = null;
        for (int at = 0, cues = 0; at < file.length; ) {
            int idLength = Integer.numberOfLeadingZeros(file[at] & 0xff) - 23;
            long id = vint(file, at, idLength, false);
            int sizeLength = Integer.numberOfLeadingZeros(file[at + idLength] & 0xff) - 23;
            int data = at + idLength + sizeLength;
            int size = (int) vint(file, at + idLength, sizeLength, true);
            at = PARENTS.contains(id) ? data : data + size;
            if (id == 0xD7) number = vint(file, data, size, false);
            else if (id == 0x86 && new String(file, data, size, StandardCharsets.UTF_8).equals("S_TEXT/UTF8")) text = number;
            else if (id == 0xE7) cluster = vint(file, data, size, false);
            else if (id == 0xA1 && (file[data] & 0x7f) == text) {
                start = cluster + (short) ((file[data + 1] & 0xff) << 8 | file[data + 2] & 0xff);
                line = new String(file, data + 4, size - 4, StandardCharsets.UTF_8);
            } else if (id == 0x9B && line != null) {
                srt.append(++cues).append('\n').append(stamp(start)).append(" --> ")
                        .append(stamp(start + vint(file, data, size, false))).append('\n').append(line).append("\n\n");
                line = null;
            }
        }
        return srt.toString();
    }

    /** A big-endian number of length bytes; a size drops its length marker. */
    private static long vint(byte[] bytes, int from, int length, boolean size) {
        long value = 0;
        for (int i = 0; i < length; i++) value = value << 8 | bytes[from + i] & 0xff;
        return size ? value & ~(1L << 7 * length) : value;
    }

    private static String stamp(long ms) {
        return String.format("%02d:%02d:%02d,%03d", ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000);
    }
}
