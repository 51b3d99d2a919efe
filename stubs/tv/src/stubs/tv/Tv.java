package stubs.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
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
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Stands in for the TV that runs the app: a Robolectric host (stubs/tv/run starts it, outside
 * JUnit's test runs) that starts the identity's Home as the device does, keeps the activity stack,
 * sends the remote control's keys read from standard input, one a line, to the topmost window,
 * and after each line prints what the screen shows and saves it as target/tv/screen-N.png.
 * Intents for anything outside the app are printed; the app stays where it is.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = PackageSigners.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Tv {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Application app;
    private int screen;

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
        // The internet and the device key store, then the identity's Home; App.onCreate has run.
        stubs.servers.Servers.start();
        AndroidKeyStore.install();
        PackageSigners.install("launcher.crt");
        app = RuntimeEnvironment.getApplication();
        // A TV has no touch screen: its windows start out of touch mode, with a focused view.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        PackageManager packages = app.getPackageManager();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        boolean launcher = "tv.selnofen.launcher".equals(app.getPackageName());
        start(launcher ? home : packages.getLaunchIntentForPackage(app.getPackageName()));
        settle();
        show("start");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; !stack.isEmpty() && (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("quit")) return;
            if (line.startsWith("wait ")) {
                long end = SystemClock.uptimeMillis() + (long) (Double.parseDouble(line.substring(5)) * 1000);
                while (SystemClock.uptimeMillis() < end && !stack.isEmpty()) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    Thread.sleep(50);
                    settle();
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
            } else if (line.equals("home")) {
                start(home);
            } else if (key(line) != KeyEvent.KEYCODE_UNKNOWN) {
                press(key(line));
            } else {
                System.out.println("(keys: up down left right ok back menu play home, type <text>, "
                        + "wait <seconds>, quit)");
                continue;
            }
            settle();
            show(line);
        }
        if (stack.isEmpty()) System.out.println("The app has closed.");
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

    /** The decor view of the topmost window: a showing dialog of the resumed activity, else the activity. */
    private View window() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (shown.get(i).isShowing() && owner == top()) return shown.get(i);
        }
        return null;
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper and follows what the app started and finished until nothing changes. */
    private void settle() {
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
        next.start().postCreate(null).resume().visible().topActivityResumed(true).windowFocusChanged(true);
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

    /** Prints the activity, the open dialog, the focused view and the shown texts, and saves the screen. */
    private void show(String line) throws Exception {
        System.out.println("[" + screen + "] " + line);
        if (stack.isEmpty()) return;
        Activity activity = top();
        Dialog dialog = dialog();
        View root = activity.getWindow().getDecorView();
        System.out.println("  activity: " + activity.getClass().getSimpleName());
        if (dialog != null) System.out.println("  dialog:   " + dialog.getClass().getSimpleName());
        View focused = window().findFocus();
        System.out.println("  focus:    " + (focused == null ? "none" : describe(focused)));
        System.out.println("  texts:    " + String.join(" | ", texts(root)));
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            System.out.println("  dialog texts: " + String.join(" | ", texts(window)));
        }

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawARGB(0x99, 0, 0, 0);
            canvas.translate((root.getWidth() - window.getWidth()) / 2f,
                    (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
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

    /** The texts of the shown text views inside the window's visible area, top to bottom, left to right. */
    private static List<String> texts(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, views);
        Map<TextView, Rect> places = new HashMap<>();
        for (TextView view : views) {
            Rect place = new Rect();
            if (view.getGlobalVisibleRect(place)) places.put(view, place);
        }
        views.retainAll(places.keySet());
        views.sort(Comparator.<TextView>comparingInt(view -> places.get(view).top)
                .thenComparingInt(view -> places.get(view).left));
        List<String> texts = new ArrayList<>();
        for (TextView view : views) texts.add(view.getText().toString().replace('\n', ' '));
        return texts;
    }

    private static void collect(View view, List<TextView> views) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) views.add((TextView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), views);
        }
    }
}
