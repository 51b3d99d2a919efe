// Stand-in for media3's DefaultTimeBar: keeps the times and scrubs by its key increment on D-pad keys; draws nothing.
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultTimeBar extends View implements TimeBar {
    /** Scrubbing by keys stops this long after the last key. */
    private static final long STOP_SCRUBBING_MS = 1000;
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

    @Override public void setDuration(long value) { duration = value; }

    @Override public void setPosition(long value) { position = value; }

    @Override public void setBufferedPosition(long value) { bufferedPosition = value; }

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
        for (OnScrubListener listener : listeners) listener.onScrubStop(this, scrubPosition, canceled);
    }
}
