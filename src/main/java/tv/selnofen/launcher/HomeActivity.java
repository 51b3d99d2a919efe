/*
 * Hosts the launcher's home view and keeps it in step with the activity lifecycle, settings and
 * account. onCreate, onResume and onNewIntent first check that browsing is allowed; otherwise they
 * hand off to onboarding and finish. onResume applies settings changed while away, recreating on a
 * language change, then resumes the view and handles a one-shot "open" extra. It also runs an
 * account sync on a background thread, which resumes the view again when done. Key events go to
 * remote-key handling and back presses to the home view, with standalone mode changing both.
 */
package tv.selnofen.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/** The launcher home screen. */
public class HomeActivity extends Activity {
    private KodiHomeView catalogHome;
    /**
     * Snapshot of Prefs.version; a mismatch in onResume means settings changed while the activity
     * was away.
     */
    private int prefsVersion = Prefs.version;
    private String homeLanguage;
    private AppsDialog apps;

    @Override protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Ui.init(this);
        homeLanguage = Ui.language;
        // Checked before setContentView so a finishing activity builds no view; catalogHome then
        // stays null, which the later null checks handle.
        if (requireSignIn()) return;
        setContentView(catalogHome = new KodiHomeView(
            this, this::showApps));
        getWindow().setBackgroundDrawable(null);
    }

    /** Applies changed settings, resumes the home view and refreshes the
     *  account in the background. */
    @Override protected void onResume() {
        super.onResume();
        if (isFinishing() || requireSignIn()) return;
        TvConfig.apply(this);
        if (prefsVersion != Prefs.version) {
            prefsVersion = Prefs.version;
            if (!AppIdentity.standalone(this)) HomeData.get(this).settingsChanged();
            Ui.applyLanguage();
            // Recreating rebuilds the screen in the new language, so the rest of the resume is
            // skipped.
            if (!homeLanguage.equals(Ui.language)) { recreate(); return; }
        }
        if (catalogHome != null) catalogHome.resume();
        openFrom(getIntent());
        LauncherUpdates.automatic(this);
        // The sync starts only when beginRefresh() returns true, and endRefresh() runs in finally
        // even if sync() throws.
        if (SelnofenAccount.configured() && SelnofenAccount.beginRefresh())
            new Thread(() -> {
                try { SelnofenAccount.sync(); } catch (Exception ignored) {
                } finally { SelnofenAccount.endRefresh(); }
                runOnUiThread(() -> {
                // The activity may have finished or lost access during the sync, so both are
                // checked again before resuming.
                if (!isFinishing() && !isDestroyed() && !requireSignIn() && catalogHome != null)
                    catalogHome.resume();
                });
            }, "selnofen-account-refresh").start();
    }


    private boolean requireSignIn() {
        if (AppAccess.canBrowse(this)) return false;
        // The signed-in flag and any pending "open" extra are passed on so onboarding can return
        // to the same target.
        startActivity(new Intent(this, OnboardingActivity.class)
            .putExtra("resume_home", SelnofenAccount.current().signedIn())
            .putExtra("open", getIntent().getStringExtra("open"))
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        return true;
    }

    @Override protected void onPause() { if (catalogHome != null) catalogHome.pause(); super.onPause(); }

    private void showApps() {
        if (AppIdentity.standalone(this)) return;
        // A new dialog is created only when none is showing, so repeated requests do not stack
        // dialogs.
        if (apps == null || !apps.isShowing()) {
            apps = new AppsDialog(this);
            apps.show();
        }
    }

    /** Returns to the home surface unless the new intent asks for the watchlist. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets openFrom() in the following onResume read this intent's
        // "open" extra.
        setIntent(intent);
        if (requireSignIn()) return;
        if (apps != null) apps.dismiss();
        // A watchlist request skips returnHome() and is left to openFrom(), which opens the list.
        if (catalogHome != null && !"watchlist".equals(intent.getStringExtra("open"))) catalogHome.returnHome();
    }

    /** Handles the one-shot "open" extra: explore or watchlist. */
    private void openFrom(Intent intent) {
        String open = intent == null ? null : intent.getStringExtra("open");
        if (open == null) return;
        intent.removeExtra("open");     // one-shot: handled only once
        if (open.equals("explore")) RemoteKeys.run(this, "tmdb:explore");
        else if (open.equals("watchlist") && catalogHome != null) catalogHome.openMyList();
    }

    @Override protected void onDestroy() {
        if (apps != null) apps.dismiss();
        if (catalogHome != null) catalogHome.destroy();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // The home view gets the back press first; in launcher mode an unhandled back is
        // swallowed, so the home screen is not left.
        if (catalogHome == null || !catalogHome.back())
            if (AppIdentity.standalone(this)) super.onBackPressed();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Outside standalone mode, keys that RemoteKeys consumes never reach the view hierarchy.
        if (!AppIdentity.standalone(this) && RemoteKeys.onKey(this, event)) return true;
        return super.dispatchKeyEvent(event);
    }

}
