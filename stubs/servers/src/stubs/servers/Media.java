package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the host of the add-ons' media, https://media.example/<file>.mkv: every such file
 * is the stand-in Matroska file data/media/sample.mkv (written by SampleMkv.java), whole or as the
 * byte range a Range header asks for (206 with Content-Range; 416 past the end).
 */
final class Media implements Servers.Host {
    private static final Pattern RANGE = Pattern.compile("bytes=([0-9]+)-([0-9]*)");
    static final Path FILE = Servers.DATA.resolve("media/sample.mkv");

    @Override public void serve(HttpExchange exchange) throws Exception {
        if (!exchange.getRequestURI().getPath().endsWith(".mkv")) {
            Servers.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] media = Files.readAllBytes(FILE);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher wanted = RANGE.matcher(range == null ? "" : range);
        if (!wanted.matches()) {
            Servers.send(exchange, 200, "video/x-matroska", media);
            return;
        }
        int first = Integer.parseInt(wanted.group(1));
        int last = wanted.group(2).isEmpty() ? media.length - 1
                : (int) Math.min(media.length - 1, Long.parseLong(wanted.group(2)));
        if (first >= media.length || last < first) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + media.length);
            Servers.send(exchange, 416, "video/x-matroska", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + media.length);
        Servers.send(exchange, 206, "video/x-matroska", Arrays.copyOfRange(media, first, last + 1));
    }
}
