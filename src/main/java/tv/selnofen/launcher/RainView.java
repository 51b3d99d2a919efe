package tv.selnofen.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Choreographer;
import android.view.View;

import java.util.Random;

/**
 * A slow, subtle Matrix-style backdrop.
 *
 * It keeps an off-screen ARGB bitmap: each frame a translucent black
 * overlay is painted over the whole bitmap (the classic fading-trail effect),
 * then a handful of katakana glyphs are drawn with a brighter "head" glyph.
 * Frame pacing goes through Choreographer.
 */
public final class RainView extends View implements Choreographer.FrameCallback {

    /** Drops sharing each column. */
    private static final int DROPS_PER_COLUMN = 2;
    /** ~20 fps cap - slow and cheap. */
    private static final long FRAME_NS = 1_000_000_000L / 20;

    private static final int TRAIL = 0xFF00FF41;   // green trail
    private static final int HEAD = 0xFFD8FFD8;    // near-white green leading glyph
    private static final String GLYPHS;

    static {
        final StringBuilder glyphs = new StringBuilder();
        for (char ch = 0xFF66; ch <= 0xFF9D; ch++) glyphs.append(ch);
        glyphs.append("0123456789Z:.=*+-<>\u00a6");
        GLYPHS = glyphs.toString();
    }

    private final Random random = new Random();
    private final Paint glyph = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fade = new Paint();
    private final Paint clear = new Paint();

    private Bitmap frame;
    private Canvas canvas;
    private float[] row;      // fractional row of each drop's head
    private float[] speed;    // rows per frame
    private int[] lastRow;    // last integer row drawn per drop (-1 = none)
    private char[] lastGlyph; // glyph drawn at lastRow, repainted as trail next pass
    private float cell;       // px per cell
    private int columns;
    private long lastFrame;
    private boolean running;

    public RainView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        glyph.setTypeface(Typeface.MONOSPACE);
        glyph.setTextAlign(Paint.Align.CENTER);
        // ~9% black over the whole cell area each frame => motion trail.
        fade.setColor(0x16000000);
        clear.setColor(Color.BLACK);
    }

    public void start() {
        if (running) return;
        running = true;
        lastFrame = 0L;
        Choreographer.getInstance().postFrameCallback(this);
    }

    public void stop() {
        running = false;
        Choreographer.getInstance().removeFrameCallback(this);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldW, int oldH) {
        if (width == 0 || height == 0) return;
        cell = 14f * getResources().getDisplayMetrics().density;
        glyph.setTextSize(cell * 0.92f);
        if (frame != null && !frame.isRecycled()) frame.recycle();
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(frame);
        canvas.drawColor(Color.BLACK);

        // Rounded up so a partial last column still gets drops; e.g. 1920 px at 28 px cells gives
        // 69 columns.
        columns = (int) Math.ceil(width / cell);
        // Drop i and drop i + columns share column i % columns.
        final int count = columns * DROPS_PER_COLUMN;
        row = new float[count];
        speed = new float[count];
        lastRow = new int[count];
        lastGlyph = new char[count];
        final int rows = (int) (height / cell);
        for (int i = 0; i < count; i++) {
            // Spreads first entries over up to two screen heights above the top.
            row[i] = -random.nextInt(Math.max(1, rows * 2)); // stagger entry off-screen
            speed[i] = newSpeed();
            lastRow[i] = -1;
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (!running) return;
        // Callbacks fire every vsync but only step once 20 fps worth of time has passed; resetting
        // lastFrame to 0 in start() makes the first frame draw at once.
        if (canvas != null && frameTimeNanos - lastFrame >= FRAME_NS) {
            lastFrame = frameTimeNanos;
            step();
            invalidate();
        }
        // Choreographer callbacks are one-shot, so it re-posts even on skipped frames to keep the
        // loop alive until stop().
        Choreographer.getInstance().postFrameCallback(this);
    }

    private float newSpeed() {
        // Slow, lazy fall: 0.35 - 1.0 rows per frame at 20 fps.
        return 0.35f + random.nextFloat() * 0.65f;
    }

    private void step() {
        if (canvas == null || frame == null) return;
        canvas.drawRect(0, 0, frame.getWidth(), frame.getHeight(), fade);
        // The +1 includes a partially visible bottom row.
        final int visibleRows = (int) (frame.getHeight() / cell) + 1;
        for (int i = 0; i < row.length; i++) {
            row[i] += speed[i];
            // floor rather than an int cast, so a head at -0.5 counts as row -1 and stays hidden
            // instead of drawing in row 0.
            final int current = (int) Math.floor(row[i]);
            // With speeds below 1 row per frame, a head often stays in its row for several frames;
            // those frames draw nothing new.
            if (current == lastRow[i]) continue;

            // A new row: repaint the old head as trail, draw a fresh head.
            if (lastRow[i] >= 0) draw(i % columns, lastRow[i], lastGlyph[i], TRAIL);
            if (current >= visibleRows) {
                // Off the bottom: park it above so it waits before reappearing.
                row[i] = -random.nextInt(Math.max(1, visibleRows / 3 + 1));
                speed[i] = newSpeed();
                lastRow[i] = -1;
                continue;
            }
            if (current < 0) {
                continue;
            }
            final char ch = GLYPHS.charAt(random.nextInt(GLYPHS.length()));
            draw(i % columns, current, ch, HEAD);
            lastRow[i] = current;
            lastGlyph[i] = ch;
        }
        // Occasionally re-roll a glyph mid-trail so the stream flickers.
        for (int i = 0; i < row.length / 6; i++) {
            final int d = random.nextInt(row.length);
            final int above = lastRow[d] - 1 - random.nextInt(12);
            // Drops with no head yet have lastRow -1, so this always skips them.
            if (above < 0) continue;
            draw(d % columns, above, GLYPHS.charAt(random.nextInt(GLYPHS.length())), 0x9900FF41);
        }
    }

    private void draw(int column, int rowIndex, char ch, int color) {
        final float x = column * cell;
        final float y = rowIndex * cell;
        // Blanks the cell first so the new glyph doesn't overlap the faded one.
        canvas.drawRect(x, y, x + cell, y + cell, clear);
        glyph.setColor(color);
        // Mirror the glyph horizontally about the cell centre.
        final float cx = x + cell / 2f;
        canvas.save();
        canvas.scale(-1f, 1f, cx, 0f);
        canvas.drawText(String.valueOf(ch), cx, y + cell * 0.85f, glyph);
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (frame != null) canvas.drawBitmap(frame, 0, 0, null);
    }
}
