/*
 * Pure arithmetic for the scrolling list, with no state: how many rows fit a height, and which
 * first row keeps focus in view, e.g. firstRow(0, 12, 15, 10) gives 3.
 */
package tv.selnofen.launcher;

final class SettingsViewport {
    private SettingsViewport() {}

    static int visibleRows(float availableHeight, float rowHeight, float gap) {
        return Math.max(1, (int) Math.floor((availableHeight + gap) / (rowHeight + gap)));
    }

    static int firstRow(int currentFirst, int focus, int rowCount, int visibleRows) {
        int first = Math.max(0, Math.min(currentFirst, Math.max(0, rowCount - visibleRows)));
        if (focus < first) first = focus;
        else if (focus >= first + visibleRows) first = focus - visibleRows + 1;
        return Math.max(0, Math.min(first, Math.max(0, rowCount - visibleRows)));
    }
}
