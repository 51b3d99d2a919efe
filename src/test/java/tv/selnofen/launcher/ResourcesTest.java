/*
 * Runs under Robolectric to check the packaged resource table against R. Every field of every
 * nested R class must resolve to a name in the app's package with the same type and entry. The app
 * must also read its name, icon and dialog style by those numbers.
 */
package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void everyEntryOfRNamesThePackagedResourceWithItsNumber() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int entries = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                String name = type.getSimpleName() + "/" + field.getName();
                // The message is type/entry, so a failure names the mismatched entry.
                assertEquals(name, "tv.selnofen.launcher:" + name, resources.getResourceName(field.getInt(null)));
                entries++;
            }
        }
        // Requiring more than 100 entries keeps an empty reflection result from passing.
        assertTrue(entries > 100);
    }

    @Test
    public void launcherReadsItsResourcesByNumber() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("tv.selnofen.launcher", context.getPackageName());
        assertEquals(context.getString(R.string.app_name), AppIdentity.name(context));
        assertNotNull(context.getDrawable(R.drawable.icon));
        // Reads windowIsFloating from the style. The default is false, so the check passes only
        // when the style sets it true.
        TypedArray dialog = context.obtainStyledAttributes(R.style.Selnofen_MenuDialog,
                new int[] {android.R.attr.windowIsFloating});
        assertTrue(dialog.getBoolean(0, false));
        // Returns the TypedArray to the framework's pool.
        dialog.recycle();
    }
}
