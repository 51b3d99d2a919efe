/*
 * Tests the config provider that takes files pushed over ADB, TvConfig applying them when
 * HomeActivity starts, RemoteKeyService acting on buttons described by remote.json, and the update
 * provider. Files go through the app's ContentResolver so the providers' own name and caller
 * checks run, and ShadowBinder switches the calling UID to act as the shell or as another app. The
 * account is signed out after each test so that one test's sign-in does not carry into the next.
 */
package tv.selnofen.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.view.InputDevice;
import android.view.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** The update file provider, configuration pushed over ADB and the remote's buttons. */
@RunWith(RobolectricTestRunner.class)
public class TvConfigTest {
    /**
     * Red is matched by key code 183 and defaults to settings, Green by scan code 400 with no
     * default, Yellow by key 185 with neither, and 186 is fixed to home; the config test maps
     * Green as s400 and Yellow as k185.
     */
    private static final String REMOTE = "{\"remote\":\"Stand-in remote\",\"buttons\":["
            + "{\"kind\":\"configurable\",\"key\":183,\"name\":\"Red\",\"default\":\"settings\"},"
            + "{\"kind\":\"configurable\",\"scan\":400,\"key\":184,\"name\":\"Green\"},"
            + "{\"kind\":\"configurable\",\"key\":185,\"name\":\"Yellow\"},"
            + "{\"kind\":\"fixed\",\"key\":186,\"default\":\"home\"}]}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Each push goes through the config provider's authority, so its name and caller checks apply.
     */
    private void push(String name, byte[] content) throws Exception {
        try (OutputStream out = resolver.openOutputStream(Uri.parse("content://tv.selnofen.launcher.config/" + name))) {
            out.write(content);
        }
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private RemoteKeyService service() {
        return Robolectric.buildService(RemoteKeyService.class).create().get();
    }

    private static KeyEvent key(int action, int code, int scan, int repeat, int source) {
        // The arguments are downTime, eventTime, action, code, repeat, metaState, deviceId -1,
        // scan code, flags and source, so tests can match by scan code and set the input source.
        return new KeyEvent(0, 0, action, code, repeat, 0, -1, scan, 0, source);
    }

    @After
    public void signOut() throws Exception {
        SelnofenAccount.signOut();
    }

    /**
     * A configuration and a tile logo pushed through ConfigProvider reach the settings
     * on Home's resume; the remote's buttons then run their default or pushed action.
     */
    @Test
    public void pushedConfigurationAppliesOnHomeAndRemoteButtonsRunTheirActions() throws Exception {
        // A real 4x4 PNG gives the tile logo image bytes to decode.
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        push("films-logo.png", png.toByteArray());
        push("remote.json", utf8(REMOTE));
        // Expected outcomes: not-a-package leaves the shelf, the x9 button key is ignored,
        // provider 119's value other than off becomes empty, and the news tile with color red is
        // dropped while the films tile keeps its logo and #E53935.
        push("config.json", utf8("{\"shelf\":[\"com.example.films\",\"not-a-package\"],"
                + "\"hidden_apps\":[\"com.example.news\"],\"theme\":\"light\","
                + "\"buttons\":{\"s400\":\"tmdb:watchlist\",\"k185\":\"\",\"x9\":\"home\"},"
                + "\"providers\":{\"8\":\"off\",\"119\":\"no package\"},"
                + "\"app_tiles\":{\"com.example.films\":{\"logo\":\"films-logo.png\",\"color\":\"#E53935\"},"
                + "\"com.example.news\":{\"color\":\"red\"}},\"show_all_providers\":true}"));

        Screens.signIn();
        Screens.paid();
        // setup() runs create, start and resume, and the expectations below show the pushed files
        // were applied by then.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(Arrays.asList("com.example.films"), Prefs.shelf());
        assertTrue(Prefs.hidden().contains("com.example.news"));
        assertEquals("light", Prefs.theme());
        assertEquals("off", Prefs.provider("8"));
        assertEquals("", Prefs.provider("119"));
        assertNull(Prefs.button("x9"));
        assertTrue(Prefs.showAllProviders());
        // #E53935 gains full alpha: 0xFFE53935.
        assertEquals(0xFFE53935, CustomTiles.color("com.example.films"));
        assertNotNull(CustomTiles.logo(app, "com.example.films", false));
        assertNull(CustomTiles.get("com.example.news"));
        // The same file is applied once.
        assertFalse(TvConfig.apply(app));

        RemoteKeyService remote = service();
        // Red has no entry in config.json, so its default, settings, opens the system settings
        // screen and the key is consumed.
        assertTrue(remote.onKeyEvent(key(KeyEvent.ACTION_DOWN, 183, 0, 0, InputDevice.SOURCE_KEYBOARD)));
        assertEquals("android.settings.SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        // Key code 0 with scan 400 is Green, found by scan code; its pushed tmdb:watchlist starts
        // HomeActivity with the extra open=watchlist.
        assertTrue(remote.onKeyEvent(key(KeyEvent.ACTION_DOWN, 0, 400, 0, InputDevice.SOURCE_KEYBOARD)));
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("watchlist", list.getStringExtra("open"));
        assertEquals("Stand-in remote", RemoteKeys.remoteName(app));
    }

    /**
     * Keys: a held button runs once, an empty action and unlisted or fixed buttons pass through,
     * and a gamepad's keys are never taken.
     */
    @Test
    public void remoteButtonsPassThroughUnlessConfiguredAndRunOncePerPress() throws Exception {
        push("remote.json", utf8(REMOTE));
        RemoteKeyService remote = service();
        // A DOWN with repeat 1 is a held key's repeat and starts nothing, yet it and the UP are
        // both consumed.
        assertTrue(remote.onKeyEvent(key(KeyEvent.ACTION_DOWN, 183, 0, 1, InputDevice.SOURCE_KEYBOARD)));
        assertTrue(remote.onKeyEvent(key(KeyEvent.ACTION_UP, 183, 0, 0, InputDevice.SOURCE_KEYBOARD)));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Without config.json Yellow has no action and is not consumed; fixed 186 passes through
        // despite its home default, and Red from a gamepad source is not taken.
        assertFalse(remote.onKeyEvent(key(KeyEvent.ACTION_DOWN, 185, 0, 0, InputDevice.SOURCE_KEYBOARD)));
        assertFalse(remote.onKeyEvent(key(KeyEvent.ACTION_DOWN, 186, 0, 0, InputDevice.SOURCE_KEYBOARD)));
        assertFalse(remote.onKeyEvent(key(KeyEvent.ACTION_DOWN, 183, 0, 0, InputDevice.SOURCE_GAMEPAD)));
    }

    /** Only config files by their own names, and only from the shell or the app itself. */
    @Test
    public void providerRefusesOtherNamesAndOtherApps() throws Exception {
        // A name that is not one of the config files is refused with FileNotFoundException naming
        // it.
        try {
            push("settings.xml", utf8("{}"));
            fail();
        } catch (FileNotFoundException refused) {
            assertTrue(refused.getMessage().contains("settings.xml"));
        }
        // An encoded ../ path deletes no rows.
        assertEquals(0, resolver.delete(Uri.parse("content://tv.selnofen.launcher.config/..%2Fconfig.json"), null, null));

        // 10_123 lies in Android's app UID range, so the push is refused; the reset in finally
        // keeps this UID from reaching later calls.
        ShadowBinder.setCallingUid(10_123);
        try {
            push("config.json", utf8("{}"));
            fail();
        } catch (SecurityException refused) {
            assertEquals("only the ADB shell can push files", refused.getMessage());
        } finally {
            ShadowBinder.reset();
        }
        // 2000 is Android's shell UID, which the provider accepts.
        ShadowBinder.setCallingUid(2000);
        push("config.json", utf8("{\"theme\":\"light\"}"));
        ShadowBinder.reset();
        // apply reports true for a config.json it has not applied before.
        assertTrue(TvConfig.apply(app));
        // Delete removes the pushed config.json, reporting one row, and the file is gone from
        // TvConfig.dir.
        assertEquals(1, resolver.delete(Uri.parse("content://tv.selnofen.launcher.config/config.json"), null, null));
        assertArrayEquals(new String[0], TvConfig.dir(app).list((dir, name) -> name.equals("config.json")));
    }

    /**
     * Before an update is staged the installer gets no file and no row; writes are refused.
     * (A staged update can't be reached here: the channel's file fails the updater's verification.)
     */
    @Test
    public void updateProviderServesNothingBeforeAnUpdateIsStaged() throws Exception {
        Uri update = Uri.parse("content://tv.selnofen.launcher.updates/launcher-update.apk");
        // With nothing staged, query gives null rather than an empty cursor.
        assertNull(resolver.query(update, null, null, null, null));
        try {
            resolver.openInputStream(update);
            fail();
        } catch (FileNotFoundException expected) {
            // Not staged.
        }
        try {
            resolver.insert(update, null);
            fail();
        } catch (UnsupportedOperationException expected) {
            // The installer only reads.
        }
    }
}
