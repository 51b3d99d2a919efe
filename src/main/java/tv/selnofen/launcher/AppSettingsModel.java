/*
 * Navigation state for a two-page settings screen. The model holds the current page and a focus
 * index that is clamped to that page's rows. Opening Appearance switches to the subpage, and back
 * returns focus to the Appearance row.
 */
package tv.selnofen.launcher;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Pure Settings-screen state and per-setting choice cycling. */
final class AppSettingsModel {
  enum Page { MAIN, APPEARANCE }
  enum Row {
    APPEARANCE, SERVICES, ACCOUNT, WHERE_TO_WATCH, TV_SETTINGS,
    LICENSES, UPDATES, LANGUAGE, PLAYER_APPEARANCE
  }
  private static final List<Row> MAIN = Collections.unmodifiableList(Arrays.asList(
      Row.APPEARANCE, Row.SERVICES, Row.ACCOUNT, Row.WHERE_TO_WATCH,
      Row.TV_SETTINGS, Row.LICENSES, Row.UPDATES));
  private static final List<Row> APPEARANCE = Collections.unmodifiableList(Arrays.asList(
      Row.LANGUAGE, Row.PLAYER_APPEARANCE));
  private Page page = Page.MAIN;
  private int focus;
  Page page() { return page; }
  List<Row> rows() { return page == Page.MAIN ? MAIN : APPEARANCE; }
  int focus() { return focus; }
  Row selected() { return rows().get(focus); }
  static int maximumRows() { return Math.max(MAIN.size(), APPEARANCE.size()); }
  /**
   * Clamps to the current page: with 7 main rows, focus(10) gives 6 and focus(-3) gives 0.
   */
  void focus(int position) { focus = Math.max(0, Math.min(rows().size() - 1, position)); }
  /**
   * signum limits each move to one row, so move(5) advances by one.
   */
  void move(int direction) { focus(focus + Integer.signum(direction)); }
  boolean openSelected() {
    if (selected() != Row.APPEARANCE) return false;
    page = Page.APPEARANCE; focus = 0; return true;
  }
  boolean back() {
    if (page == Page.MAIN) return false;
    // Restores focus to the Appearance row, index 0, rather than resetting it.
    page = Page.MAIN; focus = MAIN.indexOf(Row.APPEARANCE); return true;
  }
  static String cycle(String[] values, String current, int direction) {
    if (values.length == 0) throw new IllegalArgumentException("No settings choices");
    int index = Arrays.asList(values).indexOf(current);
    if (index < 0) return values[0];
    // Wraps both ways: with {a,b,c}, c plus 1 gives (2+1+3)%3=0, which is a, and a minus 1 gives
    // c; an unknown current value returns the first choice.
    return values[(index + Integer.signum(direction) + values.length) % values.length];
  }
}
