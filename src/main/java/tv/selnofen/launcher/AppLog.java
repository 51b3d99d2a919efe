/*
 * Writes an event at info level under one fixed log tag.
 */
package tv.selnofen.launcher;

import android.util.Log;

final class AppLog {
  private AppLog() {}

  static void w(String event) {
    Log.i("SelnofenTV-Launcher", event);
  }
}
