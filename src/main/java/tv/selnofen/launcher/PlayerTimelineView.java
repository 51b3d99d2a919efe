/*
 * Draws the player's seek bar on top of the media3 DefaultTimeBar, adding a styled progress fill,
 * coloured skip-segment bands, chapter ticks and markers for a segment being edited. setDuration
 * and setPosition keep local copies that the drawing code uses. decorate supplies the decorations
 * and the style index and requests a redraw. onDraw maps media times to pixels across the padded
 * width, and animated styles keep redrawing every 80 ms while the video is playing and the view is
 * shown.
 */
package tv.selnofen.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.media3.ui.DefaultTimeBar;

import java.util.Collections;
import java.util.List;

public final class PlayerTimelineView extends DefaultTimeBar {
    /**
     * These are display names by index. onDraw branches on the index number, so reordering the
     * array changes which drawing each name gets.
     */
    static final String[] STYLES = {"Classic", "Gradient Sweep", "Breathing Glow",
            "Wave", "Heartbeat", "Ripple", "Beads", "Equalizer", "Minimal",
            "Neon Comet", "Liquid", "Comet", "Runner", "Spectrum"};
    /**
     * One paint is reused for every element, so each drawing step sets the colour, style or shader
     * it relies on.
     */
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<PlayerSessionPolicy.Chapter> chapters = Collections.emptyList();
    private List<PlayerSessionPolicy.Segment> segments = Collections.emptyList();
    private PlayerSessionPolicy.Segment editing;
    /**
     * These mirror the values passed to the superclass, so onDraw can convert times to pixels.
     */
    private long duration;
    private long position;
    private int style;
    private boolean playing;

