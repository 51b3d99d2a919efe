// Stand-in for adblib's AdbStream: a command's output in chunks; reading past the end throws.
package com.cgutman.adblib;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class AdbStream implements Closeable {
    private final ByteArrayInputStream output;

    AdbStream(String output) {
        this.output = new ByteArrayInputStream(output.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] read() throws IOException, InterruptedException {
        byte[] chunk = new byte[4096];
        int read = output.read(chunk, 0, chunk.length);
        if (read < 0) throw new IOException("Stream closed");
        return Arrays.copyOf(chunk, read);
    }

    /**
     * Does nothing here, unlike adblib, whose close tells the other end that the stream is closed.
     */
    @Override
    public void close() {}
}
