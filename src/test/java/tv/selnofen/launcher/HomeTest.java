package tv.selnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import stubs.tv.Device;
import stubs.tv.PackageSigners;

/** The launcher's Home for a paying supporter. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private HomeActivity home;

    @Before
    public void signIn() throws Exception {
        Screens.signIn();
        Screens.paid();
    }

    @After
    public void signOut() throws Exception {
        SelnofenAccount.signOut();
    }

    private HomeActivity open(Intent intent) throws Exception {
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // A device's window manager shows the app's window; Robolectric leaves it hidden, and
        // MediaMenu opens only on a visible window.
        ReflectionHelpers.callInstanceMethod(home.getWindow().getDecorView().getViewRootImpl(),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Clicks the side menu's item with this label (collapsed items keep it as their description). */
    private void menu(String label) {
        menu(home, label);
    }

    static void menu(Activity activity, String label) {
        assertTrue(label, click(activity.getWindow().getDecorView(), label));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view described as label (a menu item, a hero button), shown or not. */
    static boolean click(View view, String label) {
        if (label.equals(String.valueOf(view.getContentDescription()))) return view.performClick();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), label)) return true;
        }
        return false;
    }

    private void key(int code) {
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TvUi.CatalogTile tile(String caption) throws InterruptedException {
        return tile(home, caption);
    }

    /** The card with this caption, once its row has loaded (at most 60 s). */
    static TvUi.CatalogTile tile(Activity activity, String caption) throws InterruptedException {
        for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            List<TvUi.CatalogTile> tiles = new ArrayList<>();
            tiles(activity.getWindow().getDecorView(), tiles);
            for (TvUi.CatalogTile tile : tiles) if (caption.contentEquals(tile.caption.getText())) return tile;
        }
        throw new AssertionError("No card " + caption);
    }

    private List<String> captions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<TvUi.CatalogTile> tiles = new ArrayList<>();
        tiles(home.getWindow().getDecorView(), tiles);
        List<String> captions = new ArrayList<>();
        for (TvUi.CatalogTile tile : tiles) captions.add(tile.caption.getText().toString());
        return captions;
    }

    private static void tiles(View view, List<TvUi.CatalogTile> tiles) {
        if (view instanceof TvUi.CatalogTile) tiles.add((TvUi.CatalogTile) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            tiles(((ViewGroup) view).getChildAt(i), tiles);
        }
    }

    private Intent started() throws InterruptedException {
        return started(home);
    }

    /** The activity that a screen starts next, once its worker has answered (at most 60 s). */
    static Intent started(Activity activity) throws InterruptedException {
        for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
        }
        throw new AssertionError("Nothing started");
    }

    /** Picks the item with this label in the last popover (MediaMenu, the apps drawer's options). */
    static void pick(String label) {
        ViewGroup card = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The card's first line is its heading; the items follow.
        for (int i = 1; i < card.getChildCount(); i++) {
            if (label.contentEquals(((TextView) card.getChildAt(i)).getText())) {
                card.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No option " + label);
    }

    /** Home opens with the cloud rows; Back never leaves the launcher; Settings opens from the menu. */
    @Test
    public void homeOpensStaysOnBackAndOpensSettings() throws Exception {
        open(new Intent());
        Screens.await(home, "Plex · Films");
        home.onBackPressed();
        assertFalse(home.isFinishing());
        menu("Settings");
        assertEquals(SettingsActivity.class.getName(), started().getComponent().getClassName());
    }

    /** A Home whose cloud rows the server refuses says that the catalogue is unavailable. */
    @Test
    public void refusedCloudRowsAreReported() throws Exception {
        Screens.paid(0, "stand-in-tmdb-key");
        open(new Intent());
        Screens.waitFor(() -> "Catalog unavailable.".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
    }

    /**
     * A half-watched episode is on Continue Watching with its time left; Continue
     * resumes it in the sources screen; the Menu key's "Mark as seen on this TV" takes it off.
     */
    @Test
    public void continueWatchingResumesAndMarkingSeenHidesIt() throws Exception {
        assertTrue(WatchProgress.record(RuntimeEnvironment.getApplication(), SelnofenAccount.current(), "series", "tt0052451:1:3", "Bonanza",
                20 * 60_000L, 50 * 60_000L, false));
        open(new Intent());
        tile("Bonanza").requestFocus();
        Screens.await(home, "S01 E03 · 30 min left");
        ((View) Screens.text(home, "Continue").getParent()).performClick();
        Intent resume = started();
        assertEquals(StreamsActivity.class.getName(), resume.getComponent().getClassName());
        assertEquals("tt0052451:1:3", resume.getStringExtra("videoId"));
        assertEquals(20 * 60_000L, resume.getLongExtra("positionMs", 0));

        tile("Bonanza").requestFocus();
        key(KeyEvent.KEYCODE_MENU);
        pick("Mark as seen on this TV");
        assertFalse(captions().contains("Bonanza"));
    }

    /** The focused card fills the hero with its tags, IMDb rating, synopsis and best playable source. */
    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    public void focusedCardFillsTheHero() throws Exception {
        Device.install();
        open(new Intent());
        tile("Metropolis").requestFocus();
        Screens.await(home, "Metropolis", "1927 · Drama, Sci-Fi · 2 h 33 min", "8.3",
                "In a city of the future, a worker's son and a visionary teacher stand between the rulers and the workers below.");
        // The best-source lookup starts once the focus has rested for a moment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The TV's display shows 1080p and its decoders take H.264, so Metropolis's best source
        // is the 1080p x264 one.
        Screens.await(home, "1080p");
    }

    /** A Plex title opens its TMDB details, and a trailer card plays in trailer mode. */
    @Test
    public void cardsOpenDetailsOrTheTrailer() throws Exception {
        open(new Intent());
        tile("The General").performClick();
        Intent detail = started();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(961, detail.getIntExtra("id", 0));

        key(KeyEvent.KEYCODE_DPAD_DOWN);
        tile("Charade · Trailer").performClick();
        assertEquals(SelnofenPlayerActivity.class.getName(), started().getComponent().getClassName());
    }

    /** My list (open=watchlist) shows the saved title; MediaMenu's My list removes it. */
    @Test
    public void myListShowsSavedTitlesAndForgetsARemovedOne() throws Exception {
        Tmdb.setWatchlist(RuntimeEnvironment.getApplication(), new Tmdb.Title("movie", 19, "Metropolis", "", "", "", 0), true);
        open(new Intent().putExtra("open", "watchlist"));
        StandaloneTitleScreensTest.awaitRow(home, "My list", "Metropolis");
        tile("Metropolis").performLongClick();
        pick("My list");
        pick("Remove from My list");
        Screens.await(home, "Nothing here yet. Open a title to add it.");
    }

    /** Discover keeps the discover rows; My Services flattens the services into one row. */
    @Test
    public void discoverAndServicesBrowseThePlexRows() throws Exception {
        open(new Intent());
        Screens.await(home, "Plex · Films");
        menu("Discover");
        StandaloneTitleScreensTest.awaitRow(home, "Plex Discover · Trending", "Charade");
        menu("My Services");
        StandaloneTitleScreensTest.awaitRow(home, "My Services", "Criterion Channel");
    }

    /** Genres gathers the Plex rows' genre cards into one row; a genre opens its folder of titles. */
    @Test
    public void genresOpenTheirFolders() throws Exception {
        open(new Intent());
        Screens.await(home, "Plex · Films");
        menu("Genres");
        StandaloneTitleScreensTest.awaitRow(home, "Genres", "Comedy", "Drama");
        tile("Comedy").performClick();
        StandaloneTitleScreensTest.awaitRow(home, "Comedy Classics", "His Girl Friday", "The General");
    }

    /** The Media scope browses only the server and Studio rows; Back returns Home. */
    @Test
    public void mediaScopeSkipsDiscoverRows() throws Exception {
        open(new Intent());
        Screens.await(home, "Plex · Films");
        StandaloneTitleScreensTest.awaitRow(home, "Studio Classics", "Midnight Horror");
        menu("Media");
        // Under the selected row, Home names the next one it can browse to.
        assertFalse(Screens.await(home, "Plex · Films", "Studio Classics").contains("Plex Discover · Trending"));
        home.onBackPressed();
        Screens.await(home, "Plex · Films", "Plex Discover · Trending");
    }

    /** Another Studio viewer's home has only that viewer's rows, and the choice is kept. */
    @Test
    public void switchingProfileShowsThatViewersRows() throws Exception {
        open(new Intent());
        Screens.await(home, "Plex · Films");
        menu("Everyone");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        Screens.await(home, "Silent Picks");
        assertFalse(Screens.await(home, "Silent Picks").contains("Plex · Films"));
        assertEquals("5a1e2b3c4d5e6f708192a3b4c5d6e7f8",
                StudioHome.selection(home, SelnofenAccount.current()));
    }

    /** Catalog Layout ▸ Posters resizes the rows and is remembered. */
    @Test
    public void postersLayoutIsRemembered() throws Exception {
        open(new Intent());
        Screens.await(home, "Plex · Films");
        int landscape = ((View) tile("Metropolis").getParent()).getLayoutParams().height;
        menu("Catalog Layout");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        assertTrue(home.getSharedPreferences("home-layout", Activity.MODE_PRIVATE).getBoolean("posters", false));
        assertTrue(((View) tile("Metropolis").getParent()).getLayoutParams().height > landscape);
    }

    /**
     * The drawer's "Logo and color" gives an app a pushed PNG on a colour of its own; a
     * colour that is no #RRGGBB saves nothing.
     */
    @Test
    public void appTileTakesAPushedLogoAndColour() throws Exception {
        install("com.example.films", "Films", null);
        File pushed = new File(TvConfig.dir(RuntimeEnvironment.getApplication()), "films.png");
        pushed.getParentFile().mkdirs();
        Files.copy(Paths.get("src/main/assets/symbols/live_tv.png"), pushed.toPath());
        open(new Intent());
        Screens.await(home, "Plex · Films");
        menu("Apps");
        Dialog drawer = ShadowDialog.getLatestDialog();
        editTile(drawer, "films.png", "E53935");
        assertEquals("films.png|#E53935", Prefs.tile("com.example.films"));
        assertEquals(0xFFE53935, CustomTiles.color("com.example.films"));
        assertNotNull(CustomTiles.logo(home, "com.example.films", false));

        editTile(drawer, "films.png", "crimson");
        assertEquals("Invalid color: use #RRGGBB.", ShadowToast.getTextOfLatestToast());
        assertEquals("films.png|#E53935", Prefs.tile("com.example.films"));
    }

    private static void editTile(Dialog drawer, String logo, String colour) throws InterruptedException {
        View cell = null;
        for (long end = System.nanoTime() + 60_000_000_000L; cell == null && System.nanoTime() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            cell = drawer.getWindow().getDecorView().findViewWithTag("com.example.films");
        }
        cell.performLongClick();
        pick("Logo and color");
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<>();
        fields(editor.getWindow().getDecorView(), fields);
        fields.get(0).setText(logo);
        fields.get(1).setText(colour);
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fields(View view, List<EditText> fields) {
        if (view instanceof EditText) fields.add((EditText) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            fields(((ViewGroup) view).getChildAt(i), fields);
        }
    }

    /** Installs a TV app; with a host, it also opens that host's https links. */
    static void install(String name, String label, String host) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        packages.installPackage(info);
        ComponentName main = new ComponentName(name, name + ".Main");
        packages.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
        if (host == null) return;
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        links.addDataAuthority(host, null);
        packages.addIntentFilterForActivity(main, links);
    }

    /** Home's resume checks the update channel, downloads and verifies 1.9.0, and offers to install it. */
    @Test
    public void automaticUpdateCheckOffersTheVerifiedBuild() throws Exception {
        PackageSigners.install("launcher.crt");
        // A check that an earlier test's Home started would turn this one away.
        Screens.waitFor(() -> LauncherUpdates.busy() ? null : true);
        // On a TV, Home's window has the focus long before a check ends: here the first resume
        // skips the check, and the window gets the focus before the next resume runs it.
        SharedPreferences updates = RuntimeEnvironment.getApplication().getSharedPreferences("updates", 0);
        updates.edit().putLong("checked", System.currentTimeMillis()).commit();
        ActivityController<HomeActivity> controller =
                Robolectric.buildActivity(HomeActivity.class).setup().windowFocusChanged(true);
        updates.edit().remove("checked").commit();
        home = controller.pause().resume().get();
        AlertDialog prompt = Screens.waitFor(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Launcher update ready", shadowOf(prompt).getTitle().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UpdatesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
