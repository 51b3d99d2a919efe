package tv.selnofen.launcher;

final class MenuPressPolicy {
    private boolean opening;

    MenuPressPolicy(boolean heldAtStartup) { opening = heldAtStartup; }

    /**
     * While the opening press is pending, key events are swallowed. A down event
     * with a zero repeat count ends the pending state and is passed through;
     * an up event ends it but is still swallowed.
     */
    boolean consume(boolean keyDown, int repeatCount) {
        if (!opening) return false;
        // A down event with a nonzero repeat count keeps the pending state and is still
        // swallowed.
        if (keyDown && repeatCount == 0) {
            opening = false;
            return false;
        }
        if (!keyDown) opening = false;
        return true;
    }
}
