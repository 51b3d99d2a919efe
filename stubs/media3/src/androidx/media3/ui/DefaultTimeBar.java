// Stand-in for media3's DefaultTimeBar: keeps the times and scrubs by its key increment on D-pad keys; draws the
// track, the buffered part and the played part with the scrubber, in media3's default colours (the app sets none).
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultTimeBar extends View implements TimeBar {
    /** Scrubbing by keys stops this long after the last key. */
    private static final long STOP_SCRUBBING_MS = 1000;
    private static final int UNPLAYED_COLOR = 0x33FFFFFF;
    private static final int BUFFERED_COLOR = 0xCCFFFFFF;
    private static final int PLAYED_COLOR = 0xFFFFFFFF;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<OnScrubListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable stopScrubbing = () -> stopScrubbing(false);
    private long duration;
    private long position;
    private long bufferedPosition;
    private long keyTimeIncrement;
    private boolean scrubbing;
    private long scrubPosition;

    public DefaultTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }

    public void setKeyTimeIncrement(long time) {
        keyTimeIncrement = time;
    }

    @Override public void addListener(OnScrubListener listener) { listeners.add(listener); }

    @Override public void setDuration(long value) { duration = value; invalidate(); }

    @Override public void setPosition(long value) { position = value; invalidate(); }

    @Override public void setBufferedPosition(long value) { bufferedPosition = value; invalidate(); }

    /**
     * A 4 dp bar across the middle, inset by half the 16 dp scrubber that scrubbing shows (12 dp
     * otherwise), in the played colour; while scrubbing the played part ends at the scrub position.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float start = getPaddingLeft() + 8 * density;
        float end = getWidth() - getPaddingRight() - 8 * density;
        float centre = getHeight() / 2f;
        float top = centre - 2 * density;
        float bottom = centre + 2 * density;
        paint.setColor(UNPLAYED_COLOR);
        canvas.drawRect(start, top, end, bottom, paint);
        if (duration <= 0) return;
        paint.setColor(BUFFERED_COLOR);
        canvas.drawRect(start, top, at(bufferedPosition, start, end), bottom, paint);
        float played = at(scrubbing ? scrubPosition : position, start, end);
        paint.setColor(PLAYED_COLOR);
        canvas.drawRect(start, top, played, bottom, paint);
        canvas.drawCircle(played, centre, (scrubbing ? 8 : 6) * density, paint);
    }

    private float at(long time, float start, float end) {
        return start + (end - start) * Math.max(0, Math.min(time, duration)) / duration;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean left = keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
        if ((left || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && duration > 0) {
            // Without a set increment a key moves a twentieth of the duration.
            long step = keyTimeIncrement > 0 ? keyTimeIncrement : duration / 20;
            if (!scrubbing) {
                scrubbing = true;
                scrubPosition = position;
                for (OnScrubListener listener : listeners) listener.onScrubStart(this, scrubPosition);
            }
            scrubPosition = Math.max(0, Math.min(duration, scrubPosition + (left ? -step : step)));
            invalidate();
            for (OnScrubListener listener : listeners) listener.onScrubMove(this, scrubPosition);
            removeCallbacks(stopScrubbing);
            postDelayed(stopScrubbing, STOP_SCRUBBING_MS);
            return true;
        }
        if (scrubbing && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
            stopScrubbing(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void stopScrubbing(boolean canceled) {
        removeCallbacks(stopScrubbing);
        if (!scrubbing) return;
        scrubbing = false;
        position = scrubPosition;
        invalidate();
        for (OnScrubListener listener : listeners) listener.onScrubStop(this, scrubPosition, canceled);
    }
}
