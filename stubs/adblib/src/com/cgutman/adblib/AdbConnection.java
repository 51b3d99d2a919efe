// Stand-in for adblib's AdbConnection: reaches the stand-in TV shell listening on the socket's port.
package com.cgutman.adblib;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;

public class AdbConnection implements Closeable {
    private final Socket socket;
    private final AdbCrypto crypto;
    private final TvShell shell;
    private boolean connected;

    private AdbConnection(Socket socket, AdbCrypto crypto, TvShell shell) {
        this.socket = socket;
        this.crypto = crypto;
        this.shell = shell;
    }

    public static AdbConnection create(Socket socket, AdbCrypto crypto) throws IOException {
        TvShell shell = TvShell.listeningOn(socket.getPort());
        if (shell == null) throw new IOException("No ADB daemon answers on port " + socket.getPort());
        return new AdbConnection(socket, crypto, shell);
    }

    /** Returns once the TV has authorized the key. */
    public void connect() throws IOException, InterruptedException {
        // Records the key as approved at once, with no protocol exchange; adblib's connect runs
        // the ADB handshake over the socket.
        shell.authorize(crypto.publicKey());
        connected = true;
    }

    /** Only "shell:" destinations are served. */
    public AdbStream open(String destination) throws IOException, InterruptedException {
        if (!connected || socket.isClosed()) throw new IOException("Not connected");
        if (!destination.startsWith("shell:")) throw new IOException("Unsupported destination " + destination);
        return new AdbStream(shell.run(destination.substring("shell:".length())));
    }

    @Override
    public void close() throws IOException {
        connected = false;
        socket.close();
    }
}
