package stubs.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the TV that runs the app: a Robolectric host (stubs/tv/run starts it, outside
 * JUnit's test runs) that starts the identity's Home as the device does, keeps the activity stack,
 * sends the remote control's keys read from standard input, one a line, to the topmost window,
 * and after each line prints what the screen shows and saves it as target/tv/screen-N.png.
 * Intents for anything outside the app are printed; the app stays where it is. The display's
 * frames run with the app's clock, one each 1/60 s.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w960dp-h540dp-land-television-xhdpi",
        shadows = {Tv.Recreated.class, Tv.Launches.class, PackageSigners.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Tv {
    /**
     * The app's activities on the TV: an activity that recreates itself gets its new window's first
     * frame at once, as Robolectric's recreate expects when it gives that window the focus.
     */
    @Implements(Activity.class)
    public static class Recreated extends ShadowActivity {
        @Implementation
        protected void recreate() {
            ActivityController<?> controller = ReflectionHelpers.getField(this, "controller");
            new Handler(Looper.getMainLooper()).post(() -> {
                // The frame that the display owes comes first, so that the next one comes at once.
                frame();
                ShadowChoreographer.setPaused(false);
                try {
                    controller.recreate();
                } finally {
                    ShadowChoreographer.setPaused(true);
                }
            });
        }
    }

    /**
     * Starting an activity on the TV: as on Android, an intent that names a package or component
     * that the TV doesn't have throws.
     */
    @Implements(Instrumentation.class)
    public static class Launches extends ShadowInstrumentation {
        @Implementation
        @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
                Activity target, Intent intent, int requestCode, Bundle options) {
            if ((intent.getComponent() != null || intent.getPackage() != null)
                    && who.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                throw new ActivityNotFoundException("No Activity found to handle " + intent);
            }
            return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
        }
    }

    /** One frame of the display. */
    static final Duration FRAME = Duration.ofNanos(1_000_000_000L / 60);

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Application app;
    /** The other app's Home that the TV shows in front of the app's screens, or null. */
    private String away;
    private int screen, toasts;
    /** What the phone did on the last line. */
    private String phone;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Tv.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The native graphics library sets itself up on this thread, before the app's image
        // workers decode on theirs: set up first on a worker, it can abort the JVM.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        // The internet, the device key store and the app's signer, then the identity's Home;
        // App.onCreate has run.
        stubs.servers.Servers.start();
        AndroidKeyStore.install();
        PackageSigners.install("launcher.crt");
        // What the TV comes with: its apps and stock Home, decoders, display and audio outputs, and
        // its ADB daemon, with network debugging on.
        Device.install();
        Device.adb(5555);
        app = RuntimeEnvironment.getApplication();
        // A TV has no touch screen: its windows start out of touch mode, with a focused view.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        display();
        PackageManager packages = app.getPackageManager();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        boolean launcher = "tv.selnofen.launcher".equals(app.getPackageName());
        // The TV's set Home is its stock one: the launcher starts as the user picks it once in the
        // Home chooser.
        start(launcher ? new Intent(home).setPackage(app.getPackageName())
                : packages.getLaunchIntentForPackage(app.getPackageName()));
        settle();
        show("start");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; !stack.isEmpty() && (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("quit")) return;
            if (away != null && !line.equals("home") && !line.equals("ok") && !line.startsWith("wait ")) {
                System.out.println("(the TV shows " + away + ", outside the app: ok opens the app's tile, "
                        + "home goes to the set Home)");
                continue;
            }
            if (line.startsWith("wait ")) {
                long end = SystemClock.uptimeMillis() + (long) (Double.parseDouble(line.substring(5)) * 1000);
                while (SystemClock.uptimeMillis() < end && !stack.isEmpty()) {
                    frame();
                    Thread.sleep(FRAME.toMillis());
                    follow();
                }
            } else if (line.startsWith("type ")) {
                View focused = window().findFocus();
                if (focused instanceof EditText) {
                    EditText field = (EditText) focused;
                    field.getText().replace(Math.max(0, field.getSelectionStart()),
                            Math.max(0, field.getSelectionEnd()), line.substring(5));
                } else {
                    System.out.println("(no text field has the focus)");
                }
            } else if (line.equals("phone")) {
                // The user's phone scans the QR code on the screen and opens its link.
                try {
                    String link = Phone.scan(window());
                    phone = link == null ? "no QR code on the screen" : "opened " + link;
                } catch (IOException refused) {
                    phone = "could not open the link: " + refused;
                }
            } else if (line.equals("home")) {
                home(home);
            } else if (away != null) {
                // ok on the other Home opens the app's tile there: its launcher intent.
                back();
                start(packages.getLaunchIntentForPackage(app.getPackageName()));
            } else if (key(line) != KeyEvent.KEYCODE_UNKNOWN) {
                press(key(line));
            } else {
                System.out.println("(keys: up down left right ok back menu play home, type <text>, "
                        + "wait <seconds>, phone, quit)");
                continue;
            }
            settle();
            show(line);
        }
        if (stack.isEmpty()) System.out.println("The app has closed.");
    }

    /**
     * Goes to the TV's set Home. When that is another app's, the app's screen stops behind it and,
     * as Android does once no screen of the app is in the foreground, the app is told to trim its
     * memory; when it is the app's own, the app's screen comes back first.
     */
    private void home(Intent home) {
        ActivityInfo set = app.getPackageManager().resolveActivity(home, 0).activityInfo;
        boolean own = set.packageName.equals(app.getPackageName());
        if (away != null && own) back();
        // A copy: the start writes the resolved component into its intent.
        start(new Intent(home));
        if (own || away != null || stack.isEmpty()) return;
        away = new ComponentName(set.packageName, set.name).flattenToShortString();
        stack.get(stack.size() - 1).topActivityResumed(false).windowFocusChanged(false).pause().stop();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
    }

    /** The app's screen comes back in front of the other Home. */
    private void back() {
        away = null;
        stack.get(stack.size() - 1).restart().resume().topActivityResumed(true).windowFocusChanged(true);
    }

    private static int key(String name) {
        switch (name) {
            case "up": return KeyEvent.KEYCODE_DPAD_UP;
            case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
            case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
            case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
            case "ok": return KeyEvent.KEYCODE_DPAD_CENTER;
            case "back": return KeyEvent.KEYCODE_BACK;
            case "menu": return KeyEvent.KEYCODE_MENU;
            case "play": return KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
            default: return KeyEvent.KEYCODE_UNKNOWN;
        }
    }

    /**
     * Sends a key down and up to the topmost window. An arrow that no view takes moves the focus,
     * as the window's view root does on a device.
     */
    private void press(int code) {
        View window = window();
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            boolean taken = window.dispatchKeyEvent(new KeyEvent(now, now, action, code, 0));
            if (taken || action == KeyEvent.ACTION_UP) continue;
            int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                    : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                    : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                    : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
            if (direction == 0) continue;
            View focused = window.findFocus();
            if (focused == null) {
                window.restoreDefaultFocus();
            } else {
                View next = focused.focusSearch(direction);
                if (next != null) next.requestFocus(direction);
            }
        }
    }

    /** The decor view of the topmost window: the newest dialog or popup that the resumed activity shows, else the activity. */
    private View window() {
        List<View> windows = windows();
        return windows.get(windows.size() - 1);
    }

    /** The windows of the resumed activity, bottom to top: its own, then the dialogs and popups it shows. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        View own = top().getWindow().getDecorView();
        windows.add(own);
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            Context owner = view.getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (view != own && view.isShown() && owner == top()) windows.add(view);
        }
        return windows;
    }

    /** The showing dialog whose window this is, or null (a popup's). */
    private static Dialog dialog(View window) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow().getDecorView() == window) return dialog;
        }
        return null;
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /**
     * Sets the display up as a TV's: its frames come with the app's clock, one each 1/60 s, not
     * at once whenever the app asks for one (a screen may ask for every frame).
     */
    public static void display() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(FRAME);
    }

    /**
     * Runs the main looper, and the display's frames while the app asks for them (for at most a
     * second), following what the app starts and finishes.
     */
    private void settle() {
        long end = SystemClock.uptimeMillis() + 1000;
        follow();
        while (frameAsked() && SystemClock.uptimeMillis() < end && !stack.isEmpty()) {
            frame();
            follow();
        }
    }

    /**
     * Runs the main looper, after the frame that the app asks for on the TV's display: till then
     * a window that waits for its frame holds back the app's messages.
     */
    public static void idle() {
        if (frameAsked()) frame();
        else shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the app has asked the TV's display for a frame that has not come yet. */
    private static boolean frameAsked() {
        return ShadowChoreographer.isPaused() && ShadowChoreographer.getNextVsyncTimeNanos() > SystemClock.uptimeNanos();
    }

    /** Moves the app's clock on by one frame, which the display then shows, and runs what fell due. */
    private static void frame() {
        ShadowSystemClock.advanceBy(FRAME);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and follows what the app started and finished until nothing changes. */
    private void follow() {
        for (boolean changed = true; changed; ) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> started = new ArrayList<>();
            // Robolectric hands the started intents back last first.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                started.add(0, next);
            }
            changed = !started.isEmpty();
            for (Intent intent : started) start(intent);
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (!stack.get(i).get().isFinishing()) continue;
                changed = true;
                remove(i);
            }
        }
    }

    /**
     * Starts an activity of the app as the device would: clear-task, clear-top, single-top and
     * single-task find and reuse what the stack holds; anything else goes on top. An intent that
     * no activity of the app answers is printed.
     */
    private void start(Intent intent) {
        PackageManager packages = app.getPackageManager();
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo resolved = packages.resolveActivity(intent, 0);
            if (resolved != null) {
                component = new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name);
            }
        }
        ActivityInfo info = null;
        if (component != null && component.getPackageName().equals(app.getPackageName())) {
            try {
                info = packages.getActivityInfo(component, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // Not in the app's manifest: no activity of the app answers.
            }
        }
        if (info == null) {
            System.out.println("outside the app: " + intent.toUri(0));
            return;
        }
        int flags = intent.getFlags();
        int at = -1;
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).get().getClass().getName().equals(info.name)) at = i;
        }
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (Objects.equals(affinity(stack.get(i).get()), info.taskAffinity)) remove(i);
            }
            at = -1;
        }
        boolean reuse = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || info.launchMode != ActivityInfo.LAUNCH_MULTIPLE;
        boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        if (at >= 0 && clearTop) {
            while (stack.size() > at + 1) remove(stack.size() - 1);
            if (!reuse) remove(at);
        }
        if (reuse && !stack.isEmpty() && top().getClass().getName().equals(info.name)) {
            stack.get(stack.size() - 1).pause().newIntent(intent).resume().topActivityResumed(true);
            return;
        }
        ActivityController<? extends Activity> next;
        try {
            next = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // An activity that finishes in onCreate never shows.
        if (next.create().get().isFinishing()) {
            next.destroy();
            return;
        }
        if (!stack.isEmpty()) stack.get(stack.size() - 1).windowFocusChanged(false).pause();
        next.start().postCreate(null).resume().visible();
        // The window attaches its views in its first frame.
        frame();
        next.topActivityResumed(true).windowFocusChanged(true);
        if (!stack.isEmpty()) stack.get(stack.size() - 1).stop();
        stack.add(next);
    }

    private String affinity(Activity activity) {
        try {
            return app.getPackageManager().getActivityInfo(activity.getComponentName(), 0).taskAffinity;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Finishes and destroys one activity of the stack; when it was on top, the one below resumes. */
    private void remove(int at) {
        ActivityController<? extends Activity> gone = stack.remove(at);
        gone.get().finish();
        if (at == stack.size()) {
            gone.pause();
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).restart().resume().topActivityResumed(true).windowFocusChanged(true);
            }
            gone.stop();
        }
        gone.destroy();
    }

    /**
     * Prints the activity, its open dialogs and popups, the focused view, the shown texts and the
     * toasts shown since the last line, and saves the screen.
     */
    private void show(String line) throws Exception {
        System.out.println("[" + screen + "] " + line);
        if (phone != null) System.out.println("  phone:    " + phone);
        phone = null;
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            System.out.println("  toast:    " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
        }
        if (stack.isEmpty()) return;
        if (away != null) {
            System.out.println("  activity: none, the TV shows " + away);
            screen++;
            return;
        }
        Activity activity = top();
        List<View> windows = windows();
        View root = windows.get(0);
        System.out.println("  activity: " + activity.getClass().getSimpleName());
        for (View window : windows.subList(1, windows.size())) {
            if (dialog(window) != null) System.out.println("  dialog:   " + dialog(window).getClass().getSimpleName());
        }
        View focused = window().findFocus();
        System.out.println("  focus:    " + (focused == null ? "none" : describe(focused)));
        System.out.println("  texts:    " + String.join(" | ", texts(root)));
        for (View window : windows.subList(1, windows.size())) {
            System.out.println("  " + (dialog(window) != null ? "dialog" : "popup") + " texts: "
                    + String.join(" | ", texts(window)));
        }

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (View window : windows.subList(1, windows.size())) {
            canvas.save();
            if (dialog(window) != null) {
                // A dialog dims what lies below and shows in the middle of the screen.
                canvas.drawARGB(0x99, 0, 0, 0);
                canvas.translate((root.getWidth() - window.getWidth()) / 2f,
                        (root.getHeight() - window.getHeight()) / 2f);
            } else {
                WindowManager.LayoutParams place = (WindowManager.LayoutParams) window.getLayoutParams();
                canvas.translate(place.x, place.y);
            }
            window.draw(canvas);
            canvas.restore();
        }
        File file = new File("target/tv/screen-" + screen++ + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screen:   " + file);
    }

    private static String describe(View view) {
        String name = view.getClass().getSimpleName();
        // Ids made in code carry no package byte and have no name.
        if (view.getId() != View.NO_ID && (view.getId() & 0xff000000) != 0) {
            name += "#" + view.getResources().getResourceEntryName(view.getId());
        }
        List<String> texts = texts(view);
        if (texts.isEmpty() && view.getContentDescription() != null) {
            texts.add(view.getContentDescription().toString());
        }
        String shown = String.join(" / ", texts);
        if (shown.length() > 100) shown = shown.substring(0, 100) + "…";
        return texts.isEmpty() ? name : name + " \"" + shown + "\"";
    }

    /**
     * The texts of the shown text views, and of the accessibility nodes of views that draw their
     * own rows, inside the window's visible area: top to bottom, left to right.
     */
    private static List<String> texts(View root) {
        List<Map.Entry<Rect, String>> shown = new ArrayList<>();
        collect(root, shown);
        shown.sort(Comparator.<Map.Entry<Rect, String>>comparingInt(text -> text.getKey().top)
                .thenComparingInt(text -> text.getKey().left));
        List<String> texts = new ArrayList<>();
        for (Map.Entry<Rect, String> text : shown) texts.add(text.getValue());
        return texts;
    }

    private static void collect(View view, List<Map.Entry<Rect, String>> texts) {
        if (!view.isShown()) return;
        Rect place = new Rect();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(place)) {
            texts.add(Map.entry(place, ((TextView) view).getText().toString().replace('\n', ' ')));
        }
        AccessibilityNodeProvider nodes = view.getAccessibilityNodeProvider();
        AccessibilityNodeInfo host = nodes == null ? null : nodes.createAccessibilityNodeInfo(View.NO_ID);
        for (int i = 0; host != null && i < host.getChildCount(); i++) {
            AccessibilityNodeInfo node = nodes.createAccessibilityNodeInfo(
                    AccessibilityNodeInfo.getVirtualDescendantId(host.getChildId(i)));
            if (node == null || node.getText() == null) continue;
            node.getBoundsInScreen(place = new Rect());
            texts.add(Map.entry(place, node.getText().toString()));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
