/*
 * Exposes items that one host view draws itself to Android accessibility services as virtual
 * nodes, so a screen reader can read, focus and press them. The Source callback supplies item ids,
 * text, bounds and actions. This provider builds nodes from Source on request and turns
 * accessibility actions into Source calls. When the app reports a focus move through focusMoved,
 * it sends focus and content-change events. keyClick and the click action record timestamps, so
 * one press that arrives both as a remote key and as a screen-reader click within SAME_PRESS_MS
 * can be run once.
 */
package tv.selnofen.launcher;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class Spoken extends AccessibilityNodeProvider {
    /**
     * Window in milliseconds within which a key click and a screen-reader click count as the same
     * press. It is also the delay before the second content-change event in focusMoved.
     */
    private static final long SAME_PRESS_MS = 600;

    /**
     * Callbacks into the view that owns the items. The code here treats a negative focused()
     * result as no focused item, and uses View.NO_ID for the host itself. By default every item is
     * clickable and none is long-clickable.
     */
    interface Source {
        int focused();

        void focus(int id);

        void items(List<Integer> ids);

        String text(int id);

        boolean bounds(int id, Rect out);

        void click(int id);

        default boolean clickable(int id) {
            return true;
        }

        default boolean longClickable(int id) {
            return false;
        }

        default void longClick(int id) {
        }
    }

    private final View host;
    private final Source source;
    private final AccessibilityManager manager;
    /**
     * Scratch list, cleared and refilled from Source each time the root node is built.
     */
    private final List<Integer> ids = new ArrayList<>();
    /**
     * Scratch storage reused across node builds, so they are not allocated per call.
     */
    private final Rect bounds = new Rect();
    private final int[] onScreen = new int[2];
    /**
     * True only while follow() moves app focus. A focusMoved call that runs meanwhile then skips
     * the focus announcement, because the screen reader already put focus there.
     */
    private boolean following;
    /**
     * Uptime milliseconds of the last remote key click and of the last screen-reader click or long
     * click.
     */
    private long keyAt, talkBackAt;

    Spoken(View host, Source source) {
        this.host = host;
        this.source = source;
        manager = (AccessibilityManager) host.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    /**
     * Sends a content-change event now and again SAME_PRESS_MS later. Removing the pending
     * callback first means a burst of moves ends with a single delayed event. It then announces
     * the focused item, but only when its id or text differs from what was last announced.
     */
    void focusMoved() {
        // With no accessibility service on, this returns early and lastFocused and lastText are
        // left unchanged.
        if (!manager.isEnabled()) return;

        send(-1, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        host.removeCallbacks(settled);
        host.postDelayed(settled, SAME_PRESS_MS);

        int id = source.focused();
        String said = id < 0 ? "" : source.text(id);
        // This check stops a repeat announcement when focus lands again on the same item with the
        // same text.
        if (id == lastFocused && said.equals(lastText)) return;
        lastFocused = id;
        lastText = said;
        if (!following && id >= 0) send(id, AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * Resetting lastFocused makes the focusMoved queued 400 ms later announce the current item
     * even if nothing changed.
     */
    void readAgain() {
        lastFocused = -1;
        host.postDelayed(this::focusMoved, 400);
    }

    /**
     * Records a key click and returns false when a screen-reader click came within the last
     * SAME_PRESS_MS. For example, talkBackAt 1000 and keyAt 1400 give 400, which is not above 600,
     * so the result is false.
     */
    boolean keyClick() {
        keyAt = SystemClock.uptimeMillis();
        return keyAt - talkBackAt > SAME_PRESS_MS;
    }

    /**
     * The second content-change event that focusMoved schedules.
     */
    private final Runnable settled = () -> send(-1, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    private int lastFocused = -1;
    /**
     * Id holding accessibility focus, or -1 when none does. It decides which focus action each
     * node offers.
     */
    private int accessibilityFocused = -1;
    private String lastText = "";

    @Override
    public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualId) {
        // Builds the root node for the host. The children come fresh from Source, and only items
        // whose bounds() returns true are added.
        if (virtualId == View.NO_ID) {
            AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain(host);
            host.onInitializeAccessibilityNodeInfo(root);
            ids.clear();
            source.items(ids);
            for (int id : ids) if (source.bounds(id, bounds)) root.addChild(host, id);
            return root;
        }

        String text = source.text(virtualId);
        // An item with no text or no bounds gets no node, so it is never exposed to the screen
        // reader.
        if (text.isEmpty() || !source.bounds(virtualId, bounds)) return null;
        boolean active = source.clickable(virtualId);
        boolean focused = virtualId == source.focused();
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain(host, virtualId);
        node.setPackageName(host.getContext().getPackageName());
        // Clickable items report the Button class name and the rest report TextView, so a screen
        // reader can describe them differently.
        node.setClassName((active ? Button.class : TextView.class).getName());
        node.setParent(host);
        node.setText(text);
        // Parent bounds must be set before the offset below, because the same Rect is then
        // shifted. For example, an item at (10,20) in a host at screen (100,50) reports screen
        // bounds starting at (110,70).
        node.setBoundsInParent(bounds);
        host.getLocationOnScreen(onScreen);
        bounds.offset(onScreen[0], onScreen[1]);
        node.setBoundsInScreen(bounds);
        node.setEnabled(true);
        node.setVisibleToUser(true);
        node.setImportantForAccessibility(true);
        node.setFocusable(true);
        node.setFocused(focused);
        node.setClickable(active);
        if (active) node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
        node.setLongClickable(source.longClickable(virtualId));
        if (source.longClickable(virtualId)) node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK);
        // ACTION_FOCUS is offered only to items that do not already have app focus.
        if (!focused) node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_FOCUS);
        node.setAccessibilityFocused(virtualId == accessibilityFocused);
        // Offers to clear accessibility focus on the item that holds it, and to take it on every
        // other item.
        node.addAction(virtualId == accessibilityFocused
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS
                : AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS);
        return node;
    }

    @Override
    public boolean performAction(int virtualId, int action, Bundle arguments) {
        // Actions on the host itself go to the host view's normal handling.
        if (virtualId == View.NO_ID) return host.performAccessibilityAction(action, arguments);
        // A click on an item that Source reports as not clickable is refused before any state
        // changes.
        if (action == AccessibilityNodeInfo.ACTION_CLICK && !source.clickable(virtualId)) return false;
        switch (action) {
            case AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS:
                // Refocusing the same item returns false and sends no duplicate event.
                if (accessibilityFocused == virtualId) return false;
                accessibilityFocused = virtualId;
                follow(virtualId);
                send(virtualId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                return true;
            case AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS:
                if (accessibilityFocused != virtualId) return false;
                accessibilityFocused = View.NO_ID;
                send(virtualId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                return true;
            case AccessibilityNodeInfo.ACTION_FOCUS:
                follow(virtualId);
                return true;
            // Runs the click only when no key click came within SAME_PRESS_MS. For example, keyAt
            // 2000 and talkBackAt 2300 give 300, so the click is skipped, yet true is still
            // returned.
            case AccessibilityNodeInfo.ACTION_CLICK:
                talkBackAt = SystemClock.uptimeMillis();
                if (talkBackAt - keyAt > SAME_PRESS_MS) {
                    follow(virtualId);
                    source.click(virtualId);
                }
                return true;
            case AccessibilityNodeInfo.ACTION_LONG_CLICK:
                if (!source.longClickable(virtualId)) return false;
                // Setting talkBackAt here means a key click within the next SAME_PRESS_MS makes
                // keyClick return false.
                talkBackAt = SystemClock.uptimeMillis();
                follow(virtualId);
                source.longClick(virtualId);
                return true;
            default:
                return false;
        }
    }

    /**
     * Moves app focus to the item while following is set, and the finally block clears the flag
     * even if focus() throws. It then records whatever Source reports as focused, which may not be
     * virtualId, so the next focusMoved for that item stays silent.
     */
    private void follow(int virtualId) {
        following = true;
        try {
            if (source.focused() != virtualId) source.focus(virtualId);
        } finally {
            following = false;
        }
        int focused = source.focused();
        lastFocused = focused;
        lastText = focused < 0 ? "" : source.text(focused);
    }

    /**
     * Does nothing when the host is detached or no service is on. NO_ID sends a host-wide subtree
     * content change. Any other id sends an event from that virtual item, carrying its text and
     * the Button class name.
     */
    private void send(int virtualId, int type) {
        ViewParent parent = host.getParent();
        if (parent == null || !manager.isEnabled()) return;
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        if (virtualId == View.NO_ID) {
            host.onInitializeAccessibilityEvent(event);
            event.setContentChangeTypes(AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE);
        } else {
            event.setSource(host, virtualId);
            event.setPackageName(host.getContext().getPackageName());
            event.setClassName(Button.class.getName());
            event.setEnabled(true);
            event.getText().add(source.text(virtualId));
        }
        parent.requestSendAccessibilityEvent(host, event);
    }
}