    public PlayerTimelineView(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    @Override
    public void setDuration(long value) {
        duration = value;
        super.setDuration(value);
    }

    @Override
    public void setPosition(long value) {
        position = value;
        super.setPosition(value);
    }

    void decorate(List<PlayerSessionPolicy.Chapter> newChapters,
                  List<PlayerSessionPolicy.Segment> newSegments,
                  PlayerSessionPolicy.Segment newEditing, int newStyle,
                  boolean newPlaying) {
        chapters = newChapters;
        segments = newSegments;
        editing = newEditing;
        // An out-of-range style falls back to 0, Classic, which draws no custom fill.
        style = newStyle < 0 || newStyle >= STYLES.length ? 0 : newStyle;
        playing = newPlaying;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // This check also guards the divisions by duration below and in at.
        if (duration <= 0) return;
        float density = getResources().getDisplayMetrics().density;
        // The track is inset 8 dp on each side: at density 2, width 500 and no padding, it runs
        // from 16 to 484.
        float start = getPaddingLeft() + 8 * density;
        float end = getWidth() - getPaddingRight() - 8 * density;
        float centre = getHeight() / 2f;
        float width = Math.max(0, end - start);
        // The position is clamped to 0..duration, so halfway through gives start + width/2.
        float progressEnd = start + Math.max(0,
                Math.min(position, duration)) * width / duration;
        ink.setShader(null);
        ink.setStyle(Paint.Style.FILL);
        ink.setStrokeWidth(2 * density);
        // A two-second animation cycle taken from the uptime clock, running from 0 to just below
        // 1.
        float phase = (SystemClock.elapsedRealtime() % 2_000) / 2_000f;
        if (style > 0) {
            ink.setColor(0xff8490ff);
            // Gradient Sweep, Neon Comet and Comet share a gradient over the filled part; the max
            // keeps the gradient at a non-zero length when progress is zero.
            if (style == 1 || style == 9 || style == 11) {
                ink.setShader(new LinearGradient(start, centre,
                        Math.max(start + 1, progressEnd), centre,
                        0xff665bff, 0xff70f1ff, Shader.TileMode.CLAMP));
            }
            // Breathing Glow pulses the alpha between 130 and 230 over each cycle.
            if (style == 2) ink.setAlpha((int) (130 + 100 *
                    Math.abs(Math.sin(phase * Math.PI))));
            if (style == 8) {
                canvas.drawRect(start, centre - density, progressEnd,
                        centre + density, ink);
            } else if (style == 3 || style == 4 || style == 10) {
                // Wave, Heartbeat and Liquid draw a sine path sampled every 2 dp with a 3 dp
                // amplitude. Heartbeat uses a shorter wavelength and flattens values under 2 dp to
                // zero, so only the peaks stand out.
                Path wave = new Path();
                wave.moveTo(start, centre);
                for (float x = start; x <= progressEnd; x += 2 * density) {
                    int wavelength = style == 4 ? 11 : 24;
                    float value = (float) Math.sin((x - start) / wavelength /
                            density + phase * 6.28) * 3 * density;
                    if (style == 4 && Math.abs(value) < 2 * density) value = 0;
                    wave.lineTo(x, centre + value);
                }
                ink.setStyle(Paint.Style.STROKE);
                canvas.drawPath(wave, ink);
                ink.setStyle(Paint.Style.FILL);
            } else if (style == 6 || style == 7 || style == 13) {
                // Beads, Equalizer and Spectrum place an element every 8 dp. Spectrum sets the hue
                // by position across the full width, and Equalizer animates the bar half-height
                // between 2 and 6 dp.
                for (float x = start; x < progressEnd; x += 8 * density) {
                    if (style == 13) ink.setColor(Color.HSVToColor(new float[]{
                            360f * (x - start) / Math.max(1, width), .65f, 1f}));
                    float height = style == 7
                            ? ((float) Math.abs(Math.sin((x - start) /
                            density + phase * 6.28)) * 4 + 2) * density : 2 * density;
                    if (style == 6) canvas.drawCircle(x, centre, 2 * density, ink);
                    else canvas.drawRect(x, centre - height,
                            Math.min(x + 5 * density, progressEnd),
                            centre + height, ink);
                }
            } else {
                // Gradient Sweep, Breathing Glow, Ripple, Neon Comet, Comet and Runner all use
                // this rounded bar.
                canvas.drawRoundRect(start, centre - 2 * density, progressEnd,
                        centre + 2 * density, 2 * density, 2 * density, ink);
            }
            // Ripple adds a ring at the head that grows from 3 to 9 dp each cycle.
            if (style == 5) {
                ink.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(progressEnd, centre, (3 + 6 * phase) * density, ink);
                ink.setStyle(Paint.Style.FILL);
            }
            // Neon Comet and Comet get a 3 dp head dot, and Runner a 4 dp one.
            if (style == 9 || style == 11 || style == 12) {
                canvas.drawCircle(progressEnd, centre,
                        (style == 12 ? 4 : 3) * density, ink);
            }
            // Reset so the gradient and glow alpha do not carry into the segment and chapter
            // drawing below.
            ink.setShader(null);
            ink.setAlpha(255);
        }
        // Segments are drawn for every style, Classic included, on top of the progress fill.
        for (PlayerSessionPolicy.Segment segment : segments) {
            ink.setColor(color(segment.kind));
            canvas.drawRect(at(segment.start, start, width), centre - 3 * density,
                    at(segment.end, start, width), centre + 3 * density, ink);
        }
        ink.setColor(0xffffffff);
        ink.setStrokeWidth(density);
        for (PlayerSessionPolicy.Chapter chapter : chapters) {
            // Ticks in the first second or the last five seconds are skipped.
            if (chapter.start <= 1_000 || chapter.start >= duration - 5_000) continue;
            float x = at(chapter.start, start, width);
            canvas.drawLine(x, centre - 5 * density, x, centre + 5 * density, ink);
        }
        if (editing != null) {
            ink.setColor(0xffffef87);
            ink.setStrokeWidth(2 * density);
            for (long value : new long[]{editing.start, editing.end}) {
                float x = at(value, start, width);
                canvas.drawLine(x, centre - 10 * density, x, centre + 10 * density, ink);
            }
        }
        // Only styles after Gradient Sweep keep redrawing. The loop stops once playback stops or
        // the view is hidden, until something invalidates the view again.
        if (style > 1 && playing && isShown()) postInvalidateDelayed(80);
    }

    private float at(long value, float start, float width) {
        // The value is clamped to 0..duration, so segments running past the end stop at the track
        // edge; onDraw calls this only after checking that duration is positive.
        return start + width * Math.max(0, Math.min(value, duration)) / duration;
    }

    private int color(String kind) {
        // Any kind other than intro, recap or credits, including preview, gets the last colour.
        return kind.equals("intro") ? 0xcc00d5ef : kind.equals("recap") ? 0xcce8d44a
                : kind.equals("credits") ? 0xccba77ff : 0xccff9f43;
    }
}
