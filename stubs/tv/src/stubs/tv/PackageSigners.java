package stubs.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.CodeSigner;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Stands in for the TV's reading of app signers, which Robolectric lacks (its own reading of a
 * signed archive needs natives it does not have): a shadow, registered for the tests
 * (robolectric.properties) and by Tv, whose getPackageArchiveInfo with GET_SIGNING_CERTIFICATES
 * answers Robolectric's parse without that flag plus the signer of the archive's v1 signature, read
 * with java.util.jar.JarFile; an archive with an unsigned entry has none. install() signs the
 * installed app, as every app on a TV is signed.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class PackageSigners extends ShadowApplicationPackageManager {
    /**
     * Signs the installed app with a certificate that the build made beside the servers' key store:
     * launcher.crt (stubs/servers/update), the key of the update channel's builds, or another.
     */
    public static void install(String certificate) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        byte[] encoded = Files.readAllBytes(Paths.get(System.getProperty("stubs.keystore")).resolveSibling(certificate));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
                signingInfo(Collections.singletonList(new Signature(encoded)));
    }

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
        if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
        List<Signature> signers = signers(path);
        if (signers != null) info.signingInfo = signingInfo(signers);
        return info;
    }

    /** The signers of every entry but the signature files, or null if any entry lacks them. */
    private static List<Signature> signers(String path) {
        List<Signature> signers = null;
        try (JarFile jar = new JarFile(path, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // An entry's signers are known once it is read to its end; a changed entry throws.
                try (InputStream in = jar.getInputStream(entry)) {
                    in.transferTo(OutputStream.nullOutputStream());
                }
                List<Signature> these = new ArrayList<>();
                CodeSigner[] codeSigners = entry.getCodeSigners();
                for (CodeSigner signer : codeSigners == null ? new CodeSigner[0] : codeSigners) {
                    these.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
                }
                if (these.isEmpty() || signers != null && !signers.equals(these)) return null;
                signers = these;
            }
            return signers;
        } catch (Exception unreadable) {
            return null;
        }
    }

    private static SigningInfo signingInfo(List<Signature> signers) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(signers.toArray(new Signature[0]));
        return info;
    }
}
