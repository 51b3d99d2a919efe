/*
 * Loads rating-site logo bitmaps from the app's assets once and draws them at a requested height
 * in a score strip. order ranks the sources, and supports accepts only the ranked ones. image
 * picks the bitmap for a rating and switches tomatoes and popcorn to a second logo for low scores.
 * Callers lay out with width and then paint with draw, and both use the same bitmap lookup.
 */
package tv.selnofen.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Known site logos drawn in the score strip. Unknown sources have no logo. */
final class RatingMarks {
    /**
     * Keyed by asset base name; a name whose file fails to open or decode is simply absent from
     * the map.
     */
    private final Map<String, Bitmap> images = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();

    RatingMarks(Context context) {
        for (final String name : new String[]{"imdb", "letterboxd", "rtfresh", "rtrotten",
                "popcorn", "popcorn_spilt", "metacritic", "tmdb", "trakt"}) {
            try (InputStream in = context.getAssets().open("ratings/" + name + ".png")) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) images.put(name, bitmap);
            } catch (Exception ignored) {
                // Missing artwork keeps its reserved gap but draws no placeholder.
            }
        }
    }

    /**
     * Sort rank in the strip: tomatoes first, popcorn second, then metacritic and onward; 99 marks
     * an unknown source.
     */
    static int order(String source) {
        switch (source) {
            case "tomatoes": return 0;
            case "metacritic": return 2;
            case "imdb": return 3;
            case "tmdb": return 4;
            case "letterboxd": return 5;
            case "trakt": return 6;
            case "popcorn": return 1;
            default: return 99;
        }
    }

    static boolean supports(String source) {
        return order(source) < 99;
    }

    private Bitmap image(MediaRating rating) {
        String key = rating.source;
        // Scores below 60 use the rotten or spilt art, e.g. value 59 gives rtrotten and 60 gives
        // rtfresh.
        if ("tomatoes".equals(key)) key = rating.value < 60 ? "rtrotten" : "rtfresh";
        else if ("popcorn".equals(key)) key = rating.value < 60 ? "popcorn_spilt" : "popcorn";
        return images.get(key);
    }

    float width(MediaRating rating, float height) {
        final Bitmap bitmap = image(rating);
        // A source with no logo reserves a square as wide as the height.
        if (bitmap == null) return height;
        // Keeps the bitmap's aspect ratio: a 200x100 logo at height 24 is 48 wide.
        return height * bitmap.getWidth() / bitmap.getHeight();
    }

    void draw(Canvas canvas, MediaRating rating, float x, float y, float height) {
        final Bitmap bitmap = image(rating);
        if (bitmap == null) return;
        rect.set(x, y, x + width(rating, height), y + height);
        canvas.drawBitmap(bitmap, null, rect, paint);
    }
}
