/*
 * Holds process-wide UI state shared by the views: Inter font weights loaded once, the current
 * interface language with one flag per language, a Context whose resources follow that language,
 * and helpers for text Paints, glyph metrics, dates, times and small drawing math. init is
 * expected to run with a Context first: it stores the application context and calls applyLanguage,
 * which re-reads Prefs and rebuilds the localized Context. The tr overloads route English keys to
 * the Turkish, German, Russian or Spanish lookups, or return English or the Portuguese fallback.
 * once caches formatted strings with the language in the key, so a switch never returns text
 * cached for the old language.
 */
package tv.selnofen.launcher;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.format.DateFormat;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.function.Supplier;

/** Общий набор шрифтов, Paint и локализованного текста для всех view. */
final class Ui {
    /**
     * True below Android 12 (API level S).
     */
    static final boolean LEGACY = Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
    static final Locale RU = new Locale("ru", "RU");
    static final Locale PT = new Locale("pt", "BR");
    static final Locale TR = new Locale("tr", "TR");

    // Начертания переменного шрифта Inter.
    static Typeface thin;
    static Typeface light;
    static Typeface displayMedium;
    static Typeface displaySemibold;
    static Typeface regular;
    static Typeface medium;
    static Typeface semibold;

    private static final String FONT = "fonts/InterVariable.ttf";
    /**
     * Guards the font loading in init so the typefaces are built only on the first call.
     */
    private static boolean loaded;
    private static Context app;
    /**
     * A Context whose configuration carries locale(); null until applyLanguage runs after init has
     * stored a context.
     */
    private static Context strings;

    /** Текущий язык интерфейса; обновляется в applyLanguage(). */
    static volatile String language = language();
    /**
     * Any language value other than these five, such as "pt", leaves every flag false; tr and
     * locale then fall through to the Portuguese branch.
     */
    static volatile boolean en = "en".equals(language);
    static volatile boolean es = "es".equals(language);
    static volatile boolean de = "de".equals(language);
    static volatile boolean ru = "ru".equals(language);
    static volatile boolean tr = "tr".equals(language);

    private static final HashMap<String, String> FORMATTED = new HashMap<>();

    private Ui() {}

    /**
     * Each call with a Context refreshes the language, while the fonts are built only on the first
     * call; synchronized keeps two threads from loading them together.
     */
    static synchronized void init(Context root) {
        if (root != null) {
            app = root.getApplicationContext();
            applyLanguage();
        }
        if (loaded) return;
        loaded = true;
        AssetManager assets = root.getAssets();
        // The display faces use optical size 32 with weights 200 to 600; the text faces below use
        // optical size 14.
        thin = font(assets, 32, 200);
        light = font(assets, 32, 300);
        displayMedium = font(assets, 32, 500);
        displaySemibold = font(assets, 32, 600);
        regular = font(assets, 14, 400);
        medium = font(assets, 14, 500);
        semibold = font(assets, 14, 600);
    }

    private static Typeface font(AssetManager assets, int opticalSize, int weight) {
        // If the asset is missing, or the builder throws or returns null, a system default face of
        // the same weight is returned instead.
        if (has(assets, FONT)) {
            try {
                Typeface typeface = new Typeface.Builder(assets, FONT)
                        .setFontVariationSettings("'opsz' " + opticalSize + ", 'wght' " + weight)
                        .build();
                if (typeface != null) return typeface;
            } catch (final RuntimeException ignored) {}
        }
        return Typeface.create(Typeface.DEFAULT, weight, false);
    }

    /** auto выбирает один из поддержанных языков, неизвестный системный — английский. */
    private static String language() {
        String chosen = Prefs.language();
        // An explicit choice from Prefs is returned unchanged; only "auto" looks at the system
        // locale.
        if (!chosen.equals("auto")) return chosen;
        String system = Locale.getDefault().getLanguage();
        // For example, a system language of "pt" gives "pt", while "fr" gives "en".
        return "pt".equals(system) || "es".equals(system) || "de".equals(system)
                || "ru".equals(system) || "tr".equals(system) ? system : "en";
    }

