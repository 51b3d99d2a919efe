/*
 * Detects the standalone build by its exact package name and reads the display name from
 * resources.
 */
package tv.selnofen.launcher;

import android.content.Context;

final class AppIdentity {
  private AppIdentity() {}

  static boolean standalone(Context context) {
    return "tv.selnofen.androidtv".equals(context.getPackageName());
  }

  static String name(Context context) {
    return context.getString(R.string.app_name);
  }
}
