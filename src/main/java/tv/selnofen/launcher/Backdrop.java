/*
 * Turns one wallpaper into the layers the launcher draws. make paints the source cover-fitted onto
 * a 16:9 canvas that is 1920 or 3840 wide. With tiles, it then cuts wide and tall card bitmaps
 * plus light and night variants of the frost and glass pixels; otherwise it darkens the canvas
 * with gradient scrims and takes frost and glass from the shaded result. photo treats an image
 * file separately and returns it with its own frost. All blurred arrays come from reduce, and
 * pixels are always read before gpu moves a bitmap to hardware memory.
 */
package tv.selnofen.launcher;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.File;
import java.io.IOException;

/** Renders a wallpaper into the launcher's backdrop bitmaps and blurred frost pixels. */
final class Backdrop {
  /**
   * W and H are the coordinate space for all drawing in make; the canvas is scaled so they map
   * onto the real render size.
   */
  static final int W = 1920;
  static final int H = 1080;
  /**
   * Frost is one tenth of the reference size; glass is 2.5 times frost, 480 by 270.
   */
  static final int FW = 192;
  static final int FH = 108;
  static final int GW = FW * 2 + FW / 2;
  static final int GH = FH * 2 + FH / 2;
  /**
   * Card sizes in reference pixels; make multiplies them by BackdropQualityPolicy.scale, so at
   * 3840 render width the wide card is 2184 by 928.
   */
  static final int WIDE_W = 1092;
  static final int WIDE_H = 464;
  static final int TALL_W = 336;
  static final int TALL_H = WIDE_H;

  /**
   * image and glass are set only by the shaded path of make; wide, tall, light, lightGlass,
   * nightFrost and nightGlass only by the tiles path; frost by both.
   */
  final Bitmap image;
  final int[] frost;
  final int[] glass;
  final Bitmap wide;
  final Bitmap tall;
  final int[] light;
  final int[] lightGlass;
  final int[] nightFrost;
  final int[] nightGlass;
  final Bitmap lightImage;
  final Bitmap nightImage;

  private Backdrop(Bitmap image, int[] frost, int[] glass,
      Bitmap wide, Bitmap tall,
      int[] light, int[] lightGlass, int[] nightFrost, int[] nightGlass) {
    this.image = image;
    this.frost = frost;
    this.glass = glass;
    this.wide = wide;
    this.tall = tall;
    this.light = light;
    this.lightGlass = lightGlass;
    this.nightFrost = nightFrost;
    this.nightGlass = nightGlass;
    // light and nightFrost hold FW by FH pixels, so they are wrapped as bitmaps of that size; the
    // glass variants stay arrays.
    lightImage = light == null ? null
        : Bitmap.createBitmap(light, FW, FH, Bitmap.Config.ARGB_8888);
    nightImage = nightFrost == null ? null
        : Bitmap.createBitmap(nightFrost, FW, FH, Bitmap.Config.ARGB_8888);
  }

  static final int PHOTO_FROST = 6;

  static Backdrop make(Bitmap whole, boolean tiles) {
    return make(whole, tiles, W);
  }

