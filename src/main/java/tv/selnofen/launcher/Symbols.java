/*
 * Loads PNG assets from the symbols folder as alpha-only bitmaps and caches them by name. Callers
 * can measure them and draw them centered, scaled and tinted on a Canvas. The cache and the shared
 * drawing objects each have their own lock. weather maps a numeric condition code and a day flag
 * to a symbol name.
 */
package tv.selnofen.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

final class Symbols {
	private static final float PX_PER_POINT = 144f;
	private static final Map<String, Bitmap> CACHE = new HashMap<>();
	private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private static final RectF RECT = new RectF();

	private Symbols() {
	}

	static Bitmap get(Context context, String name) {
		synchronized (CACHE) {
			// containsKey also finds names cached as null, so a missing asset is not reopened.
			if (CACHE.containsKey(name)) {
				return CACHE.get(name);
			}
			Bitmap bitmap = null;
			try (InputStream stream = context.getAssets().open("symbols/" + name + ".png")) {
				bitmap = BitmapFactory.decodeStream(stream);
				if (bitmap != null) {
					// With only alpha kept, the Paint color tints the symbol when it is drawn.
					bitmap = bitmap.extractAlpha();
					bitmap.setHasMipMap(true);
				}
			} catch (IOException ignored) {
			}
			CACHE.put(name, bitmap);
			return bitmap;
		}
	}

	static float width(Context context, String name, float size) {
		Bitmap bitmap = get(context, name);
		// Each 144 bitmap pixels equal one size unit; for example, a 288-px-wide bitmap at size 20
		// is 40 wide.
		return bitmap == null ? 0 : size * bitmap.getWidth() / PX_PER_POINT;
	}

	static void draw(Context context, Canvas canvas, String name, float centerX, float centerY, float size, int color) {
		Bitmap bitmap = get(context, name);
		if (bitmap == null) {
			return;
		}
		// PAINT and RECT are shared statics, so concurrent draws must not change each other's
		// color or bounds.
		synchronized (PAINT) {
			drawLocked(canvas, bitmap, centerX, centerY, size, color);
		}
	}

	private static void drawLocked(Canvas canvas, Bitmap bitmap, float centerX, float centerY, float size, int color) {
		float width = size * bitmap.getWidth() / PX_PER_POINT;
		float height = size * bitmap.getHeight() / PX_PER_POINT;
		PAINT.setColor(color);
		RECT.set(centerX - width / 2, centerY - height / 2, centerX + width / 2, centerY + height / 2);
		canvas.drawBitmap(bitmap, null, RECT, PAINT);
	}

	/**
	 * Unmatched codes fall through to "rainy"; for example, 61 matches no branch and still returns
	 * "rainy".
	 */
	static String weather(int code, boolean day) {
		if (code <= 1) {
			return day ? "sunny" : "clear_night";
		}
		if (code == 2) {
			return day ? "partly_cloudy_day" : "partly_cloudy_night";
		}
		if (code == 3) {
			return "cloud";
		}
		if (code == 45 || code == 48) {
			return "foggy";
		}
		if (code >= 51 && code <= 57) {
			return "rainy";
		}
		if (code == 65 || code == 67 || code == 82) {
			return "rainy";
		}
		if ((code >= 71 && code <= 77) || code == 85 || code == 86) {
			return "snowflake";
		}
		if (code >= 95) {
			return "thunderstorm";
		}
		return "rainy";
	}
}
