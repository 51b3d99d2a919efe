/*
 * Application start initialises Prefs, the account, the access monitor and Tmdb in order; trims at
 * UI_HIDDEN level or above drop image, Tmdb and recommendation caches.
 */
package tv.selnofen.launcher;

import android.app.Application;

public class App extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    Prefs.init(this);
    SelnofenAccount.init(this);
    registerActivityLifecycleCallbacks(new LauncherAccessMonitor());
    Tmdb.init(this);
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    if (level < TRIM_MEMORY_UI_HIDDEN) return;
    Images.trim();
    Tmdb.trimMemory();
    Recs.trimLoaded();
  }
}
