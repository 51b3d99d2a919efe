package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import com.cgutman.adblib.TvShell;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job G8: HomeSwitch over LocalAdb against the TV's own shell (the stand-in device). */
@RunWith(RobolectricTestRunner.class)
public class HomeSwitchTest {
    private static final String STOCK = "com.google.android.tvlauncher/.MainActivity";
    private final Context context = RuntimeEnvironment.getApplication();
    private final HomeRecordStore store = new HomeRecordStore(context);

    private void run(TvShell tv, boolean restore, boolean allowDisable) throws Exception {
        try (LocalAdb adb = new LocalAdb(context, tv.port())) {
            HomeSwitch home = new HomeSwitch(adb, store);
            if (restore) home.restore(); else home.activate(allowDisable);
        }
    }

    @Test
    public void makesThisLauncherHomeAndRestoresTheOriginal() throws Exception {
        try (TvShell tv = new TvShell(0, false, STOCK, HomeSwitch.COMPONENT)) {
            run(tv, false, false);
            assertEquals(HomeSwitch.COMPONENT, tv.home());
            assertEquals(STOCK, store.read().original);
            run(tv, true, false);
            assertEquals(STOCK, tv.home());
            assertNull(store.read());
            // The key pair is kept, so the TV prompt was approved once for both connections.
            assertEquals(1, tv.keys.size());
        }
    }

    @Test
    public void disablesAStockHomeThatKeepsWinningOnlyWhenAllowedAndEnablesItOnRestore() throws Exception {
        try (TvShell tv = new TvShell(0, true, STOCK, HomeSwitch.COMPONENT)) {
            try {
                run(tv, false, false);
                fail();
            } catch (IOException refused) {
                assertTrue(refused.getMessage().startsWith("This TV did not accept"));
            }
            // The failed handover rolled back and cleared its record.
            assertNull(store.read());
            run(tv, false, true);
            assertEquals(HomeSwitch.COMPONENT, tv.home());
            assertTrue(tv.disabled.contains("com.google.android.tvlauncher"));
            run(tv, true, false);
            assertEquals(STOCK, tv.home());
            assertTrue(tv.disabled.isEmpty());
        }
    }
}
