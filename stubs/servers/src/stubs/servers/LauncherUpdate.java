package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Stands in for the launcher's update channel,
 * https://lumora.example/api/stremio-for-kodi/v1/launcher-update, behind the supporter lease
 * (Account.supporter): the build that data/update.json describes, with the size and SHA-256 of its
 * file, and /download serving exactly those bytes. The file is the app's package with that build
 * and version name, signed by the launcher's key: the build makes both beside the servers' key
 * store (stubs/servers/update).
 */
final class LauncherUpdate implements Servers.Host {
    private static final String PATH = "/api/stremio-for-kodi/v1/launcher-update";

    @Override public void serve(HttpExchange exchange) throws Exception {
        if (Account.supporter(exchange) == null) return;
        JSONObject build = new JSONObject(Servers.data("update.json"));
        byte[] file = Files.readAllBytes(
                Paths.get(System.getProperty("stubs.keystore")).resolveSibling(build.getString("file")));
        String path = exchange.getRequestURI().getPath();
        if (path.equals(PATH + "/download")) {
            Servers.send(exchange, 200, "application/vnd.android.package-archive", file);
        } else if (path.equals(PATH)) {
            StringBuilder sha256 = new StringBuilder();
            for (byte part : MessageDigest.getInstance("SHA-256").digest(file)) {
                sha256.append(String.format("%02x", part & 0xff));
            }
            Servers.json(exchange, 200, new JSONObject().put("build", build.getLong("build"))
                    .put("version", build.getString("version")).put("size", file.length)
                    .put("sha256", sha256.toString()));
        } else {
            Servers.json(exchange, 404, new JSONObject().put("error", "not_found"));
        }
    }
}
