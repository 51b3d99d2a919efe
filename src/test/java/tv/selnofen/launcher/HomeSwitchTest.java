/*
 * Exercises HomeSwitch and HomeSetupActivity against a TV shell from the stubs, reached through
 * LocalAdb. Each test checks which component the shell reports as Home and what HomeRecordStore
 * keeps. The first test walks the setup screen's buttons and confirmation dialogs from a
 * connection check to making this launcher Home and back again. The second calls HomeSwitch
 * directly through run: once refused, once allowed to disable the stock Home, then restoring.
 */
package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import com.cgutman.adblib.TvShell;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.tv.Device;

/** Home setup and HomeSwitch over LocalAdb against the TV's own shell (the stand-in device). */
@RunWith(RobolectricTestRunner.class)
public class HomeSwitchTest {
    /**
     * This component is the shell's Home before any handover, which is what the store must record
     * as the original and what restore must bring back.
     */
    private static final String STOCK = "com.google.android.tvlauncher/.MainActivity";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read after each step to see what the handover recorded; null means no record is kept.
     */
    private final HomeRecordStore store = new HomeRecordStore(context);

    /**
     * Each call opens its own LocalAdb connection on the shell's port and closes it when done.
     * restore ignores allowDisable.
     */
    private void run(TvShell tv, boolean restore, boolean allowDisable) throws Exception {
        try (LocalAdb adb = new LocalAdb(context, tv.port())) {
            HomeSwitch home = new HomeSwitch(adb, store);
            if (restore) home.restore(); else home.activate(allowDisable);
        }
    }

    /** Home setup checks the connection, makes this launcher the TV's Home and restores the stock one. */
    @Test
    public void homeSetupMakesThisLauncherHomeAndRestoresTheOriginal() throws Exception {
        Device.install();
        // The shell listens on 5555, the port the setup screen connects to in this test.
        try (TvShell tv = Device.adb(5555)) {
            HomeSetupActivity setup = Robolectric.setupActivity(HomeSetupActivity.class);
            Screens.await(setup, "Selnofen is not your Home screen yet.");
            Screens.text(setup, "Guided setup with TV debugging").performClick();
            Screens.text(setup, "Check connection").performClick();
            Screens.await(setup, "The connection works. You can now make Selnofen the Home screen.");
            confirm(setup, "Make Selnofen the Home screen");
            Screens.await(setup, "Selnofen is your Home screen.", "Selnofen is now your Home screen.");
            // tv.home() is the Home component the shell currently reports.
            assertEquals(HomeSwitch.COMPONENT, tv.home());
            assertEquals(STOCK, store.read().original);

            confirm(setup, "Restore the original Home screen");
            Screens.await(setup, "Selnofen is not your Home screen yet.", "The original Home screen is back.");
            assertEquals(STOCK, tv.home());
            // A completed restore leaves no record behind.
            assertNull(store.read());
            // The key pair is kept, so the TV prompt was approved once for the three connections.
            assertEquals(1, tv.keys.size());
        }
    }

    /**
     * The button only opens a confirmation. Pressing the latest alert's positive button is what
     * starts the action.
     */
    private static void confirm(Activity setup, String button) throws InterruptedException {
        Screens.text(setup, button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void disablesAStockHomeThatKeepsWinningOnlyWhenAllowedAndEnablesItOnRestore() throws Exception {
        // Activation runs three times on this one shell, so each step sees the state the previous
        // step left.
        try (TvShell tv = new TvShell(0, true, STOCK, HomeSwitch.COMPONENT)) {
            try {
                run(tv, false, false);
                // Reached only if activate returns normally without allowDisable, which the test
                // treats as a failure.
                fail();
            } catch (IOException refused) {
                assertTrue(refused.getMessage().startsWith("This TV did not accept"));
            }
            // The failed handover rolled back and cleared its record.
            assertNull(store.read());
            // With allowDisable, activation succeeds by disabling the stock launcher package.
            run(tv, false, true);
            assertEquals(HomeSwitch.COMPONENT, tv.home());
            assertTrue(tv.disabled.contains("com.google.android.tvlauncher"));
            // Restore re-enables every package it disabled and makes the recorded original Home
            // again.
            run(tv, true, false);
            assertEquals(STOCK, tv.home());
            assertTrue(tv.disabled.isEmpty());
        }
    }
}
