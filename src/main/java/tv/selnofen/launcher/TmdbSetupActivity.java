/*
 * Settings screen where the user enters, checks, stores or removes a TMDB API key, and can open
 * the account linking screen. update() derives the status text and which controls are enabled from
 * three facts: whether an account-supplied key locks editing, whether Tmdb has any key, and
 * whether a local key is stored. validate() checks the input format, then tests the key on a
 * worker thread and posts the result back to store it or report failure. The validating flag
 * blocks a second check and keeps onResume from re-enabling controls while a check runs.
 */
package tv.selnofen.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Optional, user-owned metadata configuration for Android TV. */
public class TmdbSetupActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());

    private EditText input;
    private TextView status;
    private TextView save;
    private TextView account;
    private TextView remove;
    /**
     * True from the start of a check until its result is handled; read and written only on the
     * main thread.
     */
    private boolean validating;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.init(this);
        float s = TvUi.k(this);
        ScrollView root = new ScrollView(this);
        root.setBackgroundColor(0xff0b0d12);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int side = Math.round(220 * s);
        box.setPadding(side, Math.round(60 * s), side, Math.round(60 * s));
        root.addView(box);

        TextView title = TvUi.text(this, s, 52, Ui.displaySemibold, 0xfff5f6f8);
        title.setText(string(R.string.tmdb_setup_title));
        box.addView(title);

        TextView copy = TvUi.text(this, s, 27, Ui.regular, 0x99f5f6f8);
        // Standalone builds show this fixed English text instead of the help resource.
        copy.setText(AppIdentity.standalone(this)
                ? "Optional: use your own TMDB API key for additional metadata. Basic browsing does not require a key or Selnofen membership."
                : string(R.string.tmdb_setup_help));
        copy.setPadding(0, Math.round(20 * s), 0, Math.round(20 * s));
        box.addView(copy);

        input = new EditText(this);
        input.setSingleLine(true);
        input.setTextColor(0xfff5f6f8);
        input.setHintTextColor(0x99f5f6f8);
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, 29 * s);
        input.setHint(string(R.string.tmdb_key_hint));
        // The password variation masks the key, and suggestions are turned off for it.
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        // With state saving off, the typed key is not restored when the activity is recreated.
        input.setSaveEnabled(false);
        box.addView(input, new LinearLayout.LayoutParams(-1, Math.round(80 * s)));

        status = TvUi.text(this, s, 26, Ui.regular, 0x99f5f6f8);
        status.setPadding(0, Math.round(16 * s), 0, Math.round(12 * s));
        box.addView(status);

        save = TvUi.button(this, s, string(R.string.tmdb_save), view -> validate());
        addButton(box, save, s);
        account = TvUi.button(this, s, string(R.string.tmdb_account),
                view -> startActivity(new Intent(this, TmdbLoginActivity.class)));
        addButton(box, account, s);

        remove = TvUi.button(this, s, string(R.string.tmdb_remove), view ->
                new AlertDialog.Builder(this)
                        .setTitle(string(R.string.tmdb_remove))
                        .setMessage(string(R.string.tmdb_remove_help))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            // Runs before the local key is cleared, then update refreshes the
                            // status and buttons.
                            Tmdb.credentialsChanged(this);
                            Prefs.setTmdbKey("");
                            input.setText("");
                            update();
                        })
                        .show());
        addButton(box, remove, s);

        addButton(box, TvUi.button(this, s, string(R.string.tmdb_done), view -> finish()), s);
        setContentView(root);
        update();
        input.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the screen on return from the account screen, but skips during a check because
        // update would re-enable controls that validate disabled.
        if (status != null && !validating) update();
    }

    private String string(int id) {
        return Ui.string(this, id);
    }

    private void addButton(LinearLayout box, TextView button, float scale) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = Math.round(10 * scale);
        box.addView(button, params);
    }

    private void update() {
        // A key supplied by the Selnofen account locks local editing, unless the build is standalone.
        boolean managed = !AppIdentity.standalone(this) && !SelnofenAccount.tmdbKey().isEmpty();
        input.setEnabled(!managed && !validating);
        save.setEnabled(!managed && !validating);
        // Disabled buttons are dimmed to 40% opacity.
        save.setAlpha(save.isEnabled() ? 1f : 0.4f);
        status.setText(string(managed ? R.string.login_tmdb_managed
                : Tmdb.hasKey() ? R.string.tmdb_configured : R.string.tmdb_not_configured));
        // Account linking needs a key from any source, while remove below needs a locally stored
        // one.
        account.setEnabled(Tmdb.hasKey() && !validating);
        remove.setEnabled(!Prefs.localTmdbKey().isEmpty() && !validating && !managed);
        account.setAlpha(account.isEnabled() ? 1f : 0.4f);
        remove.setAlpha(remove.isEnabled() ? 1f : 0.4f);
    }

    private void validate() {
        // Repeats update's managed check, so a click can't store a key while the account supplies
        // one.
        if (validating || (!AppIdentity.standalone(this) && !SelnofenAccount.tmdbKey().isEmpty())) return;
        // Malformed input is rejected here before any network call.
        String key = TmdbCredential.normalize(input.getText().toString());
        if (!TmdbCredential.validInput(key)) {
            status.setText(string(R.string.tmdb_invalid_input));
            input.requestFocus();
            return;
        }

        // Every control is disabled directly; update is not called, so nothing re-enables them
        // until the result arrives.
        validating = true;
        input.setEnabled(false);
        save.setEnabled(false);
        account.setEnabled(false);
        remove.setEnabled(false);
        status.setText(string(R.string.tmdb_validating));
        new Thread(() -> {
            boolean valid;
            try {
                // Any exception counts as rejection, and its message is discarded.
                Tmdb.validateKey(key);
                valid = true;
            } catch (Exception ignored) {
                valid = false;
            }
            final boolean accepted = valid;
            main.post(() -> {
                // The result is dropped if the screen is going away, since its views are no longer
                // shown.
                if (isFinishing() || isDestroyed()) return;
                validating = false;
                input.setEnabled(true);
                save.setEnabled(true);
                if (accepted) {
                    // credentialsChanged runs only when the key differs from the stored one, so
                    // saving the same key again doesn't trigger it.
                    if (!key.equals(Prefs.tmdbKey())) Tmdb.credentialsChanged(this);
                    Prefs.setTmdbKey(key);
                    input.setText("");
                    // update runs first because it overwrites status; the saved message is set
                    // after it.
                    update();
                    status.setText(string(R.string.tmdb_saved));
                    save.requestFocus();
                } else {
                    // Same order on failure: update restores the controls, then the failure
                    // message replaces its status text.
                    update();
                    status.setText(string(R.string.tmdb_validation_failed));
                    input.requestFocus();
                }
            });
        }, "tmdb-key-validation").start();
    }
}
