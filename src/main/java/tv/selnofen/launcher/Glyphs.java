package tv.selnofen.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

/**
 * Coin icons drawn from bundled drawables, cached as alpha masks so they can
 * be tinted with any color at draw time.
 */
final class Glyphs {

    private Glyphs() {}

    /** Drawables in the order returned by {@link #slot(String)}. */
    private static final int[] IDS = {
            R.drawable.coin_btc, R.drawable.coin_eth,
            R.drawable.coin_sol, R.drawable.coin_usdt
    };

    private static final SparseArray<Bitmap> BITMAPS = new SparseArray<>();
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /** Draw one coin, centered, filled with the given color. */
    static void coin(Context context, Canvas canvas, String name, float cx, float cy, float sizePx, int color) {
        // The returned bitmap is side-trimmed, so centering uses its real width rather than the
        // frame. Rounding the position keeps the mask on whole pixels.
        Bitmap bitmap = bitmap(context, name, frame(sizePx));
        if (bitmap == null) return;
        // The cached bitmaps are alpha masks, and Android fills those with the paint color, which
        // is how one mask serves any tint.
        PAINT.setColor(color);
        canvas.drawBitmap(bitmap,
                Math.round(cx - bitmap.getWidth() / 2f),
                Math.round(cy - bitmap.getHeight() / 2f), PAINT);
    }

    /** Pixel width a coin of this size occupies. */
    static float width(Context context, String name, float sizePx) {
        Bitmap bitmap = bitmap(context, name, frame(sizePx));
        return bitmap == null ? 0f : bitmap.getWidth();
    }

    /** Side of the square the drawable is rendered into, at least 12 px. */
    private static int frame(float sizePx) {
        // Example: a size of 20 px gives a frame of 35; a size of 6 gives round(10.5) = 11, which
        // is raised to 12.
        return Math.max(12, Math.round(sizePx * 1.75f));
    }

    /** The coin's drawable rendered into a square of the given side, cached per coin and size. */
    private static Bitmap bitmap(Context context, String name, int frame) {
        int index = slot(name);
        // The frame fills the low 16 bits and the slot sits above them. Example: ETH in a 35 px
        // frame has key 65536 + 35 = 65571. A frame of 65536 or more would collide with another
        // coin's key.
        int key = (index << 16) | frame;
        synchronized (BITMAPS) {
            // indexOfKey also finds cached nulls, so a drawable that failed to load is not fetched
            // again. Entries are never evicted; there is one per coin and frame size.
            if (BITMAPS.indexOfKey(key) >= 0) return BITMAPS.get(key);
            Drawable drawable = context.getDrawable(IDS[index]);
            Bitmap bitmap = null;
            if (drawable != null) {
                Bitmap square = Bitmap.createBitmap(frame, frame, Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, frame, frame);
                drawable.draw(new Canvas(square));
                // Recolored at draw time, so only the silhouette is kept.
                bitmap = trimSides(square).extractAlpha();
            }
            BITMAPS.put(key, bitmap);
            return bitmap;
        }
    }

    /** Remove nearly transparent columns from the left and right edges. */
    private static Bitmap trimSides(Bitmap source) {
        int width = source.getWidth(), height = source.getHeight();
        int[] column = new int[height];
        int left = width, right = -1;
        for (int x = 0; x < width; x++) {
            source.getPixels(column, 0, 1, x, 0, 1, height);
            for (int y = 0; y < height; y++) {
                // Columns count as empty unless some pixel has alpha above 8 (out of 255), so
                // faint antialiasing fringes are trimmed too.
                if ((column[y] >>> 24) > 8) {
                    if (x < left) left = x;
                    right = x;
                    break;
                }
            }
        }
        // A fully transparent bitmap leaves right at -1, and it is returned uncut. Only the sides
        // are trimmed, so the height stays equal to the frame.
        if (right < left) return source;
        return Bitmap.createBitmap(source, left, 0, right - left + 1, height);
    }

    private static int slot(String name) {
        switch (name) {
            case "BTC": return 0;
            case "ETH": return 1;
            case "SOL": return 2;
            // Any unknown name, including an empty one, draws the last drawable in IDS.
            default: return 3;
        }
    }
}
