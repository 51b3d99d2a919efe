package tv.selnofen.launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StandaloneResourcesTest {
    @Test
    public void standaloneReadsItsResourcesByNumber() {
        ResourcesTest.read(RuntimeEnvironment.getApplication(), "tv.selnofen.androidtv");
    }
}