  /**
   * One pass: the source is drawn once at render size and every layer derives from those pixels.
   */
  static Backdrop make(Bitmap whole, boolean tiles, int width) {
    int renderWidth = BackdropQualityPolicy.renderWidth(width, Runtime.getRuntime().maxMemory());
    // Keeps 16:9: 1920 gives 1080 and 3840 gives 2160.
    int renderHeight = renderWidth * 9 / 16;
    Bitmap full = Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(full);
    canvas.scale(renderWidth / (float) W, renderHeight / (float) H);
    Paint scaled = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
    // The larger ratio fills both sides: a 1000 by 1000 source gets 1.92, becomes 1920 by 1920 and
    // overhangs 420 above and below, cropped equally.
    float cover = Math.max(W / (float) whole.getWidth(), H / (float) whole.getHeight());
    float scaledWidth = whole.getWidth() * cover;
    float scaledHeight = whole.getHeight() * cover;
    canvas.drawBitmap(whole, null,
      new RectF((W - scaledWidth) / 2, (H - scaledHeight) / 2, (W + scaledWidth) / 2,
        (H + scaledHeight) / 2), scaled);
    // The caller's bitmap is recycled here and must not be used after make.
    whole.recycle();
    if (tiles) {
      int multiplier = BackdropQualityPolicy.scale(renderWidth);
      Bitmap wide = card(full, WIDE_W * multiplier, WIDE_H * multiplier);
      Bitmap tall = card(full, TALL_W * multiplier, TALL_H * multiplier);
      int[] frost = reduce(full, FW, FH, 3, 3);
      // whiten and darken rewrite their array in place, hence the clones; the last call may darken
      // glass itself because this path passes null for glass.
      int[] lightFrost = whiten(frost.clone(), 0.82f);
      int[] glass = reduce(full, GW, GH, 2, 2);
      int[] lightGlass = whiten(glass.clone(), 0.74f);
      int[] nightFrost = darken(frost.clone(), 0.76f);
      int[] nightGlass = darken(glass, 0.56f);
      full.recycle();
      return new Backdrop(null, frost, null, wide, tall, lightFrost, lightGlass,
          nightFrost, nightGlass);
    }
    // Mean luma of the left half between 22% and 62% of the height, from 0 to 1.
    float brightness = luminance(full, 0, 0.22f, 0.5f, 0.62f);
    // Extra left-scrim opacity for bright images: brightness 0.30 gives about 0.088, anything from
    // about 0.49 caps at 0.30, and 0.22 or less adds none.
    float panel = Math.max(0f, Math.min(0.30f, (brightness - 0.22f) * 1.1f));
    Paint shade = new Paint(Paint.DITHER_FLAG);
    // Left-to-right scrim over 68% of the width; with panel at 0.30 its edge reaches black(0.96),
    // alpha 245.
    shade.setShader(new LinearGradient(0, 0, W * 0.68f, 0,
      new int[] { black(0.66f + panel), black(0.52f + panel * 0.8f), black(0.26f + panel * 0.4f),
        black(0.07f), 0x00000000 },
      new float[] { 0f, 0.25f, 0.55f, 0.80f, 1f }, Shader.TileMode.CLAMP));
    canvas.drawRect(0, 0, W, H, shade);
    shade.setShader(new LinearGradient(0, H, 0, H * 0.40f,
      new int[] { black(0.38f), black(0.30f), black(0.18f), black(0.05f), 0x00000000 },
      new float[] { 0f, 0.25f, 0.55f, 0.80f, 1f }, Shader.TileMode.CLAMP));
    canvas.drawRect(0, H * 0.40f, W, H, shade);
    shade.setShader(new RadialGradient(W * 0.80f, H * 0.65f, W * 0.24f,
      new int[] { black(0.42f), black(0.18f), 0x00000000 }, new float[] { 0f, 0.55f, 1f },
      Shader.TileMode.CLAMP));
    canvas.save();
    // Scaling y by 0.32 about the centre squashes the circle and its radial fade into a flat
    // ellipse at the lower right.
    canvas.scale(1f, 0.32f, W * 0.80f, H * 0.65f);
    canvas.drawCircle(W * 0.80f, H * 0.65f, W * 0.24f, shade);
    canvas.restore();
    shade.setShader(new LinearGradient(0, 0, 0, H * 0.24f,
      new int[] { black(0.34f), black(0.10f), 0x00000000 }, new float[] { 0f, 0.5f, 1f },
      Shader.TileMode.CLAMP));
    canvas.drawRect(0, 0, W, H * 0.24f, shade);
    // Frost and glass are taken after the scrims so they carry the shading, and before gpu,
    // because hardware bitmaps can't be read.
    int[] homeFrost = reduce(full, FW, FH, 3, 3);
    int[] coverGlass = reduce(full, GW, GH, 2, 2);
    return new Backdrop(gpu(full), homeFrost, coverGlass, null, null, null, null, null, null);
  }

