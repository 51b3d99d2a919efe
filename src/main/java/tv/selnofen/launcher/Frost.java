/*
 * Renders an animated backdrop into a small 48x27 bitmap and returns it as a clamped shader, with
 * linear filtering where the platform supports it. render samples color at each pixel centre and
 * moves the pattern by time times strength. The pixel buffer and bitmap are reused on every call,
 * so each returned shader wraps the same bitmap and one instance should render from one thread at
 * a time.
 */
package tv.selnofen.launcher;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.os.Build;

final class Frost {
    static final int W = 48;
    static final int H = 27;

    private final int[] pixels = new int[W * H];
    private final Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);

    /**
     * colors needs at least nine floats (three RGB stops). floor darkens everything uniformly,
     * with 1 giving black, and scale stretches the pattern horizontally only.
     */
    BitmapShader render(float time, float strength, float floor, float[] colors, float scale) {
        float travel = 0.035f * time * strength;
        for (int y = 0; y < H; y++) {
            float v = (y + 0.5f) / H;
            for (int x = 0; x < W; x++) pixels[y * W + x] =
                    color((x + 0.5f) / W, v, travel, floor, colors, scale);
        }
        bitmap.setPixels(pixels, 0, W, 0, 0, W, H);
        return filter(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP),
                BitmapShader.FILTER_MODE_LINEAR);
    }

    static BitmapShader filter(BitmapShader shader, int mode) {
        // setFilterMode exists only from API 33; older releases keep the shader's default
        // filtering.
        if (Build.VERSION.SDK_INT >= 33) shader.setFilterMode(mode);
        return shader;
    }

    // Domain-warped noise mixed across three RGB stops (colors[0..2], colors[3..5], colors[6..8]), then darkened.
    private static int color(float u, float v, float travel, float floor, float[] colors, float scale) {
        float x = scale * u * 1.7f, y = v * 1.7f, wx = x + fbm2(x, y + travel) * 2f + 1.7f + travel;
        float wy = y + 9.2f + 2f * fbm2(5.2f + x - travel, 1.3f + y - travel);
        float field = low(wx, wy);
        // band is 1 for rows with v from 0.38 to 0.5 and fades to 0 at the top and bottom edges,
        // so glow is strongest in the middle rows.
        float band = smoothstep(0.02f, 0.38f, v) * (1f - smoothstep(0.5f, 0.92f, v));
        float glow = smoothstep(0.35f, 0.85f, field) * (0.35f + 0.65f * band);
        float edge = smoothstep(0.15f, 0.85f, field), shade = glow * 0.85f;
        // Darkens toward the bottom and the sides; at v=1 and u=0.5 the factor is 1-0.38=0.62.
        float vignette = 1f - 0.38f * smoothstep(0.35f, 1f, v)
                - 0.2f * smoothstep(0.45f, 0.95f, Math.abs(u - 0.5f) * 1.6f);
        // horizon dims the top rows, by up to 22% at v=0.
        float horizon = 1f - 0.22f * (1f - smoothstep(0f, 0.42f, v));
        vignette *= horizon * (1f - floor);
        int out = 0xff000000;
        for (int i = 0; i < 3; i++) {
            // edge blends stop 0 toward stop 1, then shade blends that result toward stop 2.
            float base = colors[i], middle = base + (colors[i + 3] - base) * edge;
            middle += (colors[i + 6] - middle) * shade;
            int channel = Math.round(Math.max(0f, Math.min(1f, middle * vignette)) * 255f);
            // i=0 lands in red (shift 16), 1 in green and 2 in blue, with alpha fixed opaque.
            out |= channel << (16 - i * 8);
        }
        return out;
    }

    private static float fract(float v) { return v - (float) Math.floor(v); }

    // Pseudo-random value in [0, 1) for a lattice point.
    private static float hash(float x, float y) {
        float px = fract(x * 123.34f), py = fract(y * 456.21f), d = px * (px + 45.32f) + py * (py + 45.32f);
        px += d; py += d;
        return fract(px * py);
    }

    // Smoothly interpolated value noise.
    private static float noise(float x, float y) {
        float cx = (float) Math.floor(x), cy = (float) Math.floor(y);
        // ux and uy use the cubic fade 3t²-2t³, so the bilinear blend has zero slope at cell
        // edges.
        float fx = x - cx, fy = y - cy, ux = fx * fx * (3f - 2f * fx), uy = fy * fy * (3f - 2f * fy);
        float a = hash(cx, cy), b = hash(cx + 1f, cy), c = hash(cx, cy + 1f), d = hash(cx + 1f, cy + 1f);
        return a + (b - a) * ux + (c - a) * uy + (a - b - c + d) * ux * uy;
    }

    private static float fbm2(float x, float y) { return 0.6f * noise(x, y) + 0.3f * noise(x * 2.03f + 17f, y * 2.03f + 17f); }
    private static float low(float x, float y) { return 0.09375f + 0.5f * noise(x, y) + 0.25f * noise(x * 2.03f + 17f, y * 2.03f + 17f); }
    private static float smoothstep(float a, float b, float x) {
        // Clamped Hermite step from 0 at a to 1 at b; a and b must differ.
        float t = Math.max(0f, Math.min(1f, (x - a) / (b - a)));
        return t * t * (3f - 2f * t);
    }
}
