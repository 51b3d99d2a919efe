package tv.selnofen.launcher;

import android.accessibilityservice.AccessibilityService;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

/** Remote keys filtered through the accessibility service are handled here. */
public class RemoteKeyService extends AccessibilityService {
    /**
     * Returning true consumes the key, so the foreground app never receives it.
     */
    @Override protected boolean onKeyEvent(KeyEvent event) {
        return RemoteKeys.onKey(this, event);
    }
    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}
    @Override public void onInterrupt() {}
}
