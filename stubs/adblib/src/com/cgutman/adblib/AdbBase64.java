// Stand-in for adblib's AdbBase64: the app's Base64 encoder for the public key.
package com.cgutman.adblib;

public interface AdbBase64 {
    String encodeToString(byte[] data);
}
