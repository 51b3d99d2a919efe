/*
 * Draws a remote-driven settings screen on a single custom view: the activity forwards key events
 * to the view, which moves focus in an AppSettingsModel, changes preferences or starts other
 * activities, and repaints. Row values are read from preferences at draw time. Each row owns a
 * spring whose target is 1 while it holds focus, so the focused row grows over several frames into
 * a white card. A Choreographer loop and a two-second handler poll keep repainting between resume
 * and pause. An accessibility node provider exposes the same rows, and SettingsViewport keeps the
 * scrolled window around the focused row.
 */
package tv.selnofen.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.Toast;

import java.util.List;

/**
 * Ui.init runs before the view is built, since the view's paints and texts come from Ui helpers.
 */
public class SettingsActivity extends Activity {
    private SettingsView view;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.init(this);
        setContentView(view = new SettingsView(this));
        view.requestFocus();
    }

    @Override protected void onResume() { super.onResume(); view.resume(); }

    /**
     * The view's loops stop before the superclass pause, so no frame callback or poll outlives the
     * visible state.
     */
    @Override protected void onPause() { view.pause(); super.onPause(); }

    /**
     * The view gets the first look at every key; keys it does not consume, such as Back on the
     * main page, fall through to the default handling, which closes the activity on Back.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (view.onKey(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    static final class SettingsView extends View implements Choreographer.FrameCallback {
        /**
         * Layout values are in a 1920-pixel-wide design space and are multiplied by scale when
         * drawn; the list spans x 1000 to 1824, and each row step is ROW_H + ROW_GAP = 82 design
         * units.
         */
        private static final float LIST_X = 1000f;
        private static final float LIST_TOP = 186f, ROW_H = 74f, ROW_GAP = 8f;
        private static final float LIST_R = LIST_X + 824f;
        private static final int INK = 0xFF1C1C1E;

        /**
         * Order in which left and right cycle the language preference.
         */
        private static final String[] LANGUAGES = {"auto", "tr", "pt", "en", "es", "de", "ru"};

        private final SettingsActivity activity;
        private final AppSettingsModel model = new AppSettingsModel();
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Drawable icon;
        private final String installedVersion;
        /**
         * One spring per possible row position, sized to the largest page so any page's row index
         * stays inside the array.
         */
        private final Spring[] pop = new Spring[AppSettingsModel.maximumRows()];
        private final Spoken spoken;
        /**
         * Reused every frame; rowBox returns the shared focusBox, so callers that keep the result
         * must copy it, as onDraw does into rowRect.
         */
        private final RectF tmp = new RectF(), rowRect = new RectF(), focusBox = new RectF();
        /**
         * Index of the topmost drawn row, corrected by ensureFocusVisible before each use.
         */
        private int firstRow;
        private int width, height;
        private float scale = 1f;
        private Paint title, subtitle, version, rowLabel, rowValue, heading, glassRow, glassRim, shadow, white;
        private long lastNanos;
        /**
         * okDown and backDown remember a first press seen by this view, so a release only acts
         * when its matching press arrived here.
         */
        private boolean running, okDown, backDown;

        SettingsView(SettingsActivity activity) {
            super(activity);
            this.activity = activity;
            // Every spring starts at 0, so no row is raised until focus is applied in the first
            // draw.
            for (int i = 0; i < pop.length; i++) pop[i] = new Spring(0.28f, 0.85f, 0f);
            icon = activity.getDrawable(R.drawable.icon);
            installedVersion = versionName(activity);
            setFocusable(true);
            setFocusableInTouchMode(true);
            setContentDescription(AppIdentity.name(activity));
            spoken = new Spoken(this, new Spoken.Source() {
                @Override public void items(List<Integer> out) {
                    // Accessibility ids run from 1 to the row count and map to row id - 1.
                    for (int i = 1; i <= model.rows().size(); i++) out.add(i);
                }
                @Override public String text(int id) {
                    // Ids outside the current page give empty text, as can happen after a page
                    // switch shortens the list.
                    if (id < 1 || id > model.rows().size()) return "";
                    AppSettingsModel.Row row = model.rows().get(id - 1);
                    String value = value(row);
                    return label(row) + (value.isEmpty() ? "" : ", " + value);
                }
                @Override public boolean bounds(int id, Rect out) {
                    // The scroll is recomputed first so the visibility test below matches what the
                    // next draw will show; before layout (width 0) and for scrolled-out rows no
                    // bounds are reported.
                    ensureFocusVisible();
                    if (width == 0 || id < 1 || id > model.rows().size()) return false;
                    int row = id - 1;
                    if (row < firstRow || row >= firstRow + visibleRows()) return false;
                    rowBox(row).round(out);
                    return true;
                }
                @Override public int focused() { return model.focus() + 1; }
                @Override public void focus(int id) {
                    // Moving focus from accessibility also scrolls the list, just as the D-pad
                    // does.
                    model.focus(id - 1);
                    ensureFocusVisible();
                    invalidate();
                }
                @Override public void click(int id) {
                    model.focus(id - 1);
                    activate();
                }
            });
        }

        @Override public AccessibilityNodeProvider getAccessibilityNodeProvider() {
            return spoken;
        }

        void resume() {
            // The running flag stops a second resume from posting the poll and frame callback
            // twice; lastNanos = 0 makes the first frame use a 1/60 s step.
            if (running) return;
            running = true;
            lastNanos = 0;
            handler.post(poll);
            Choreographer.getInstance().postFrameCallback(this);
            spoken.readAgain();
        }

        void pause() {
            running = false;
            handler.removeCallbacks(poll);
            Choreographer.getInstance().removeFrameCallback(this);
        }

        /**
         * Repaints every two seconds while running, so values changed outside this screen appear
         * without any key press.
         */
        private final Runnable poll = new Runnable() {
            @Override public void run() {
                if (!running) return;
                invalidate();
                handler.postDelayed(this, 2000);
            }
        };

        /**
         * Reposts itself each frame while running but only invalidates while some spring is still
         * moving; the springs themselves advance in onDraw, not here.
         */
        @Override public void doFrame(long frameTimeNanos) {
            if (!running) return;
            boolean animating = false;
            for (Spring spring : pop) if (!spring.settled()) { animating = true; break; }
            if (animating) invalidate();
            Choreographer.getInstance().postFrameCallback(this);
        }

        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            width = w;
            height = h;
            // Scale maps design units to pixels, e.g. width 1280 gives 0.667; Math.max keeps it
            // above zero when width is 0. All paints are rebuilt because their sizes depend on
            // scale.
            scale = Math.max(1, w) / 1920f;
            title = Ui.text(Ui.displaySemibold, 50f * scale, 0xFFFFFFFF);
            title.setTextAlign(Paint.Align.CENTER);
            subtitle = Ui.text(Ui.regular, 26f * scale, 0x99FFFFFF);
            subtitle.setTextAlign(Paint.Align.CENTER);
            version = Ui.text(Ui.regular, 22f * scale, 0x66FFFFFF);
            version.setTextAlign(Paint.Align.CENTER);
            rowLabel = Ui.text(Ui.medium, 30f * scale, 0xF2FFFFFF);
            rowValue = Ui.text(Ui.regular, 28f * scale, 0x8CFFFFFF);
            rowValue.setTextAlign(Paint.Align.RIGHT);
            heading = Ui.text(Ui.displaySemibold, 34f * scale, 0xFFFFFFFF);
            white = new Paint(Paint.ANTI_ALIAS_FLAG);
            white.setColor(0xFFF5F5F7);
            shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadow.setMaskFilter(new BlurMaskFilter(22f * scale, BlurMaskFilter.Blur.NORMAL));
            glassRow = new Paint(Paint.ANTI_ALIAS_FLAG);
            glassRow.setStyle(Paint.Style.FILL);
            glassRim = new Paint(Paint.ANTI_ALIAS_FLAG);
            glassRim.setStyle(Paint.Style.STROKE);
            glassRim.setStrokeWidth(1.2f * scale);
        }

        private int visibleRows() {
            // Height left for rows in design units; at 1920x1080 this is 1080 - 80 - 186 = 814,
            // and visibleRows gives floor((814 + 8) / 82) = 10.
            float available = height / scale - 80f - LIST_TOP;
            return SettingsViewport.visibleRows(available, ROW_H, ROW_GAP);
        }

        private void ensureFocusVisible() {
            firstRow = SettingsViewport.firstRow(firstRow, model.focus(), model.rows().size(), visibleRows());
        }

        private RectF rowBox(int index) {
            // Rows are placed relative to firstRow, e.g. firstRow + 2 has top 186 + 2 * 82 = 350
            // design units.
            float top = LIST_TOP + (index - firstRow) * (ROW_H + ROW_GAP);
            focusBox.set(LIST_X * scale, top * scale, LIST_R * scale, (top + ROW_H) * scale);
            return focusBox;
        }

        @Override protected void onDraw(Canvas canvas) {
            // Paints are created in onSizeChanged, so nothing is drawn until a size is known.
            if (width == 0) return;
            ensureFocusVisible();
            long now = System.nanoTime();
            // Frame time in seconds, capped at 0.05 so a stall (say 200 ms) cannot make the
            // springs jump; the first frame after resume uses 1/60.
            float dt = lastNanos == 0 ? 1f / 60f : Math.min(0.05f, (now - lastNanos) / 1e9f);
            lastNanos = now;
            for (int i = 0; i < pop.length; i++) {
                // Only the focused row aims at 1; springs past the current page's row count are
                // driven to 0.
                pop[i].target = i == model.focus() && i < model.rows().size() ? 1f : 0f;
                pop[i].step(dt);
            }
            canvas.drawColor(0xFF161618);

            // Hero panel: icon, app name, version.
            float heroCx = 500f * scale;
            RectF card = new RectF(140f * scale, 260f * scale, 860f * scale, 790f * scale);
            glassRow.setColor(0x28202024);
            canvas.drawRoundRect(card, 28f * scale, 28f * scale, glassRow);
            glassRim.setColor(0x26FFFFFF);
            canvas.drawRoundRect(card, 28f * scale, 28f * scale, glassRim);

            if (icon != null) {
                int half = Math.round(100f * scale);
                icon.setBounds(Math.round(heroCx) - half, Math.round(400f * scale) - half,
                        Math.round(heroCx) + half, Math.round(400f * scale) + half);
                icon.draw(canvas);
            }
            canvas.drawText(AppIdentity.name(getContext()), heroCx, 612f * scale, title);
            canvas.drawText(appSettingsLabel(), heroCx, 660f * scale, subtitle);
            canvas.drawText(installedVersion, heroCx, 704f * scale, version);
            canvas.drawText("Aurel · aurel.example", heroCx, 742f * scale, version);

            String headingText = model.page() == AppSettingsModel.Page.APPEARANCE
                    ? appearanceLabel() : Ui.tr("Ajustes", "Settings");
            canvas.drawText(headingText, LIST_X * scale + 30f * scale, 146f * scale, heading);

            // Draws only the scrolled window, stopping early when the page ends before the
            // viewport does.
            int last = Math.min(model.rows().size(), firstRow + visibleRows());
            for (int i = firstRow; i < last; i++) {
                // Copies the shared box because drawRowBackground may replace rowRect with the
                // enlarged card, and the text below is then placed on that card.
                rowRect.set(rowBox(i));
                float popT = drawRowBackground(canvas, i);
                // Label colour moves from near-white toward dark ink as the row turns into a white
                // card, keeping it readable at every stage.
                rowLabel.setColor(blend(0xF2FFFFFF, INK, popT));
                float baseline = rowRect.centerY() + Ui.halfCap(rowLabel);
                AppSettingsModel.Row row = model.rows().get(i);
                canvas.drawText(label(row), rowRect.left + 30f * scale, baseline, rowLabel);

                String value = value(row);
                float valueRight = rowRect.right - 30f * scale;
                // An empty value is the signal to draw a chevron; it is centred half its width
                // left of valueRight so its right edge lines up with the value text column.
                if (value.isEmpty()) {
                    // Rows without a value show a chevron.
                    float w = Symbols.width(getContext(), "chevron_right", 22f * scale);
                    Symbols.draw(getContext(), canvas, "chevron_right",
                            valueRight - w / 2f, rowRect.centerY(), 22f * scale, blend(0x66FFFFFF, 0x991C1C1E, popT));
                } else {
                    rowValue.setColor(blend(0x8CFFFFFF, 0x8C1C1C1E, popT));
                    canvas.drawText(value, valueRight, baseline, rowValue);
                }
            }

            Paint note = Ui.text(Ui.regular, 23f * scale, 0x8CFFFFFF);
            // The position counter appears only when the page has more rows than fit, e.g. "3 / 12
            // ·  " before the hint.
            String hint = (model.rows().size() > visibleRows()
                    ? (model.focus() + 1) + " / " + model.rows().size() + "  ·  " : "")
                    + Ui.tr("OK ou as setas mudam o valor.", "OK or the arrows change the value.");
            canvas.drawText(hint, LIST_X * scale + 30f * scale, height - 38f * scale, note);
        }

        /**
         * Every Row constant needs a case here; one without a label throws while drawing.
         */
        private String label(AppSettingsModel.Row row) {
            switch (row) {
                case APPEARANCE: return appearanceLabel();
                case LANGUAGE: return Ui.tr("Idioma", "Language");
                case SERVICES: return Ui.tr("Serviços", "Services");
                case WHERE_TO_WATCH: return Ui.string(getContext(), R.string.where_to_watch_title);
                case LICENSES: return Ui.string(getContext(), R.string.licenses_title);
                case UPDATES: return "Updates";
                case ACCOUNT: return Ui.string(getContext(), R.string.login_account_title);
                case TV_SETTINGS: return Ui.tr("Ajustes da TV", "TV Settings");
                case PLAYER_APPEARANCE: return Ui.tr("Visual do player", "Player appearance");
                default: throw new AssertionError(row);
            }
        }

        /**
         * Rows that return an empty string get a chevron in onDraw; stored language codes not
         * listed here, including "auto", show the automatic label.
         */
        private String value(AppSettingsModel.Row row) {
            switch (row) {
                case LANGUAGE:
                    String language = Prefs.language();
                    if (language.equals("tr")) return "Türkçe";
                    if (language.equals("pt")) return "Português";
                    if (language.equals("en")) return "English";
                    if (language.equals("es")) return "Español";
                    if (language.equals("de")) return "Deutsch";
                    if (language.equals("ru")) return "Русский";
                    return Ui.tr("Automático", "Automatic");
                case WHERE_TO_WATCH: return onOff(Prefs.whereToWatch());
                case ACCOUNT:
                    // The account status wording depends on whether the app runs standalone and on
                    // the account state.
                    if (AppIdentity.standalone(getContext())) {
                        if (SelnofenAccount.ready()) return "Stremio + Aurel cloud";
                        return SelnofenAccount.current().signedIn() ? "Stremio · free" : "Browsing without an account";
                    }
                    return Ui.string(getContext(), SelnofenAccount.ready()
                            ? R.string.login_status_connected : R.string.login_status_sign_in);
                case PLAYER_APPEARANCE: return PlayerUiPreferences.selnofen(getContext()) ? "Aurel · preview" : "Classic";
                default: return "";
            }
        }

        /**
         * Chooses by Ui.language, with English for any other code.
         */
        private String appearanceLabel() {
            switch (Ui.language) {
                case "de": return "Darstellung";
                case "ru": return "Внешний вид";
                case "tr": return "Görünüm";
                case "es": return "Apariencia";
                case "pt": return "Aparência";
                default: return "Appearance";
            }
        }

        private String appSettingsLabel() {
            switch (Ui.language) {
                case "de": return "App-Einstellungen";
                case "ru": return "Настройки приложения";
                case "tr": return "Uygulama ayarları";
                case "es": return "Ajustes de la aplicación";
                case "pt": return "Ajustes do aplicativo";
                default: return "App settings";
            }
        }

        private static String onOff(boolean on) {
            return on ? Ui.tr("Ligado", "On") : Ui.tr("Desligado", "Off");
        }

        /**
         * Direction only matters for the language, which steps through LANGUAGES; the two on/off
         * rows toggle whichever way is pressed. Rows it cannot change return early, with no
         * repaint and no announcement.
         */
        private void adjust(int direction) {
            switch (model.selected()) {
                case WHERE_TO_WATCH:
                    Prefs.setWhereToWatch(!Prefs.whereToWatch());
                    break;
                case LANGUAGE:
                    Prefs.setLanguage(AppSettingsModel.cycle(LANGUAGES, Prefs.language(), direction));
                    break;
                case PLAYER_APPEARANCE:
                    boolean enabled = PlayerUiPreferences.selnofen(getContext());
                    PlayerUiPreferences.selnofen(getContext(), !enabled);
                    // The new player look is also queued for the current account under the key
                    // "appearance".
                    PlayerCloudState.enqueuePreference(getContext(), SelnofenAccount.current(), "appearance",
                            !enabled ? "selnofen" : "classic");
                    break;
                default:
                    return; // not adjustable
            }
            invalidate();
            spoken.focusMoved();
        }

        private void activate() {
            // When the model opens the selection, the page has changed, so the scroll resets to
            // the top and the new focus is announced.
            if (model.openSelected()) {
                firstRow = 0;
                invalidate();
                spoken.focusMoved();
                return;
            }
            switch (model.selected()) {
                case SERVICES:
                    activity.startActivity(new Intent(activity, ServicesActivity.class));
                    break;
                case WHERE_TO_WATCH:
                    adjust(1);
                    break;
                case APPEARANCE:
                case LANGUAGE:
                case PLAYER_APPEARANCE:
                // Rows without their own case fall to adjust(1), which ignores rows it cannot
                // change.
                default: adjust(1); break;
                case ACCOUNT:
                    activity.startActivity(new Intent(activity, OnboardingActivity.class)
                            .putExtra("manage", true));
                    break;
                case LICENSES:
                    activity.startActivity(new Intent(activity, LicensesActivity.class));
                    break;
                case UPDATES:
                    activity.startActivity(new Intent(activity, UpdatesActivity.class));
                    break;
                case TV_SETTINGS:
                    // Devices without a system settings screen get a short message instead of an
                    // uncaught exception.
                    try {
                        activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity, "TV settings are unavailable.", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }

        boolean onKey(KeyEvent event) {
            // Returning true consumes the key for both press and release, so the activity does not
            // act on it as well.
            boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (down) {
                        // Up and down act on every press, including auto-repeats, so holding a
                        // direction keeps scrolling.
                        model.move(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
                        ensureFocusVisible();
                        invalidate();
                        spoken.focusMoved();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (down) adjust(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    if (down) {
                        // OK acts on release, only after a first press was seen, when the key was
                        // not cancelled and Spoken allows the click; holding OK therefore
                        // activates once.
                        if (event.getRepeatCount() == 0) okDown = true;
                    } else {
                        if (okDown && !event.isCanceled() && spoken.keyClick()) activate();
                        okDown = false;
                    }
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    // On the main page Back is left to the activity; on a sub-page it returns to
                    // the previous page on release, resetting the scroll.
                    if (model.page() == AppSettingsModel.Page.MAIN) return false;
                    if (down) {
                        if (event.getRepeatCount() == 0) backDown = true;
                    } else {
                        if (backDown && !event.isCanceled()) {
                            model.back();
                            firstRow = 0;
                            invalidate();
                            spoken.focusMoved();
                        }
                        backDown = false;
                    }
                    return true;
                default:
                    return false;
            }
        }

        /**
         * For popT near 0 a plain glass row is drawn; otherwise the glass fades as popT rises
         * while an enlarged white card with a blurred shadow fades in. At popT 0.5 the card is 1%
         * wider and taller, the shadow sits 5 design units lower at 20% black, and the white alpha
         * is 128. rowRect is replaced by the card so the caller's text follows it.
         */
        private float drawRowBackground(Canvas canvas, int row) {
            float popT = Ui.clamp(pop[row].value);
            float radius = 18f * scale;
            if (popT <= 0.01f) {
                glassRow.setColor(0x22242428);
                canvas.drawRoundRect(rowRect, radius, radius, glassRow);
                glassRim.setColor(0x26FFFFFF);
                canvas.drawRoundRect(rowRect, radius, radius, glassRim);
                return popT;
            }

            float grow = 1f + 0.02f * popT;
            float cx = rowRect.centerX(), cy = rowRect.centerY();
            tmp.set(cx - rowRect.width() * grow / 2f, cy - rowRect.height() * grow / 2f,
                    cx + rowRect.width() * grow / 2f, cy + rowRect.height() * grow / 2f);

            glassRow.setColor(Ui.alpha(0x2EFFFFFF, 1f - popT));
            canvas.drawRoundRect(rowRect, radius, radius, glassRow);

            tmp.offset(0, 10f * scale * popT);
            shadow.setColor(Ui.alpha(0xFF000000, 0.40f * popT));
            canvas.drawRoundRect(tmp, radius * grow, radius * grow, shadow);
            tmp.offset(0, -10f * scale * popT);
            white.setAlpha(Math.round(255f * popT));
            canvas.drawRoundRect(tmp, radius * grow, radius * grow, white);
            rowRect.set(tmp);
            return popT;
        }

        private static int blend(int a, int b, float t) {
            // Interpolates each ARGB channel on its own; alpha uses >>> so a high alpha byte is
            // not sign-extended. For t = 0.5 between 0xF2FFFFFF and 0xFF1C1C1E, alpha is round(242
            // + 13 * 0.5) = 249 and red is round(255 - 227 * 0.5) = 142.
            int aa = a >>> 24, ar = a >> 16 & 255, ag = a >> 8 & 255, ab = a & 255;
            int ba = b >>> 24, br = b >> 16 & 255, bg = b >> 8 & 255, bb = b & 255;
            return Math.round(aa + (ba - aa) * t) << 24
                 | Math.round(ar + (br - ar) * t) << 16
                 | Math.round(ag + (bg - ag) * t) << 8
                 | Math.round(ab + (bb - ab) * t);
        }

        /**
         * Falls back to an empty string when the package lookup fails, so the hero text still
         * draws.
         */
        private static String versionName(Context context) {
            try {
                PackageInfo info = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                return info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                return "";
            }
        }
    }
}