  /** Decodes a photo cover-cropped to the given size; returns the photo plus its frost. */
  static Bitmap[] photo(File file, int width, int height, float[] brightness) throws IOException {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getPath(), bounds);
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("unreadable image");
    BitmapFactory.Options sample = new BitmapFactory.Options();
    sample.inSampleSize = 1;
    // Doubles the subsample while the next halving still covers both sizes: 4000 by 3000 for 1920
    // by 1080 stops at 2, decoding 2000 by 1500.
    while (bounds.outWidth / (sample.inSampleSize * 2) >= width
      && bounds.outHeight / (sample.inSampleSize * 2) >= height) {
      sample.inSampleSize *= 2;
    }
    Bitmap decoded = BitmapFactory.decodeFile(file.getPath(), sample);
    if (decoded == null) throw new IOException("unreadable image");
    // Cover-crop first: after the halving below, the pixel budget follows the surface.
    float target = width / (float) height;
    // Centred crop to the target aspect: 2000 by 1500 at 16:9 keeps 2000 by 1125.
    int cropWidth = Math.min(decoded.getWidth(), Math.round(decoded.getHeight() * target));
    int cropHeight = Math.min(decoded.getHeight(), Math.round(cropWidth / target));
    Bitmap source = Bitmap.createBitmap(decoded, (decoded.getWidth() - cropWidth) / 2,
      (decoded.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
    // createBitmap may return the same bitmap when the crop is the whole image, so only a new one
    // leads to recycling.
    if (source != decoded) decoded.recycle();
    // Step down halving by halving before the final scale.
    while (source.getWidth() / 2 >= width) {
      Bitmap half = Bitmap.createScaledBitmap(source,
        source.getWidth() / 2, source.getHeight() / 2, true);
      source.recycle();
      source = half;
    }
    Bitmap scaled = source.getWidth() == width && source.getHeight() == height ? source
      : Bitmap.createScaledBitmap(source, width, height, true);
    if (scaled != source) source.recycle();
    // brightness is an optional output; with fewer than two slots it is left untouched.
    if (brightness != null && brightness.length >= 2) {
      // Brightness of the lower-left and the upper-right areas.
      brightness[0] = luminance(scaled, 0f, 0.60f, 0.50f, 0.95f);
      brightness[1] = luminance(scaled, 0.62f, 0.04f, 0.96f, 0.36f);
    }
    // Frost at 1/PHOTO_FROST of the photo's size.
    int frostWidth = width / PHOTO_FROST;
    int frostHeight = height / PHOTO_FROST;
    int[] reduced = reduce(scaled, frostWidth, frostHeight, 3, 2);
    Bitmap frost = Bitmap.createBitmap(reduced, frostWidth, frostHeight, Bitmap.Config.ARGB_8888);
    // The returned photo is always mutable.
    if (!scaled.isMutable()) {
      Bitmap mutable = scaled.copy(Bitmap.Config.ARGB_8888, true);
      scaled.recycle();
      scaled = mutable;
    }
    return new Bitmap[] { scaled, frost };
  }

  /**
   * Centre-crops to the target aspect, halves while the half still covers the target width, then
   * scales once; full stays alive because the caller still reads it. The tall card from 1920 by
   * 1080 crops 782 by 1080, then scales to 336 by 464.
   */
  private static Bitmap card(Bitmap full, int targetWidth, int targetHeight) {
    float target = targetWidth / (float) targetHeight;
    int width = Math.min(full.getWidth(), Math.round(full.getHeight() * target));
    int height = Math.min(full.getHeight(), Math.round(width / target));
    Bitmap source = Bitmap.createBitmap(full, (full.getWidth() - width) / 2,
      (full.getHeight() - height) / 2, width, height);
    while (source.getWidth() / 2 >= targetWidth) {
      Bitmap half = Bitmap.createScaledBitmap(source,
        source.getWidth() / 2, source.getHeight() / 2, true);
      if (source != full) source.recycle();
      source = half;
    }
    Bitmap scaled = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
    // createScaledBitmap can return its input when sizes already match, hence the second check.
    if (source != full && source != scaled) source.recycle();
    return gpu(scaled);
  }

  /**
   * If the hardware copy fails the software bitmap is returned instead, so the caller gets exactly
   * one live bitmap either way.
   */
  static Bitmap gpu(Bitmap full) {
    Bitmap hardware = full.copy(Bitmap.Config.HARDWARE, false);
    if (hardware == null) return full;
    full.recycle();
    return hardware;
  }

  /**
   * Each channel becomes c times (1 - a) plus 11a, with 2a more on blue, and alpha opaque; at 0.76
   * black turns (8, 8, 10) and white about (70, 70, 71).
   */
  private static int[] darken(int[] source, float amount) {
    float multiplier = 1 - amount;
    float offset = 11 * amount;
    for (int i = 0; i < source.length; i++) {
      int color = source[i];
      int red = Math.round(((color >> 16) & 0xff) * multiplier + offset);
      int green = Math.round(((color >> 8) & 0xff) * multiplier + offset);
      int blue = Math.round((color & 0xff) * multiplier + offset + 2 * amount);
      source[i] = 0xff000000 | (red << 16) | (green << 8) | blue;
    }
    return source;
  }

  /**
   * Mixes each channel toward 255 by amount with opaque alpha; at 0.82 black becomes 209 and grey
   * 128 about 232.
   */
  private static int[] whiten(int[] source, float amount) {
    for (int i = 0; i < source.length; i++) {
      int color = source[i];
      int red = Math.round(((color >> 16) & 0xff) * (1 - amount) + 255 * amount);
      int green = Math.round(((color >> 8) & 0xff) * (1 - amount) + 255 * amount);
      int blue = Math.round((color & 0xff) * (1 - amount) + 255 * amount);
      source[i] = 0xff000000 | (red << 16) | (green << 8) | blue;
    }
    return source;
  }

  /**
   * Halves while the half still exceeds 1.5 times the target width, then scales once: 1920 goes
   * 960, 480, then 192 for frost, or 960 then 480 for glass. Each pass blurs rows into temp and
   * columns back, so the result ends in src.
   */
  private static int[] reduce(Bitmap full, int width, int height, int radius, int passes) {
    Bitmap source = full;
    while (source.getWidth() / 2 >= width * 1.5f) {
      Bitmap half = Bitmap.createScaledBitmap(source,
        source.getWidth() / 2, source.getHeight() / 2, true);
      if (source != full) source.recycle();
      source = half;
    }
    Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);
    if (source != full) source.recycle();
    int[] src = new int[width * height];
    small.getPixels(src, 0, width, 0, 0, width, height);
    small.recycle();
    int[] temp = new int[src.length];
    for (int p = 0; p < passes; p++) {
      box(src, temp, width, height, radius, true);
      box(temp, src, width, height, radius, false);
    }
    return src;
  }

