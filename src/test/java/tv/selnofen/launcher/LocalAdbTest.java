/*
 * Starts a TvShell debugging endpoint and checks that LocalAdb throws an IOException, instead of
 * returning, when the shell's reply is over 1 MiB.
 */
package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cgutman.adblib.TvShell;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalAdbTest {
    @Test
    public void anAnswerOverOneMebibyteIsReportedAsTooLarge() throws Exception {
        // 1 MiB is 1,048,576 bytes, so the 1,100,000-character command alone pushes the echoed
        // reply past the limit.
        try (TvShell tv = new TvShell(0, false, "com.google.android.tvlauncher/.MainActivity");
                LocalAdb adb = new LocalAdb(RuntimeEnvironment.getApplication(), tv.port())) {
            // sh names a missing command in its error, so this answer is over 1 MiB long.
            adb.run("x".repeat(1_100_000));
            fail();
        } catch (IOException tooLarge) {
            // Only this exact message passes, so any other IOException fails the test.
            assertEquals("Debugging response was too large.", tooLarge.getMessage());
        }
    }
}
