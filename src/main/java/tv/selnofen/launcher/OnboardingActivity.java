/*
 * Runs the sign-in and account screen: begin() picks a screen from the stored account state, each
 * screen clears and refills one vertical list of views, and network work (code login with polling,
 * account sync) runs on one worker thread at a time. Every screen change bumps the shared
 * generation counter. Each worker captures that value, and its results are posted to the main
 * thread and ignored unless current() still matches, so a result from an older screen cannot
 * replace a newer one. The cloud flags, chosen page and last failure code are saved in the
 * instance state so the same screen comes back after recreation.
 */
package tv.selnofen.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class OnboardingActivity extends Activity {
    /**
     * Main-thread handler; workers post every UI change through it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout content;
    private Thread worker;
    /**
     * True between onResume and onPause; volatile because worker threads read it through
     * current().
     */
    private volatile boolean active;
    /**
     * Screen token, written only on the main thread and read by workers; any increment invalidates
     * every result still in flight.
     */
    private volatile int generation;
    private float scale;
    /**
     * From the "manage" extra: stay on the connected screen instead of leaving for home, and offer
     * sign-out.
     */
    private boolean manage;
    private boolean cloudInfo;
    /**
     * Set when login was started from the cloud screen, so a successful login returns there
     * instead of going home.
     */
    private boolean cloudLogin;
    /**
     * Index into the three-entry labels/links arrays of showCloudInfo, kept in 0..2.
     */
    private int cloudLink;
    /**
     * Last sync failure code shown on the cloud screen; empty means no message.
     */
    private String cloudFailure = "";

    private String text(int id) {
        return Ui.string(this, id);
    }

    private String loginTitle() {
        return AppIdentity.standalone(this) ? "Connect Stremio" : text(R.string.login_title);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.init(this);
        scale = TvUi.k(this);
        manage = getIntent().getBooleanExtra("manage", false);
        // The cloud screen is only honoured in standalone mode.
        cloudInfo = AppIdentity.standalone(this) && getIntent().getBooleanExtra("cloud_info", false);
        // Saved state overrides the intent extras read above.
        if (state != null) {
            cloudInfo = state.getBoolean("cloud_info", false);
            cloudLogin = state.getBoolean("cloud_login", false);
            // Clamped so a bad saved value cannot index past the arrays, e.g. 5 becomes 2 and -1
            // becomes 0.
            cloudLink = Math.max(0, Math.min(2, state.getInt("cloud_link", 0)));
            cloudFailure = state.getString("cloud_failure", "");
        }
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF0B0D12);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Sizes are multiplied by scale, e.g. at 1.5 the padding is round(82.5) = 83 px and the
        // sides 225 px.
        int padding = Math.round(55 * scale);
        int side = Math.round(150 * scale);
        content.setPadding(side, padding, side, padding);
        scroll.addView(content);
        setContentView(scroll);
    }

    @Override protected void onResume() {
        super.onResume();
        active = true;
        // Rebuilds the screen on every resume, which also restarts work that onPause stopped.
        begin();
    }

    @Override protected void onPause() {
        active = false;
        // Bumping the token makes pending posts fail current(), and the interrupt wakes a poll
        // sleeping in Thread.sleep.
        generation++;
        if (worker != null) worker.interrupt();
        super.onPause();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaced so later getIntent() calls (afterLogin, "open", "resume_home") read the new
        // extras.
        setIntent(intent);
        manage = intent.getBooleanExtra("manage", false);
        cloudInfo = AppIdentity.standalone(this) && intent.getBooleanExtra("cloud_info", false);
        cloudLogin = false;
        cloudFailure = "";
        // When paused, onResume will call begin() anyway.
        if (active) begin();
    }

    /**
     * A worker's captured token is still valid only while resumed, not finishing or destroyed, and
     * no screen change has happened since.
     */
    private boolean current(int value) {
        return active && value == generation && !isFinishing() && !isDestroyed();
    }

    /**
     * Routing order: the cloud screen first (also after a login started from it), then standalone
     * signed-in users, then a ready account, then a signed-in account that still needs sync, else
     * a fresh login.
     */
    private void begin() {
        generation++;
        if (AppIdentity.standalone(this)
                && (cloudInfo || (cloudLogin && SelnofenAccount.current().signedIn()))) {
            cloudLogin = false;
            showCloudInfo();
        } else if (AppIdentity.standalone(this) && SelnofenAccount.current().signedIn()) {
            // With manage set, or with no destination from afterLogin, the user stays on the
            // connected screen.
            if (manage || StreamsActivity.afterLogin(this, getIntent()) == null) {
                showConnected();
            } else {
                openHome();
            }
        } else if (SelnofenAccount.ready()) showConnected();
        else if (SelnofenAccount.current().signedIn()) sync();
        else login();
    }

    /**
     * Appends a text row; sizes of 40 and up use the semibold display face, smaller sizes the
     * regular one.
     */
    private TextView line(String value, int size, int color) {
        TextView view = TvUi.text(this, scale, size,
                size >= 40 ? Ui.displaySemibold : Ui.regular, color);
        view.setText(value);
        view.setPadding(0, Math.round(10 * scale), 0, Math.round(10 * scale));
        content.addView(view);
        return view;
    }

    /**
     * Appends a full-width button with a top margin scaled from 12 px.
     */
    private TextView button(String value, View.OnClickListener action) {
        TextView view = TvUi.button(this, scale, value, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = Math.round(12 * scale);
        content.addView(view, params);
        return view;
    }

    /**
     * Secondary actions appended under each login and sync screen; which entries appear depends on
     * standalone mode.
     */
    private void help() {
        if (AppIdentity.standalone(this)) button("Browse without signing in", view -> openBrowse());
        if (AppIdentity.standalone(this)) button("About Velto cloud (optional)", view -> openCloudInfo());
        button(text(R.string.licenses_title),
                view -> startActivity(new Intent(this, LicensesActivity.class)));
        if (!AppIdentity.standalone(this)) button(text(R.string.login_home_setup),
                view -> startActivity(new Intent(this, HomeSetupActivity.class)));
        button(text(R.string.login_tv_settings), view -> {
            try {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (Exception ignored) {
                // A device without a settings screen gets a hint row appended instead of a crash.
                line(text(R.string.login_tv_settings_missing), 24, 0x99F5F6F8);
            }
        });
    }

    /**
     * Each call takes a new token, so pressing "new code" cancels the older worker's effect on the
     * screen.
     */
    private void login() {
        int value = ++generation;
        // Placeholder screen shown while the code is being created on the worker.
        content.removeAllViews();
        line(loginTitle(), 54, 0xFFF5F6F8);
        if (AppIdentity.standalone(this)) line("Connect your free Stremio account to use "
                        + "your own add-ons. No Velto membership is required.",
                27, 0x99F5F6F8);
        line(text(R.string.login_creating), 28, 0x99F5F6F8);
        TextView retry = button(text(R.string.login_new_code), view -> login());
        help();
        retry.requestFocus();
        worker = new Thread(() -> {
            try {
                // Code creation and bitmap rendering both run off the main thread.
                StremioLogin.Code code = StremioLogin.create();
                Bitmap bitmap = render(Qr.encode(code.url),
                        Math.round(340 * scale));
                // Replaces the placeholder only if this login is still the current screen.
                main.post(() -> {
                    if (!current(value)) return;
                    content.removeAllViews();
                    line(loginTitle(), 54, 0xFFF5F6F8);
                    line(AppIdentity.standalone(this) ? "Scan this code and approve "
                            + "Stremio sign-in. Your own add-ons and basic playback "
                            + "are free; no Velto membership is required."
                            : text(R.string.login_scan_help), 27, 0x99F5F6F8);
                    LinearLayout row = new LinearLayout(this);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    ImageView qr = new ImageView(this);
                    qr.setImageBitmap(bitmap);
                    qr.setContentDescription(text(R.string.login_qr_description));
                    row.addView(qr, new LinearLayout.LayoutParams(
                            Math.round(340 * scale), Math.round(340 * scale)));
                    TextView codeView = TvUi.text(this, scale, 44,
                            Ui.displaySemibold, 0xFFF5F6F8);
                    codeView.setText(code.value + "\n\nhttps://link.stremio.com");
                    codeView.setPadding(Math.round(55 * scale), 0, 0, 0);
                    row.addView(codeView);
                    content.addView(row);
                    TextView again = button(text(R.string.login_new_code), view -> login());
                    help();
                    again.requestFocus();
                });
                // Start time used by LoginPolicy.expired to end polling.
                long started = SystemClock.elapsedRealtime();
                // Counts consecutive transient errors; a normal poll resets it.
                int attempts = 0;
                // The loop stops quietly once the screen changes or the activity pauses.
                while (current(value)) {
                    if (LoginPolicy.expired(SystemClock.elapsedRealtime() - started)) {
                        // Thrown into the general catch below, which shows the code-failed screen.
                        throw new AccountHttp.Failure("code_expired");
                    }
                    String stremioToken;
                    try {
                        stremioToken = StremioLogin.poll(code);
                    } catch (AccountHttp.Failure busy) {
                        if (!busy.code.equals("service_unavailable")
                                && !busy.code.equals("rate_limited")) throw busy;
                        if (++attempts >= 5) throw busy;
                        Thread.sleep(2000L);
                        continue;
                    }
                    // A null token means the code is not yet approved; this counts as a normal
                    // poll and resets the error count.
                    if (stremioToken == null) {
                        attempts = 0;
                        Thread.sleep(2000L);
                        continue;
                    }
                    // Checked again before and after the blocking exchange because the screen may
                    // change while it runs.
                    if (!current(value)) return;
                    AccountState account = StremioLogin.exchange(stremioToken);
                    if (!current(value)) return;
                    main.post(() -> {
                        if (!current(value)) return;
                        try {
                            // Storing the account can throw; the catch then appends a
                            // storage-failed row to the current screen.
                            SelnofenAccount.remember(account);
                            if (AppIdentity.standalone(this)) {
                                // A login begun from the cloud screen goes back to it with
                                // cloudInfo set.
                                if (cloudLogin) {
                                    cloudLogin = false;
                                    cloudInfo = true;
                                    showCloudInfo();
                                } else if (StreamsActivity.afterLogin(this, getIntent())
                                        != null) {
                                    openHome();
                                } else showConnected();
                            } else sync();
                        } catch (Exception ignored) {
                            line(text(R.string.login_storage_failed), 28, 0x99F5F6F8);
                        }
                    });
                    // Success ends the worker thread.
                    return;
                }
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag and shows nothing, because the screen that caused
                // the interrupt has already moved on.
                Thread.currentThread().interrupt();
            } catch (Exception ignored) {
                main.post(() -> {
                    if (!current(value)) return;
                    content.removeAllViews();
                    line(loginTitle(), 54, 0xFFF5F6F8);
                    line(text(R.string.login_code_failed), 28, 0x99F5F6F8);
                    button(text(R.string.login_new_code), view -> login()).requestFocus();
                    help();
                });
            }
        }, "stremio-qr-login");
        worker.start();
    }

    /**
     * Shows a waiting screen and runs SelnofenAccount.sync() on a worker, then routes by the
     * result.
     */
    private void sync() {
        int value = ++generation;
        content.removeAllViews();
        line(text(R.string.login_connecting_selnofen), 50, 0xFFF5F6F8);
        line(text(R.string.login_sync_help), 28, 0x99F5F6F8);
        help();
        worker = new Thread(() -> {
            try {
                SelnofenAccount.sync();
                main.post(() -> {
                    if (!current(value)) return;
                    // Success clears any earlier cloud failure when the user came from the cloud
                    // screen; otherwise the "resume_home" extra decides between home and the
                    // connected screen.
                    if (AppIdentity.standalone(this) && cloudInfo) {
                        cloudFailure = "";
                        showCloudInfo();
                    } else if (!manage && getIntent()
                            .getBooleanExtra("resume_home", false)) {
                        openHome();
                    } else showConnected();
                });
            } catch (Exception error) {
                // Anything but an AccountHttp.Failure is treated as service_unavailable, which
                // falls to the generic sync-failed text.
                String failure = error instanceof AccountHttp.Failure
                        ? ((AccountHttp.Failure) error).code : "service_unavailable";
                main.post(() -> {
                    if (!current(value)) return;
                    // A standalone user who is signed in sees the error on the cloud screen
                    // through cloudMessage instead.
                    if (AppIdentity.standalone(this) && SelnofenAccount.current().signedIn()) {
                        cloudFailure = failure;
                        showCloudInfo();
                    } else {
                    content.removeAllViews();
                    line(text(R.string.login_connecting_selnofen), 50, 0xFFF5F6F8);
                    // Maps the failure code to a message, e.g. tmdb_reconnect_required shows
                    // login_link_tmdb and an unknown code shows login_sync_failed.
                    line(text(failure.equals("supporter_required")
                                    ? R.string.login_supporter_required
                                    : failure.equals("account_link_required")
                                    ? R.string.login_link_selnofen
                                    : failure.equals("tmdb_not_connected")
                                            || failure.equals("tmdb_reconnect_required")
                                    ? R.string.login_link_tmdb
                                    : failure.equals("server_update_required")
                                    ? R.string.login_server_update
                                    : failure.equals("account_unavailable")
                                    ? R.string.login_account_unavailable
                                    : failure.equals("authentication_required")
                                    ? R.string.login_session_expired
                                    : R.string.login_sync_failed), 29, 0x99F5F6F8);
                    // Retry goes through begin() so routing is recomputed from the current account
                    // state.
                    button(text(R.string.login_retry), view -> begin()).requestFocus();
                    button(text(R.string.login_sign_out), view -> confirmSignOut());
                    help();
                    }
                });
            }
        }, "velto-account-sync");
        worker.start();
    }

    /**
     * Builds the signed-in screen; no worker runs here, and the label comes from the stored
     * account.
     */
    private void showConnected() {
        content.removeAllViews();
        boolean standalone = AppIdentity.standalone(this);
        line(standalone ? "Stremio connected" : text(R.string.login_connected), 52, 0xFFF5F6F8);
        line(SelnofenAccount.current().label, 28, 0x99F5F6F8);
        line(standalone ? "Basic browsing and playback with your own add-ons are free. "
                        + "Velto cloud services are optional."
                : text(R.string.login_ready_help), 28, 0x99F5F6F8);
        button(text(R.string.login_start), view -> openHome()).requestFocus();
        // In standalone mode the button opens the cloud screen and its text reflects whether the
        // cloud account is ready; otherwise it runs sync again.
        button(standalone ? SelnofenAccount.ready()
                        ? "Manage Velto cloud (optional)"
                        : "Velto cloud (optional)"
                : text(R.string.login_refresh), view -> {
                    if (standalone) openCloudInfo(); else sync();
                });
        if (standalone) button("TMDB metadata (optional)", view ->
                startActivity(new Intent(this, TmdbSetupActivity.class)));
        if (!AppIdentity.standalone(this)) button(text(R.string.login_home_setup),
                view -> startActivity(new Intent(this, HomeSetupActivity.class)));
        // Sign-out appears only in manage mode or in standalone mode.
        if (manage || standalone) button(text(R.string.login_sign_out), view -> confirmSignOut());
    }

    /**
     * Cancels any running login or sync so it cannot replace this screen, clears the cloud-login
     * state and picks the default page: 1 when the account is ready, else 0.
     */
    private void openCloudInfo() {
        generation++;
        if (worker != null) worker.interrupt();
        cloudLogin = false;
        cloudFailure = "";
        cloudLink = SelnofenAccount.ready() ? 1 : 0;
        showCloudInfo();
    }

    /**
     * Sets cloudInfo first so begin() and the saved state both lead back here.
     */
    private void showCloudInfo() {
        cloudInfo = true;
        content.removeAllViews();
        line("Velto cloud · optional", 48, 0xFFF5F6F8);
        line("Manage Home and profiles on velto.example, add eligible Plex rows, "
                + "sync Main profile watching progress and player settings, save a default audio "
                + "language, and translate supported subtitles with AI. Connect "
                + "the services you want to use.", 25, 0x99F5F6F8);
        line("Basic browsing and playback with your own add-ons stay free. Cloud "
                + "access uses a Velto Supporter membership and the required "
                + "account connections.", 24, 0x99F5F6F8);
        if (SelnofenAccount.ready()) line("Velto cloud connected", 27, 0xFFF5F6F8);
        if (!cloudFailure.isEmpty()) line(cloudMessage(cloudFailure), 25, 0xFFF5F6F8);
        // Parallel arrays indexed by cloudLink; the dialog and the QR image both use the same
        // index.
        String[] labels = {"Membership plans", "Connect Stremio", "TMDB setup"};
        String[] links = {
                "https://velto.example/?page=Supporters",
                "https://velto.example/?page=Account&tab=connections&provider=Stremio",
                "https://velto.example/?page=Account&tab=overview"
        };
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView qr = new ImageView(this);
        // The code image is re-rendered on the main thread each time the screen is rebuilt.
        qr.setImageBitmap(render(Qr.encode(links[cloudLink]), Math.round(230 * scale)));
        qr.setContentDescription("Velto " + labels[cloudLink] + " QR code");
        row.addView(qr, new LinearLayout.LayoutParams(Math.round(230 * scale), Math.round(230 * scale)));
        TextView steps = TvUi.text(this, scale, 24, Ui.regular, 0xFFF5F6F8);
        steps.setText("1. Sign in at velto.example on your phone. Already Supporter "
                + "or Lifetime? Use your existing paid account.\n"
                + "2. New customers can create an account and open Supporters "
                + "to see current plans. Existing members do not need to buy again.\n"
                + "3. In Account → Connections, link the same Stremio account "
                + "used on this TV.\n"
                + "4. In Account → Overview, open Configure Main → Setup → "
                + "API keys & OAuth → TMDB. Verify and save your key.\n"
                + "5. Return here and select Check cloud connection. Plex setup "
                + "is separate in Account → Plex.");
        steps.setPadding(Math.round(30 * scale), 0, 0, 0);
        row.addView(steps, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(row);
        line("Scan with your phone · " + labels[cloudLink] + " · velto.example", 22, 0x99F5F6F8);
        line("AI translation supports selected languages and depends on service "
                + "availability. If existing paid access is missing, contact "
                + "Support on velto.example before buying again.", 21, 0x99F5F6F8);
        // Picking a page stores its index and rebuilds the screen with the matching image and
        // caption.
        button("Choose website page", view -> new AlertDialog.Builder(this)
                .setTitle("Open on your phone")
                .setSingleChoiceItems(labels, cloudLink, (dialog, choice) -> {
                    dialog.dismiss();
                    cloudLink = choice;
                    showCloudInfo();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show());
        // Signed-in users recheck through sync(); others start a login marked with cloudLogin so
        // success returns to this screen.
        TextView primary = button(SelnofenAccount.current().signedIn()
                        ? "Check cloud connection"
                        : "Connect free Stremio account first", view -> {
            if (SelnofenAccount.current().signedIn()) {
                sync();
            } else {
                cloudInfo = false;
                cloudLogin = true;
                login();
            }
        });
        primary.requestFocus();
        button("Continue using Velto free", view -> openHome());
        button("Back", view -> leaveCloudInfo());
    }

    /**
     * Cloud-screen text for a sync failure code; the default also covers service_unavailable and
     * any unknown code.
     */
    private String cloudMessage(String code) {
        switch (code) {
            case "supporter_required": return "No active Supporter access was found. "
                    + "Check your membership on velto.example. Existing customers should sign in "
                    + "with their original account before choosing a new plan.";
            case "account_link_required": return "Link the same Stremio account in "
                    + "velto.example → Account → Connections, then check again.";
            case "tmdb_not_connected":
            case "tmdb_reconnect_required":
                return "Finish TMDB setup in velto.example → Account → Overview → "
                        + "Configure Main → Setup → API keys & OAuth, then check again.";
            case "identity_mismatch":
                return "The cloud account does not match this TV. In "
                        + "velto.example → Account → Connections, link the same Stremio "
                        + "account used here, then check again.";
            case "account_unavailable":
                return "This Velto account is unavailable. Check your account on "
                        + "velto.example or contact support there.";
            case "authentication_required":
                return "The cloud connection could not be approved. Check your "
                        + "Velto account and linked Stremio connection, then retry. "
                        + "Your free Stremio session is still available.";
            case "rate_limited":
                return "Too many connection checks. Wait a moment, then try again.";
            case "server_update_required":
                return "The Velto cloud service needs an update. Try again later; "
                        + "free app access is still available.";
            default:
                return "Couldn't reach Velto cloud. Check your internet connection "
                        + "and try again. You can keep using Velto free.";
        }
    }

    /**
     * Clears every cloud flag before begin() so routing does not land back on the cloud screen.
     */
    private void leaveCloudInfo() {
        generation++;
        cloudLogin = false;
        cloudInfo = false;
        cloudFailure = "";
        begin();
    }

    /**
     * Keys match those read in onCreate.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("cloud_info", cloudInfo);
        outState.putBoolean("cloud_login", cloudLogin);
        outState.putInt("cloud_link", cloudLink);
        outState.putString("cloud_failure", cloudFailure);
        super.onSaveInstanceState(outState);
    }

    /**
     * Goes to the afterLogin destination only when AppAccess is ready and a destination exists;
     * otherwise falls back to the browse home.
     */
    private void openHome() {
        Intent home = StreamsActivity.afterLogin(this, getIntent());
        if (AppAccess.ready(this) && home != null) {
            startActivity(home);
            finish();
        } else {
            openBrowse();
        }
    }

    private void openBrowse() {
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing HomeActivity below this one instead of
        // stacking a new one.
        Intent app = new Intent(this, HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The "open" extra is forwarded only outside manage mode.
        if (!manage) app.putExtra("open", getIntent().getStringExtra("open"));
        startActivity(app);
        finish();
    }

    /**
     * Confirms and signs out, then resets the cloud flags and shows a fresh login; if sign-out
     * throws, a storage-failed row is appended to the current screen.
     */
    private void confirmSignOut() {
        new AlertDialog.Builder(this)
                .setTitle(text(R.string.login_sign_out))
                .setMessage(text(R.string.login_sign_out_confirm))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, choice) -> {
                    try {
                        SelnofenAccount.signOut();
                        cloudLogin = false;
                        cloudInfo = false;
                        cloudFailure = "";
                        generation++;
                        login();
                    } catch (Exception ignored) {
                        line(text(R.string.login_storage_failed), 26, 0x99F5F6F8);
                    }
                })
                .show();
    }

    /**
     * Back from a cloud-started login returns to the cloud screen, back from the cloud screen
     * reroutes, and outside standalone mode leaving is blocked with a hint until the account is
     * ready.
     */
    @Override public void onBackPressed() {
        if (AppIdentity.standalone(this) && cloudLogin) openCloudInfo();
        else if (AppIdentity.standalone(this) && cloudInfo) leaveCloudInfo();
        else if (AppIdentity.standalone(this) || SelnofenAccount.ready()) super.onBackPressed();
        else line(text(R.string.login_required), 26, 0x99F5F6F8);
    }

    /**
     * Draws the dark cells of a square grid as black squares on a white bitmap with a 4-cell
     * margin on each side.
     */
    private static Bitmap render(Qr qr, int requestedSize) {
        int model = qr.size + 8;
        // Whole-pixel cell size: a 25-cell grid gives model 33, and a request of 340 gives a cell
        // size of 10 and a 330 px bitmap; requests below model keep a cell size of 1, so the
        // bitmap is larger than requested.
        int scale = Math.max(1, requestedSize / model);
        int size = model * scale;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // White background first, so only dark cells need to be painted.
        bitmap.eraseColor(0xFFFFFFFF);
        for (int y = 0; y < qr.size; y++) {
            for (int x = 0; x < qr.size; x++) {
                if (!qr.dark(x, y)) continue;
                // The +4 shifts each cell past the margin.
                int startX = (x + 4) * scale;
                int startY = (y + 4) * scale;
                for (int dy = 0; dy < scale; dy++)
                    for (int dx = 0; dx < scale; dx++)
                        bitmap.setPixel(startX + dx, startY + dy, 0xFF000000);
            }
        }
        return bitmap;
    }
}
