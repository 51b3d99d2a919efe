/*
 * Builds, in code, a TV screen for making Selnofen the Home app and for undoing that. One path
 * asks the system, through the Home role request or Home settings. A guided path connects to the
 * device's own ADB on a user-entered port, checks the connection, then runs HomeSwitch.activate or
 * restore on a background thread. The busy flag locks controls and Back while a job runs, and
 * checked holds whether the last job succeeded, which gates Activate. update() recomputes button
 * states from the resolved Home and the saved record, and runs on create, on resume and after each
 * job.
 */
package tv.selnofen.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

public class HomeSetupActivity extends Activity {
    /**
     * Bound to the main looper so the worker thread in runAction can post its result back to the
     * UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private HomeRecordStore records;
    private TextView state, system, connect, activate, restore, message;
    private EditText port;
    private CheckBox allowDisable;
    private LinearLayout localPanel;
    /**
     * busy is true from the start of runAction until its posted result arrives; checked is the
     * success of the last finished job of any kind, not only of a connection check.
     */
    private boolean busy, checked;
    /**
     * Multiplier from TvUi.k applied to every pixel size, e.g. a padding of 200 becomes
     * Math.round(200 * scale).
     */
    private float scale;

    private String text(int id) {return Ui.string(this, id);}

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // In the standalone build the screen closes without building views; chooseSystem and
        // runAction repeat this check.
        if (AppIdentity.standalone(this)) {finish(); return;}
        Ui.init(this);
        records = new HomeRecordStore(this);
        scale = TvUi.k(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF0B0D12);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Math.round(200 * scale), Math.round(55 * scale),
                Math.round(200 * scale), Math.round(65 * scale));
        scroll.addView(root);
        TextView title = TvUi.text(this, scale, 50, Ui.displaySemibold, 0xFFF5F6F8);
        title.setText(text(R.string.home_setup_title));
        root.addView(title);
        TextView help = TvUi.text(this, scale, 26, Ui.regular, 0x99F5F6F8);
        help.setText(text(R.string.home_setup_help));
        help.setPadding(0, Math.round(18 * scale), 0, Math.round(18 * scale));
        root.addView(help);
        state = TvUi.text(this, scale, 27, Ui.medium, 0xFFF5F6F8);
        root.addView(state);
        system = add(root, text(R.string.home_system_choose), v -> chooseSystem());
        add(root, text(R.string.home_guided_setup), v -> {
            int visible = localPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
            localPanel.setVisibility(visible);
        });
        localPanel = new LinearLayout(this);
        localPanel.setOrientation(LinearLayout.VERTICAL);
        localPanel.setVisibility(View.GONE);
        root.addView(localPanel);
        add(localPanel, text(R.string.home_system_settings),
                v -> openSettings(Settings.ACTION_HOME_SETTINGS));
        add(localPanel, text(R.string.home_developer_settings),
                v -> openSettings(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        TextView localHelp = TvUi.text(this, scale, 26, Ui.regular, 0x99F5F6F8);
        localHelp.setText(text(R.string.home_local_help));
        localHelp.setPadding(0, Math.round(20 * scale), 0, Math.round(10 * scale));
        localPanel.addView(localHelp);
        TextView portLabel = TvUi.text(this, scale, 24, Ui.regular, 0x99F5F6F8);
        portLabel.setText(text(R.string.home_debug_port));
        localPanel.addView(portLabel);
        port = new EditText(this);
        port.setSingleLine(true); port.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        port.setTextColor(0xFFF5F6F8); port.setTextSize(TypedValue.COMPLEX_UNIT_PX, 27 * scale);
        // Default port 5555; runAction accepts only whole numbers from 1 to 65535.
        port.setText("5555"); port.setContentDescription(text(R.string.home_debug_port));
        localPanel.addView(port);
        connect = add(localPanel, text(R.string.home_check_connection),
                v -> runAction(false, false));
        allowDisable = new CheckBox(this);
        allowDisable.setText(text(R.string.home_disable_optional));
        allowDisable.setTextColor(0xFFF5F6F8);
        allowDisable.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * scale);
        localPanel.addView(allowDisable);
        activate = add(localPanel, text(R.string.home_local_activate), v -> confirm(false));
        restore = add(root, text(R.string.home_restore), v -> confirm(true));
        message = TvUi.text(this, scale, 25, Ui.regular, 0x99F5F6F8);
        message.setPadding(0, Math.round(18 * scale), 0, Math.round(18 * scale));
        root.addView(message);
        add(root, text(R.string.home_done), v -> {if (!busy) finish();});
        setContentView(scroll);
        // update reads every control field, so it can only run once all of them have been assigned
        // above.
        update();
        system.requestFocus();
    }

    @Override protected void onResume() {
        super.onResume();
        // state is null when onCreate returned early, so the guard keeps update away from views
        // that were never built; refreshing here picks up Home changes made in settings or the
        // role dialog.
        if (state != null) update();
    }

    private TextView add(LinearLayout root, String label, View.OnClickListener click) {
        TextView button = TvUi.button(this, scale, label, click);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = Math.round(10 * scale);
        root.addView(button, params);
        return button;
    }

    /**
     * Asks which activity now answers MAIN/HOME and returns it in short form such as "pkg/.Cls",
     * or "" when nothing resolves; results like a chooser are filtered later by
     * HomeSwitch.validOriginal.
     */
    private String current() {
        ResolveInfo resolved = getPackageManager().resolveActivity(new Intent(
                Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
        return resolved == null || resolved.activityInfo == null ? "" :
                new ComponentName(resolved.activityInfo.packageName,
                        resolved.activityInfo.name).flattenToShortString();
    }

    private void update() {
        String home = current();
        state.setText(
                text(HomeSwitch.isSelnofen(home) ? R.string.home_active : R.string.home_not_active));
        connect.setEnabled(!busy); system.setEnabled(!busy); port.setEnabled(!busy);
        allowDisable.setEnabled(!busy);
        // Activate needs a successful result from the last connection check and is pointless when
        // Selnofen is already Home.
        activate.setEnabled(!busy && checked && !HomeSwitch.isSelnofen(home));
        // Restore is offered only while the store holds a pending record.
        restore.setEnabled(!busy && records.read() != null);
        activate.setAlpha(activate.isEnabled() ? 1f : .4f);
        restore.setAlpha(restore.isEnabled() ? 1f : .4f);
    }

    /**
     * Falls back to the general settings screen when the requested one cannot be started, and
     * shows a message only if both fail.
     */
    private void openSettings(String action) {
        if (busy) return;
        try {startActivity(new Intent(action));}
        catch (Exception ignored) {
            try {startActivity(new Intent(Settings.ACTION_SETTINGS));}
            catch (Exception ignoredAgain) {
                message.setText(text(R.string.home_settings_unavailable));
            }
        }
    }

    private void chooseSystem() {
        if (busy || AppIdentity.standalone(this)) return;
        try {
            String home = current();
            // Saves the current Home as the original only when no record exists yet and it is a
            // valid original, so an earlier record is never overwritten; a failed write lands in
            // the catch below and no handover is started.
            if (records.read() == null && HomeSwitch.validOriginal(home))
                records.write(new HomeSwitch.Record(home, ""));
            // On Android 10 and later the role request is used only when the Home role exists and
            // is not held; otherwise Home settings open. The request result is not handled here,
            // and onResume's update shows the outcome.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager roles = getSystemService(RoleManager.class);
                if (roles != null && roles.isRoleAvailable(RoleManager.ROLE_HOME)
                        && !roles.isRoleHeld(RoleManager.ROLE_HOME)) {
                    startActivityForResult(roles.createRequestRoleIntent(
                            RoleManager.ROLE_HOME), 501);
                    return;
                }
            }
            openSettings(Settings.ACTION_HOME_SETTINGS);
        } catch (Exception ex) {
            message.setText(text(R.string.home_settings_unavailable));
        }
    }

    private void confirm(boolean restoring) {
        if (busy) return;
        // Read now only to pick the dialog text; runAction reads the checkbox again when OK is
        // pressed.
        boolean disabling = allowDisable.isChecked();
        int body = restoring ? R.string.home_restore_confirm :
                disabling ? R.string.home_activate_disable_confirm : R.string.home_activate_confirm;
        new AlertDialog.Builder(this)
                .setTitle(text(restoring ? R.string.home_restore : R.string.home_local_activate))
                .setMessage(text(body)).setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> runAction(true, restoring))
                .show();
    }

    private void runAction(boolean mutate, boolean restoring) {
        if (busy || AppIdentity.standalone(this)) return;
        int parsed;
        try {
            // Trimmed text is parsed; input such as "70000" or "abc" shows the invalid-port
            // message and no job starts.
            parsed = Integer.parseInt(port.getText().toString().trim());
            if (parsed < 1 || parsed > 65535) throw new NumberFormatException();
        } catch (NumberFormatException ignored) {
            message.setText(text(R.string.home_invalid_port)); return;
        }
        final int result = parsed;
        final boolean disabling = allowDisable.isChecked();
        // busy is set before the thread starts, so update disables the controls and repeated
        // clicks return early.
        busy = true; update(); message.setText(text(R.string.home_connecting));
        new Thread(() -> {
            boolean ready = false;
            String status;
            // try-with-resources closes the ADB connection whether the job succeeds or throws.
            try (LocalAdb adb = new LocalAdb(this, result)) {
                // Continues only when the remote id -u prints 2000, the Android shell user id.
                if (!"2000".equals(adb.run("id -u").trim()))
                    throw new IOException("The connection is not a TV debugging shell.");
                HomeSwitch home = new HomeSwitch(adb, records, !AppIdentity.standalone(this));
                if (mutate) {
                    if (restoring) home.restore(); else home.activate(disabling);
                    status = text(restoring ? R.string.home_restored : R.string.home_activated);
                } else status = text(R.string.home_connection_ready);
                ready = true;
            } catch (Exception ex) {
                // The exception's own message is shown to the user, with generic text when it has
                // none.
                status = ex.getMessage() == null
                        ? text(R.string.home_connection_failed) : ex.getMessage();
            }
            boolean success = ready;
            String finalStatus = status;
            main.post(() -> {
                // The result is dropped if the activity is already closing.
                if (isFinishing() || isDestroyed()) return;
                // A failed job clears checked, so Activate stays disabled until another successful
                // check; after a successful activation it stays disabled because Selnofen is then
                // Home.
                busy = false; checked = success; update(); message.setText(finalStatus);
                // After a successful check, focus moves to Activate so a remote can reach it
                // directly.
                if (success && !mutate) activate.requestFocus();
            });
        }, "selnofen-home-setup").start();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is swallowed while a job runs so the screen cannot close mid-change; Done ignores
        // clicks for the same reason.
        if (busy && event.getKeyCode() == KeyEvent.KEYCODE_BACK) return true;
        return super.dispatchKeyEvent(event);
    }
}
