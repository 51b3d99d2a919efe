/*
 * Opens an ADB session to the device's own debugging daemon over TCP on the loopback address and
 * runs shell commands through it as a HomeSwitch.Shell. The constructor loads or creates a key
 * pair under files/home-adb, connects with a 5-second timeout, and performs the ADB handshake; run
 * then opens one shell stream per command and reads it to the end. Callers close the instance when
 * finished, which closes the ADB connection.
 */
package tv.selnofen.launcher;

import android.content.Context;
import android.util.Base64;

import com.cgutman.adblib.AdbBase64;
import com.cgutman.adblib.AdbConnection;
import com.cgutman.adblib.AdbCrypto;
import com.cgutman.adblib.AdbStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

final class LocalAdb implements AutoCloseable, HomeSwitch.Shell {
    /**
     * Created unconnected so the constructor can apply its own connect timeout.
     */
    private final Socket socket = new Socket();
    private final AdbConnection connection;

    LocalAdb(Context context, int port) throws Exception {
        if (port < 1 || port > 65535)
            throw new IOException("Invalid debugging port.");
        File directory = new File(context.getFilesDir(), "home-adb");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Cannot store the TV authorization key.");
        File privateKey = new File(directory, "private.key");
        File publicKey = new File(directory, "public.key");
        AdbBase64 encoder = input ->
            Base64.encodeToString(input, Base64.NO_WRAP);
        AdbCrypto crypto;
        // Both files must exist; if either is missing, a new pair is generated and overwrites
        // both, so the TV asks for authorization again.
        if (privateKey.isFile() && publicKey.isFile()) {
            crypto = AdbCrypto.loadAdbKeyPair(encoder, privateKey, publicKey);
        } else {
            crypto = AdbCrypto.generateAdbKeyPair(encoder);
            crypto.saveAdbKeyPair(privateKey, publicKey);
            // Restrict the private key file to the owning app only.
            privateKey.setReadable(false, false);
            privateKey.setWritable(false, false);
            // The owner-only grants come after the clearing calls; in the reverse order the
            // clearing would remove the owner's access as well.
            privateKey.setReadable(true, true);
            privateKey.setWritable(true, true);
        }
        try {
            socket.connect(
                new InetSocketAddress("127.0.0.1", port),
                5_000
            );
            // The long read timeout leaves time to approve the authorization prompt during
            // connect() and for slow commands.
            socket.setSoTimeout(45_000);
            connection = AdbConnection.create(socket, crypto);
            connection.connect();
        } catch (Exception error) {
            socket.close();
            throw new IOException(
                "Cannot connect. Enable TCP/network debugging and approve "
                    + "the TV authorization prompt. Wireless pairing ports "
                    + "are not supported by this method.");
        }
    }

    @Override
    public String run(String command) throws Exception {
        // The random marker cannot plausibly appear in the command's own output; appending "echo
        // marker:$?" records the exit status of the command's last step, so for example "done"
        // followed by the marker and ":0" returns "done".
        String marker = "LUMORA_EXIT_"
            + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (AdbStream stream = connection.open(
                "shell:" + command + "; echo " + marker + ":$?")) {
            // Read until the stream ends; the exit marker is parsed afterwards.
            while (true) {
                byte[] part;
                try {
                    // The shell stream signals its end by throwing on read, so the exception ends
                    // the loop instead of failing the call.
                    part = stream.read();
                } catch (IOException finished) {
                    break;
                }
                // Output is capped at 1,048,576 bytes in total.
                if (output.size() + part.length > 1_048_576)
                    throw new IOException(
                        "Debugging response was too large.");
                output.write(part);
            }
            String response = new String(
                output.toByteArray(), StandardCharsets.UTF_8);
            int markerAt = response.lastIndexOf(marker + ":");
            if (markerAt < 0)
                throw new IOException(
                    "TV connection ended before the command completed.");
            // Everything after "marker:" is trimmed and must be exactly "0"; a non-zero status
            // fails the call.
            String exitCode = response.substring(
                markerAt + marker.length() + 1).trim();
            if (!exitCode.equals("0"))
                throw new IOException(
                    "The TV did not accept this Home operation.");
            // Only the text before the marker is returned, trimmed of surrounding whitespace.
            return response.substring(0, markerAt).trim();
        }
    }

    @Override
    public void close() throws IOException {
        connection.close();
    }
}
