// Stand-in for adblib's AdbCrypto: the RSA key pair that the TV authorizes.
package com.cgutman.adblib;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class AdbCrypto {
    private final AdbBase64 base64;
    private final KeyPair keys;

    private AdbCrypto(AdbBase64 base64, KeyPair keys) {
        this.base64 = base64;
        this.keys = keys;
    }

    public static AdbCrypto generateAdbKeyPair(AdbBase64 base64) throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return new AdbCrypto(base64, generator.generateKeyPair());
    }

    /** Reads the two files saveAdbKeyPair wrote. */
    public static AdbCrypto loadAdbKeyPair(AdbBase64 base64, File privateKey, File publicKey) throws Exception {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        return new AdbCrypto(base64, new KeyPair(
                factory.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(publicKey.toPath()))),
                factory.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateKey.toPath())))));
    }

    public void saveAdbKeyPair(File privateKey, File publicKey) throws IOException {
        Files.write(privateKey.toPath(), keys.getPrivate().getEncoded());
        Files.write(publicKey.toPath(), keys.getPublic().getEncoded());
    }

    /** The public key as the TV's authorization prompt shows and stores it. */
    String publicKey() {
        // adblib's getAdbPublicKeyPayload gives the key in ADB's own RSA format. This stub instead
        // returns Base64 of the X.509 encoding.
        return base64.encodeToString(keys.getPublic().getEncoded());
    }
}