  /**
   * Sliding mean of 2 times radius plus 1 pixels along each row or column with edges clamped, so
   * pixel 0 counts radius plus 1 times in the first window. src and dst must differ.
   */
  private static void box(int[] src, int[] dst, int width, int height, int radius, boolean horizontal) {
    int length = horizontal ? width : height;
    int lines = horizontal ? height : width;
    // stride moves along a line and step between lines: 1 and width for rows, width and 1 for
    // columns.
    int stride = horizontal ? 1 : width;
    int step = horizontal ? width : 1;
    float scale = 1f / (radius * 2 + 1);
    for (int line = 0; line < lines; line++) {
      int offset = line * step;
      float r = 0;
      float g = 0;
      float b = 0;
      for (int x = -radius; x <= radius; x++) {
        int pixel = src[Math.max(0, Math.min(length - 1, x)) * stride + offset];
        r += (pixel >> 16) & 0xff;
        g += (pixel >> 8) & 0xff;
        b += pixel & 0xff;
      }
      for (int x = 0; x < length; x++) {
        dst[x * stride + offset] = 0xff000000 | (Math.round(r * scale) << 16)
          | (Math.round(g * scale) << 8) | Math.round(b * scale);
        // After writing x, pixel x plus radius plus 1 enters and x minus radius leaves, both
        // clamped, so each pixel costs one add and one subtract.
        int add = src[Math.min(length - 1, x + radius + 1) * stride + offset];
        int sub = src[Math.max(0, x - radius) * stride + offset];
        r += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
        g += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
        b += (add & 0xff) - (sub & 0xff);
      }
    }
  }

  /**
   * Averages a 32 by 24 grid of cell-centre samples inside the fractional rectangle with Rec. 709
   * luma weights, giving 0 to 1; getPixel needs a software bitmap.
   */
  private static float luminance(Bitmap bitmap, float left, float top, float right, float bottom) {
    float total = 0;
    int count = 0;
    for (int row = 0; row < 24; row++) {
      for (int column = 0; column < 32; column++) {
        int pixel = bitmap.getPixel(
          Math.round((left + (right - left) * (column + 0.5f) / 32) * (bitmap.getWidth() - 1)),
          Math.round((top + (bottom - top) * (row + 0.5f) / 24) * (bitmap.getHeight() - 1)));
        total += (((pixel >> 16) & 0xff) * 0.2126f + ((pixel >> 8) & 0xff) * 0.7152f
          + (pixel & 0xff) * 0.0722f) / 255f;
        count++;
      }
    }
    return total / count;
  }

  /**
   * Clamps alpha to 0 to 1 and places it in the top byte of black: 0.5 gives 128 shifted left 24.
   */
  private static int black(float alpha) {
    return Math.round(Math.max(0f, Math.min(1f, alpha)) * 255) << 24;
  }
}
