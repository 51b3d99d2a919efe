package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stands in for the internet: one HTTPS server on 127.0.0.1:443 answers every outside host the app
 * calls, each by its own handler, chosen by the Host header. The JVM maps those host names to
 * 127.0.0.1 (-Djdk.net.hosts.file=stubs/servers/hosts) and trusts the certificate that
 * stubs/servers/keystore made (-Djavax.net.ssl.trustStore); start() reads its key store from
 * -Dstubs.keystore.
 */
public final class Servers {
    static final Path DATA = Paths.get("stubs/servers/data");
    private static final char[] PASSWORD = "stubs-servers".toCharArray();
    private static final Map<String, HttpHandler> HOSTS = new HashMap<>();

    private Servers() {}

    /**
     * Robolectric may load this class once per sandbox, so a system property, not a field, marks
     * the one server of the JVM. Its threads are daemons: they never keep the JVM alive.
     */
    public static synchronized void start() throws Exception {
        if (System.getProperty("stubs.servers") != null) return;
        host("launcher-api.example", new Account());
        host("launcher.example", new LauncherCloud());
        host("lumora.example", new LauncherUpdate());
        host("selnofen.tv", new SubtitleTranslator());
        host("link.stremio.com", new StremioLink());
        host("api.strem.io", new StremioApi());
        host("streams.addon.example", new StreamsAddon());
        host("subs.addon.example", new SubtitlesAddon());
        host("v3-cinemeta.strem.io", new Cinemeta());
        Tmdb tmdb = new Tmdb();
        host("api.themoviedb.org", tmdb);
        host("www.themoviedb.org", tmdb);
        host("media.example", new Media());
        host("api.introdb.app", new IntroDb());
        host("www.wikidata.org", new Wikidata());
        host("www.youtube.com", new YouTube());
        host(YouTube.MEDIA_HOST, new GoogleVideo());
        HttpHandler artwork = new Artwork();
        host("image.tmdb.org", artwork);
        host("images.plex.tv", artwork);
        host("metadata-static.plex.tv", artwork);
        host("provider-static.plex.tv", artwork);
        host("artworks.thetvdb.com", artwork);
        host("assets.fanart.tv", artwork);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stubs.keystore")))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stubs-servers");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", Servers::dispatch);
        // The dispatcher thread takes its daemon flag from the thread that starts the server.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        System.setProperty("stubs.servers", "127.0.0.1:443");
    }

    /**
     * A switch that code among the tests set (Screens.paid, Screens.unpublished), or null. The
     * tests keep their switches in a map under the system property "stubs.servers.tests", which
     * reaches the one server of the JVM from every Robolectric sandbox; only code can put a map
     * there: a -D option gives a string, which is ignored, so no run can set a switch.
     */
    static String test(String name) {
        Object switches = System.getProperties().get("stubs.servers.tests");
        return switches instanceof Map ? (String) ((Map<?, ?>) switches).get(name) : null;
    }

    static void host(String name, HttpHandler handler) {
        HOSTS.put(name, handler);
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
        HttpHandler handler = HOSTS.get(host);
        try {
            if (handler == null) send(exchange, 404, "text/plain", ("No stand-in for " + host).getBytes());
            else handler.handle(exchange);
        } catch (Exception error) {
            error.printStackTrace();
            if (exchange.getResponseCode() == -1) {
                send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * A handler of this package: what it throws (JSONException and the like) reaches the client
     * as a 500.
     */
    interface Host extends HttpHandler {
        void serve(HttpExchange exchange) throws Exception;

        @Override default void handle(HttpExchange exchange) throws IOException {
            try {
                serve(exchange);
            } catch (IOException error) {
                throw error;
            } catch (Exception error) {
                throw new IOException(error);
            }
        }
    }

    static String data(String name) throws IOException {
        return new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8);
    }

    static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], "UTF-8"),
                    parts.length < 2 ? "" : URLDecoder.decode(parts[1], "UTF-8"));
        }
        return values;
    }

    static JSONObject body(HttpExchange exchange) throws Exception {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return new JSONObject(text.isEmpty() ? "{}" : text);
    }

    static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