    static void applyLanguage() {
        language = language();
        en = "en".equals(language);
        es = "es".equals(language);
        de = "de".equals(language);
        ru = "ru".equals(language);
        tr = "tr".equals(language);
        if (app != null) {
            // A copy of the current configuration keeps every other setting; only the locale is
            // replaced.
            Configuration configuration = new Configuration(app.getResources().getConfiguration());
            configuration.setLocale(locale());
            strings = app.createConfigurationContext(configuration);
        }
    }

    static String string(Context context, int id) {
        // Before the localized Context exists, the caller's own Context resolves the string.
        Context localized = strings != null ? strings : context;
        return localized.getString(id);
    }

    private static boolean has(AssetManager assets, String name) {
        // Opening the asset only proves that it exists; try-with-resources closes the stream at
        // once.
        try (InputStream ignored = assets.open(name)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Новый Paint с заданными шрифтом, размером и цветом. */
    static Paint text(Typeface typeface, float size, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        paint.setColor(color);
        return paint;
    }

    /** Табличные цифры. */
    static Paint numbers(Typeface typeface, float size, int color) {
        Paint paint = text(typeface, size, color);
        // Tabular figures give every digit the same width, so changing numbers do not shift
        // sideways.
        paint.setFontFeatureSettings("'tnum'");
        return paint;
    }

    /**
     * A scratch Rect shared by cap and leftBearing; each use is synchronized on it.
     */
    private static final android.graphics.Rect BOUNDS = new android.graphics.Rect();

    /** Cap-height текста по глифам H8. */
    static float cap(Paint paint) {
        synchronized (BOUNDS) {
            paint.getTextBounds("H8", 0, 2, BOUNDS);
            // Bounds are measured from the baseline, where the top is negative, so negating it
            // yields a positive height.
            return -BOUNDS.top;
        }
    }

    /** Половина cap-height — оптический центр цифр. */
    static float halfCap(Paint paint) {
        return cap(paint) / 2f;
    }

    /** Отступ чернил первого глифа слева. */
    static float leftBearing(Paint paint, String text) {
        // Returns 0 for empty text rather than measuring a first glyph that does not exist.
        if (text.isEmpty()) return 0f;
        synchronized (BOUNDS) {
            paint.getTextBounds(text, 0, 1, BOUNDS);
            return BOUNDS.left;
        }
    }

    /** Кэширует отформатированную строку по ключу, языку и числу. */
    static String once(String key, double number, Supplier<String> format) {
        // For example, key "time", language "en" and number 5 give "time|en|5.0", so a language
        // change makes a new entry.
        String cacheKey = key + '|' + language + '|' + number;
        synchronized (FORMATTED) {
            String cached = FORMATTED.get(cacheKey);
            if (cached == null) {
                // When the map grows past 200 entries, it is emptied in full rather than evicting
                // single entries.
                if (FORMATTED.size() > 200) FORMATTED.clear();
                cached = format.get();
                FORMATTED.put(cacheKey, cached);
            }
            return cached;
        }
    }


    static String tr(String fallback, String english) {
        // The first flag that is set wins, in the order Turkish, German, Russian, Spanish; the
        // other overload follows the same order.
        if (tr) return Turkish.text(english);
        if (de) return German.text(english);
        if (ru) return Russian.text(english);
        if (es) return Spanish.text(english);
        // With no language flag set, the fallback text is returned.
        return en ? english : fallback;
    }

    /** Localized string: Spanish, English, otherwise Portuguese fallback. */
    static String tr(String portuguese, String english, String spanish) {
        if (tr) return Turkish.text(english);
        if (de) return German.text(english);
        if (ru) return Russian.text(english);
        if (es) return spanish;
        return en ? english : portuguese;
    }

    /** Locale of the chosen interface language. */
    static Locale locale() {
        if (tr) return TR;
        if (ru) return RU;
        // Spanish and German keep the system's regional variant when the system language matches;
        // otherwise they use es-ES or de-DE.
        if (es) return spanish();
        if (de) return german();
        return en ? Locale.US : PT;
    }

    private static Locale spanish() {
        Locale system = Locale.getDefault();
        return "es".equals(system.getLanguage()) ? system : new Locale("es", "ES");
    }

    private static Locale german() {
        Locale system = Locale.getDefault();
        return "de".equals(system.getLanguage()) ? system : Locale.GERMANY;
    }

    /** Time from the launcher Settings; auto follows the system 24-hour setting. */
    static String clock(long epochMillis) {
        String setting = Prefs.clockFormat();
        // Only "24h" and "12h" are explicit settings; any other value follows the system. The
        // 12-hour pattern shows no AM/PM marker.
        if ("24h".equals(setting))
            return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(epochMillis));
        if ("12h".equals(setting))
            return new SimpleDateFormat("h:mm", Locale.getDefault()).format(new Date(epochMillis));
        boolean hour24;
        try {
            // Without a stored Context, or if the system query throws, 24-hour time is assumed for
            // every language except English.
            hour24 = app != null ? DateFormat.is24HourFormat(app) : !en;
        } catch (Exception e) {
            hour24 = !en;
        }
        return new SimpleDateFormat(hour24 ? "HH:mm" : "h:mm", Locale.getDefault())
                .format(new Date(epochMillis));
    }

    static String time(long epoch) {
        // The cache key holds the exact millisecond, so each distinct epoch value adds an entry.
        // English shows "h:mm a"; other languages show "H:mm" in the interface locale.
        return once("time", epoch, () -> en
                ? new SimpleDateFormat("h:mm a", Locale.US).format(new Date(epoch))
                : new SimpleDateFormat("H:mm", locale()).format(new Date(epoch)));
    }

    static String date(long epoch) {
        // Russian and Turkish put the day before the month, and English puts the month first.
        // German uses "d. MMMM"; Portuguese and Spanish use "d 'de' MMMM".
        if (ru || tr) return new SimpleDateFormat("EEEE, d MMMM", locale()).format(new Date(epoch));
        if (en)
            return new SimpleDateFormat("EEEE, MMMM d", Locale.US).format(new Date(epoch));
        String pattern = de ? "EEEE, d. MMMM" : "EEEE, d 'de' MMMM";
        return new SimpleDateFormat(pattern, locale()).format(new Date(epoch));
    }

    /**
     * Вращающийся спиннер — дуга в 270°. Paint задаётся снаружи.
     */
    private static final RectF OVAL = new RectF();

    /**
     * The angle is a fraction of a full turn: 1.25 gives 450 % 360 = 90 degrees as the start of
     * the 270-degree arc.
     */
    static void spinner(Canvas canvas, float cx, float cy, float radius, float angle, Paint paint) {
        OVAL.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(OVAL, angle * 360f % 360f, 270f, false, paint);
    }

    /** Непрозрачность — альфа поверх уже заданного цвета. */
    static int alpha(int color, float opacity) {
        // Scales the color's existing alpha instead of replacing it: 0x80FFFFFF (alpha 128) at
        // opacity 0.5 becomes 64, giving 0x40FFFFFF. Opacity outside 0..1 is clamped first.
        int a = Math.round(((color >>> 24) & 255) * Math.max(0f, Math.min(1f, opacity)));
        return (a << 24) | (color & 0x00ffffff);
    }

    /** Ограничивает значение диапазоном 0..1. */
    static float clamp(float value) {
        // For example, 1.3 becomes 1 and -0.2 becomes 0.
        return Math.max(0f, Math.min(1f, value));
    }
}
