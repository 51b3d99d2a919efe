/*
 * Stores a per-app tile customization (a logo source and a background color) and turns it into
 * colors and bitmaps. get splits the stored value, color and style derive the tile colors from it,
 * and logo resolves the logo part to one of three things: the app's icon, a local file under
 * TvConfig.dir, or a downloaded image cached on disk. Images that come from a file or a download
 * are shrunk by fit. edit shows a dialog that writes a new logo and color through Prefs.setTile
 * and then runs the caller's callback.
 */
package tv.selnofen.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class CustomTiles {
    private CustomTiles() {}

    static String[] get(String packageName) {
        String value = Prefs.tile(packageName);
        if (value.isEmpty()) {
            return null;
        }
        int separator = value.lastIndexOf('|');
        if (separator < 0) {
            return new String[]{value, ""};
        }
        return new String[]{value.substring(0, separator), value.substring(separator + 1)};
    }

    /**
     * Falls back to the default when there is no entry, when the color part is empty, or when
     * Color.parseColor rejects it.
     */
    static int color(String packageName) {
        String[] custom = get(packageName);
        if (custom != null && !custom[1].isEmpty()) {
            try {
                return Color.parseColor(custom[1]);
            } catch (IllegalArgumentException ignored) {
            }
        }
        // This is the same color edit stores when the color field is left empty, since "#1C1C1E"
        // parses to this value.
        return 0xFF1C1C1E;
    }

    /**
     * Returns three ints: the tile color, a darker shade of it, and 0.
     */
    static int[] style(String packageName) {
        int outer = color(packageName);
        float[] hsv = new float[3];
        Color.colorToHSV(outer, hsv);
        // Darkens by scaling only the HSV brightness, keeping hue and saturation; a brightness of
        // 1.0 becomes 0.62.
        hsv[2] *= 0.62f;
        return new int[]{outer, Color.HSVToColor(hsv), 0};
    }

    // Null keeps the app's normal icon/banner. Remote logos are downloaded only
    // when allowRemote is set and are then cached under files/tiles.
    static Bitmap logo(Context context, String packageName, boolean allowRemote) {
        String[] custom = get(packageName);
        if (custom == null) {
            return null;
        }
        String logo = custom[0].trim();
        // An empty logo part means the app's own icon, rendered at a fixed size.
        if (logo.isEmpty()) {
            return icon(context, packageName);
        }
        // Values not starting with https are treated as file names. Only names accepted by
        // TvConfig.allowedName are read, and only their last path component is joined to
        // TvConfig.dir, so any directory parts in the value are dropped.
        if (!logo.startsWith("https://")) {
            if (!TvConfig.allowedName(logo)) {
                return null;
            }
            return decode(new File(TvConfig.dir(context),
                    new File(logo).getName()));
        }
        // The cache name hashes package and URL together, so changing the URL for an app points to
        // a new file instead of reusing the old image.
        File cached = new File(new File(context.getFilesDir(), "tiles"),
                Integer.toHexString((packageName + logo).hashCode()) + ".png");
        if (cached.isFile()) {
            return decode(cached);
        }
        // Callers that must not use the network get null here until some call with allowRemote has
        // filled the cache.
        if (!allowRemote) {
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(logo).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            Bitmap source;
            try (InputStream input = connection.getInputStream()) {
                // decodeStream returns null for data it cannot decode; that case is handled below.
                source = BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
            if (source == null) {
                return null;
            }
            // The downsized bitmap is what gets cached and returned, so later cache reads already
            // fit the size limit.
            Bitmap fitted = fit(source);
            cached.getParentFile().mkdirs();
            try (FileOutputStream output = new FileOutputStream(cached)) {
                fitted.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            return fitted;
        } catch (Exception cause) {
            AppLog.w("tile logo for " + packageName + ": " + cause.getMessage());
            return null;
        }
    }

    /**
     * Missing files and undecodable images both give null; successful decodes are forced to
     * ARGB_8888 and passed through fit.
     */
    private static Bitmap decode(File file) {
        if (!file.isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return decoded == null ? null : fit(decoded);
    }

    /**
     * Scales so the longer side is at most 640 px, keeping the aspect ratio; smaller images are
     * returned unchanged. Example: 1280x720 gives scale 0.5 and a 640x360 result.
     */
    private static Bitmap fit(Bitmap source) {
        int largest = Math.max(source.getWidth(), source.getHeight());
        if (largest <= 640) {
            return source;
        }
        float scale = 640f / largest;
        return Bitmap.createScaledBitmap(source, Math.round(source.getWidth() * scale),
                Math.round(source.getHeight() * scale), true);
    }

    /**
     * Draws the installed app's icon into a 384x384 bitmap. Returns null when the package manager
     * throws, for example for a package that is not installed.
     */
    private static Bitmap icon(Context context, String packageName) {
        try {
            Drawable drawable = context.getPackageManager()
                    .getApplicationIcon(packageName);
            Bitmap bitmap = Bitmap.createBitmap(384, 384, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, 384, 384);
            drawable.draw(new Canvas(bitmap));
            return bitmap;
        } catch (Exception cause) {
            return null;
        }
    }

    /**
     * Prefills both fields from the current entry. The callback runs only after Save stores a
     * value or after the reset button is pressed, not on Cancel.
     */
    static void edit(Activity activity, String packageName, String title, Runnable changed) {
        String[] current = get(packageName);
        float scale = TvUi.k(activity);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(24 * scale);
        panel.setPadding(padding, padding, padding, 0);
        EditText logoUrl = new EditText(activity);
        logoUrl.setSingleLine(true);
        logoUrl.setHint(Ui.tr("URL de um PNG (vazio: ícone do app)",
                "A PNG's URL (empty: the app's icon)"));
        logoUrl.setText(current == null ? "" : current[0]);
        EditText colorInput = new EditText(activity);
        colorInput.setSingleLine(true);
        colorInput.setHint(Ui.tr("Cor de fundo, ex.: #E53935",
                "Background color, e.g. #E53935"));
        colorInput.setText(current == null ? "" : current[1]);
        panel.addView(logoUrl);
        panel.addView(colorInput);
        new AlertDialog.Builder(activity, R.style.Selnofen_MenuDialog)
                .setTitle(Ui.tr("Logo e cor: ", "Logo and color: ") + title)
                .setView(panel)
                .setPositiveButton(Ui.tr("Salvar", "Save"), (dialog, which) -> {
                    String color = colorInput.getText().toString().trim();
                    // A color typed without '#' gets one, so "E53935" is stored as "#E53935".
                    if (!color.isEmpty() && !color.startsWith("#")) {
                        color = "#" + color;
                    }
                    try {
                        if (!color.isEmpty()) {
                            Color.parseColor(color);
                        }
                    } catch (IllegalArgumentException error) {
                        Toast.makeText(activity,
                                Ui.tr("Cor inválida: use #RRGGBB.", "Invalid color: use #RRGGBB."),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The logo text is stored untrimmed; logo() trims it when reading.
                    Prefs.setTile(packageName, logoUrl.getText().toString(),
                            color.isEmpty() ? "#1C1C1E" : color);
                    if (changed != null) {
                        changed.run();
                    }
                })
                .setNeutralButton(Ui.tr("Original", "Original"), (dialog, which) -> {
                    // The reset button passes nulls to Prefs.setTile in place of a logo and color.
                    Prefs.setTile(packageName, null, null);
                    if (changed != null) {
                        changed.run();
                    }
                })
                .setNegativeButton(Ui.tr("Cancelar", "Cancel"), null)
                .show();
    }
}
