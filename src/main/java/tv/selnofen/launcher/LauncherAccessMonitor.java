/*
 * Tracks the resumed activity through lifecycle callbacks and rechecks its access every five
 * seconds with one main-thread Runnable. If access is not ready, it redirects to onboarding and
 * finishes the activity. Otherwise it may start a background access refresh, which triggers an
 * immediate recheck when it ends. The callbacks, tick and the foreground field all run on the main
 * looper.
 */
package tv.selnofen.launcher;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

final class LauncherAccessMonitor implements Application.ActivityLifecycleCallbacks {
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Null means no activity is being checked, and tick returns at once.
   */
  private Activity foreground;
  /**
   * Kept as one instance so removeCallbacks can cancel the pending tick before each reschedule.
   */
  private final Runnable check = this::tick;

  private void tick() {
    Activity activity = foreground;
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
      return;
    }
    // In standalone mode, streams and player screens are exempt from the readiness check below.
    boolean standaloneVisible =
        AppIdentity.standalone(activity)
            && !(activity instanceof StreamsActivity
                || activity instanceof SelnofenPlayerActivity);
    if (!standaloneVisible && !AppAccess.ready(activity)) {
      // Foreground is cleared before redirecting, so no pending or refresh-triggered tick acts on
      // the finishing activity.
      foreground = null;
      activity.startActivity(
          new Intent(activity, OnboardingActivity.class)
              .putExtra("resume_home", true)
              .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
      activity.finish();
      return;
    }
    if (!AppIdentity.standalone(activity) || SelnofenAccount.configured()) {
      // A thread starts only when beginAccessRefresh returns true, and endAccessRefresh always
      // runs in the finally block.
      if (SelnofenAccount.beginAccessRefresh()) {
        new Thread(
                () -> {
                  try {
                    SelnofenAccount.refreshAccess();
                  } catch (Exception ignored) {
                    // Refresh failures are ignored; the next tick checks access again.
                  } finally {
                    SelnofenAccount.endAccessRefresh();
                  }
                  main.post(
                      () -> {
                        // Replaces the scheduled tick with an immediate one once the refresh ends,
                        // so results apply without waiting five seconds.
                        main.removeCallbacks(check);
                        tick();
                      });
                },
                "selnofen-supporter-access")
            .start();
      }
    }
    main.removeCallbacks(check);
    main.postDelayed(check, 5000);
  }

  @Override public void onActivityResumed(Activity activity) {
    // Setup, settings and license screens are never checked.
    main.removeCallbacks(check);
    if (activity instanceof OnboardingActivity
        || activity instanceof HomeSetupActivity
        || activity instanceof SettingsActivity
        || activity instanceof LicensesActivity) {
      foreground = null;
      return;
    }
    foreground = activity;
    tick();
  }

  @Override public void onActivityPaused(Activity activity) {
    // Stops checking only if the paused activity is the tracked one.
    if (foreground == activity) {
      foreground = null;
      main.removeCallbacks(check);
    }
  }

  @Override public void onActivityCreated(Activity activity, Bundle bundle) {}

  @Override public void onActivityStarted(Activity activity) {}

  @Override public void onActivityStopped(Activity activity) {}

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

  @Override public void onActivityDestroyed(Activity activity) {}
}
