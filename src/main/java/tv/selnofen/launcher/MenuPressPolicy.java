package tv.selnofen.launcher;

final class MenuPressPolicy {
    private boolean opening;

    MenuPressPolicy(boolean heldAtStartup) { opening = heldAtStartup; }

    /**
     * While the opening press is pending, key events are swallowed. An up event
     * with a zero second argument ends the pending state and is passed through;
     * a down event ends it but is still swallowed.
     */
    boolean consume(boolean upEvent, int pressedStartupMs) {
        if (!opening) return false;
        // An up event with a nonzero second argument keeps the pending state and is still
        // swallowed.
        if (upEvent && pressedStartupMs == 0) {
            opening = false;
            return false;
        }
        if (!upEvent) opening = false;
        return true;
    }
}
