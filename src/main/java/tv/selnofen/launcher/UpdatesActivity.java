/*
 * Builds the update settings screen in code and mirrors the static state of `LauncherUpdates`
 * through `changed()`. It listens only while resumed. The install button records whether install
 * permission was missing. When the screen returns with permission granted and an update ready, the
 * install is started again automatically, and that pending flag survives activity recreation
 * through the saved instance state.
 */
package tv.selnofen.launcher;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/** Update settings screen with the auto-update switch and check and install buttons. */
public class UpdatesActivity extends Activity implements LauncherUpdates.Listener {
    private static final String RESUME_INSTALL = "awaitingInstallPermission";
    private TextView status; private Button check, install;
    private boolean awaitingInstallPermission;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved); Ui.init(this);
        // Restores the pending-install flag when the activity is recreated.
        awaitingInstallPermission = saved != null && saved.getBoolean(RESUME_INSTALL, false);
        float s = TvUi.k(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF0B0D12);
        root.setPadding((int)(110*s),(int)(65*s),(int)(110*s),(int)(45*s));
        TextView title = TvUi.text(this, s, 48, Ui.displaySemibold, 0xFFF5F6F8);
        title.setText("Updates"); root.addView(title);
        TextView detail = TvUi.text(this, s, 26, Ui.regular, 0x99F5F6F8);
        detail.setText("Installed: 1.8.40\n" +
                (LauncherUpdates.available(this)
                        ? "Updates come from published stable GitHub Releases. Android asks you to confirm installation."
                        : "The separate Selnofen update channel is not published yet."));
        root.addView(detail);
        Switch auto = new Switch(this); auto.setText("Automatically check and download updates");
        auto.setTextColor(0xFFF5F6F8); auto.setChecked(LauncherUpdates.enabled(this));
        auto.setEnabled(LauncherUpdates.available(this));
        // The switch is written straight through; it is disabled when no update channel is
        // available.
        auto.setOnCheckedChangeListener((b, on) -> LauncherUpdates.enabled(this, on));
        root.addView(auto);
        status = TvUi.text(this, s, 28, Ui.regular, 0xFFF5F6F8);
        status.setPadding(0, (int)(25*s), 0, (int)(25*s)); root.addView(status);
        check = new Button(this); check.setText("Check for updates");
        check.setOnClickListener(v -> LauncherUpdates.check(this, null)); root.addView(check);
        install = new Button(this); install.setText("Install update");
        install.setOnClickListener(v -> {
            // If permission is missing, the flag is set so `onResume` retries the install after
            // the user comes back.
            awaitingInstallPermission = !LauncherUpdates.installPermission(this);
            LauncherUpdates.install(this);
        }); root.addView(install);
        setContentView(root); check.requestFocus();
        // When no channel is available a check still runs, so the status line has something to
        // say.
        if (!LauncherUpdates.available(this)) LauncherUpdates.check(this, null);
        changed();
    }

    @Override protected void onResume() {
        // Registers this screen as the listener and refreshes at once, since state may have
        // changed while paused.
        super.onResume(); LauncherUpdates.listen(this); changed();
        // Installs again only when the update is still ready and permission is now granted; the
        // flag is cleared first so this happens once.
        if (awaitingInstallPermission && LauncherUpdates.ready(this)
                && LauncherUpdates.installPermission(this)) {
            awaitingInstallPermission = false; LauncherUpdates.install(this);
        }
    }
    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(RESUME_INSTALL, awaitingInstallPermission);
        super.onSaveInstanceState(outState);
    }
    /**
     * Unregistering before `super.onPause` stops callbacks to a screen that is no longer visible.
     */
    @Override protected void onPause() { LauncherUpdates.listen(null); super.onPause(); }
    @Override public void changed() {
        // Both buttons stay disabled while an operation is busy; install also needs a ready file.
        status.setText(LauncherUpdates.status); check.setEnabled(!LauncherUpdates.busy());
        install.setEnabled(!LauncherUpdates.busy() && LauncherUpdates.ready(this));
    }
}
