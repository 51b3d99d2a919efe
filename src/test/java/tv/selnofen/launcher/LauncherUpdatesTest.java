/*
 * Drives the update screen end to end against stub servers, with a signed-in paid account, an
 * installed signer certificate and a built UpdatesActivity, then clicks through check, download
 * and install. The first test follows the install-permission round trip and reads the staged
 * package back through the content provider. The second swaps the signer, so the download must be
 * refused and nothing left staged. signOut undoes each test's sign-in afterwards.
 */
package tv.selnofen.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Process;
import android.provider.OpenableColumns;
import android.provider.Settings;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stubs.tv.PackageSigners;

@RunWith(RobolectricTestRunner.class)
public class LauncherUpdatesTest {
    /**
     * Runs after every test so that an account signed in by one test does not carry into the next.
     */
    @After
    public void signOut() throws Exception {
        SelnofenAccount.signOut();
    }

    /**
     * Updates checks the channel, downloads and verifies 1.9.0; Install first opens the
     * unknown-sources settings, then, once the TV allows the app to install, hands the installer
     * the staged file through UpdateProvider.
     */
    @Test
    public void updatesDownloadsVerifiesAndInstallsTheOfferedBuild() throws Exception {
        Screens.signIn();
        Screens.paid();
        // Makes the installed app's signer the certificate that the offered 1.9.0 build is checked
        // against, so the downloaded build passes verification.
        PackageSigners.install("launcher.crt");
        // The controller is kept, unlike in the second test, because the permission grant below
        // only takes effect through a pause and resume.
        ActivityController<UpdatesActivity> controller = Robolectric.buildActivity(UpdatesActivity.class).setup();
        UpdatesActivity updates = controller.get();
        // As on a TV, the app may not install packages until the user allows it.
        shadowOf((AppOpsManager) updates.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_REQUEST_INSTALL_PACKAGES, Process.myUid(), updates.getPackageName(),
                AppOpsManager.MODE_DEFAULT);
        Screens.text(updates, "Check for updates").performClick();
        Screens.text(updates, "Version 1.9.0 is ready to install.");
        Screens.text(updates, "Install update").performClick();
        // With installs not yet allowed, Install opens this app's unknown-sources settings page,
        // addressed by a package: URI, instead of the installer.
        Intent settings = shadowOf(updates).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:tv.selnofen.launcher", settings.getDataString());

        shadowOf(updates.getPackageManager()).setCanRequestPackageInstalls(true);
        // Granting the permission alone starts nothing; the resume makes the screen check again
        // and launch the installer.
        controller.pause().resume();
        Intent install = shadowOf(updates).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://tv.selnofen.launcher.updates/launcher-update.apk", install.getDataString());
        // The expected bytes are the stub build stored next to the file named by the
        // stubs.keystore system property.
        byte[] served = Files.readAllBytes(Paths.get(System.getProperty("stubs.keystore")).resolveSibling("launcher-1.9.0.apk"));
        try (InputStream apk = updates.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(served, apk.readAllBytes());
        }
        // The provider also answers an OpenableColumns query, which gives the installer a display
        // name and the exact byte count.
        try (Cursor row = updates.getContentResolver().query(install.getData(), null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("SelnofenTV-Launcher.apk", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(served.length, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /** A build signed by another key than the installed app's is refused; nothing is staged. */
    @Test
    public void updatesRefusesABuildSignedByAnotherKey() throws Exception {
        Screens.signIn();
        Screens.paid();
        PackageSigners.install("servers.crt");
        UpdatesActivity updates = Robolectric.buildActivity(UpdatesActivity.class).setup().get();
        Screens.text(updates, "Check for updates").performClick();
        Screens.await(updates, "Unable to check or download an update. Check your connection and Lumora sign-in, then retry.");
        assertFalse(LauncherUpdates.ready(updates));
        assertFalse(LauncherUpdates.apk(updates).exists());
    }
}
