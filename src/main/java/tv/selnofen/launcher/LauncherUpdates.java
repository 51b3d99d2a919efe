/*
 * Checks a remote endpoint for a newer build of this app, downloads it into the cache directory,
 * verifies it, and hands it to the system package installer. check runs the network and file work
 * on one background thread, publishes progress through status, and notifies the single weakly held
 * Listener on the main thread. automatic throttles that check and offers a dialog when a verified
 * package is waiting. Readiness is kept in the "updates" preferences (readyBuild, checked,
 * automatic) together with the cached APK file, and a failed check clears both. install needs
 * ready() and the install-unknown-apps permission before it opens the installer.
 */
package tv.selnofen.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class LauncherUpdates {
    static final String ENDPOINT =
        "https://lumora.example/api/stremio-for-kodi/v1/launcher-update";
    /**
     * check is the only place that submits work here, so checks run one after another on a single
     * thread and never write the part file at the same time.
     */
    private static final ExecutorService WORK =
        Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so a registered screen can still be collected; listen replaces any earlier
     * listener rather than adding one.
     */
    private static WeakReference<Listener> listener = new WeakReference<>(null);
    /**
     * Volatile because the worker thread writes it while the main thread reads it when a listener
     * is told that something changed.
     */
    static volatile String status = "Check for a new version.";
    /**
     * Set inside the synchronized check and cleared in the worker's finally block.
     */
    private static volatile boolean busy;
    /**
     * Mirrors the readyBuild preference; ready() reads the preference and the file, not this
     * field.
     */
    private static volatile long readyBuild;

    interface Listener {
        void changed();
    }

    static void listen(Listener next) {
        listener = new WeakReference<>(next);
    }

    /**
     * Every entry point checks this, so the standalone identity never reads or writes update
     * state.
     */
    static boolean available(Context context) {
        return !AppIdentity.standalone(context);
    }

    /**
     * Defaults to true when the preference has never been written.
     */
    static boolean enabled(Context context) {
        return available(context) && context
            .getSharedPreferences("updates", Context.MODE_PRIVATE).getBoolean("automatic", true);
    }

    static void enabled(Context context, boolean value) {
        if (!available(context)) return;
        context.getSharedPreferences("updates", Context.MODE_PRIVATE)
            .edit().putBoolean("automatic", value).apply();
    }

    /**
     * install builds its content URI with this same file name, so the two must change together.
     */
    static File apk(Context context) {
        return new File(context.getCacheDir(), "launcher-update.apk");
    }

    /**
     * Both the stored build and the file are required; if the system clears the cache directory,
     * this turns false even though the preference remains.
     */
    static boolean ready(Context context) {
        return available(context)
            && context.getSharedPreferences("updates", Context.MODE_PRIVATE)
                .getLong("readyBuild", 0) > 0 && apk(context).isFile();
    }

    static boolean busy() { return busy; }

    /**
     * The text is stored before the post, so the listener reads the new value; the callback is
     * deferred even when this is called on the main thread.
     */
    private static void status(String next) {
        status = next;
        MAIN.post(() -> {
            Listener active = listener.get();
            if (active != null) active.changed();
        });
    }

    /**
     * Works from the application context so the background check does not hold the activity.
     */
    static void automatic(Activity activity) {
        Context context = activity.getApplicationContext();
        if (!enabled(context)) return;
        long last = context.getSharedPreferences("updates", Context.MODE_PRIVATE)
            .getLong("checked", 0);
        // The interval is 6 × 60 × 60 × 1000 = 21,600,000 ms; the failure path in check back-dates
        // "checked" by 5 hours, so after an error the next automatic attempt comes about one hour
        // later.
        if (System.currentTimeMillis() - last < 6L * 60L * 60L * 1000L) return;
        WeakReference<Activity> current = new WeakReference<>(activity);
        check(context, () -> {
            Activity target = current.get();
            // The dialog appears only for a live, focused activity and only when a verified
            // package is waiting; an up-to-date result shows nothing.
            if (target == null || target.isFinishing() || target.isDestroyed()
                    || !target.hasWindowFocus() || !ready(context)) return;
            new AlertDialog.Builder(target)
                .setTitle("Launcher update ready")
                .setMessage("A new Lumora release is downloaded and verified.")
                .setPositiveButton("Updates", (dialog, which) -> target
                    .startActivity(new Intent(target, UpdatesActivity.class)))
                .setNegativeButton("Later", null)
                .show();
        });
    }

    /**
     * If a check is already running, a second call returns at once without running its done
     * callback.
     */
    static synchronized void check(Context context, Runnable done) {
        if (!available(context)) {
            status("Lumora's separate update channel is not published yet.");
            // Even when updates are unavailable, done is still posted, so callers always get their
            // main-thread callback on this path.
            if (done != null) MAIN.post(done);
            return;
        }
        if (busy) return;
        busy = true;
        Context app = context.getApplicationContext();
        status("Checking for updates…");
        WORK.execute(() -> {
            // Downloads go to a separate part file, so a half-written package never sits under the
            // name that ready() checks; the finally block deletes it.
            File working = new File(app.getCacheDir(), "launcher-update.part");
            try {
                String token = SelnofenAccount.updateToken();
                JSONObject latest = AccountHttp.call(ENDPOINT, null, token);
                long build = latest.getLong("build");
                long size = latest.getLong("size");
                String display = latest.getString("version");
                String sha256 = latest.getString("sha256");
                // Any bad metadata throws into the catch: the build must be positive, the size
                // between 1 byte and 104,857,600 (100 MiB), the hash 64 lowercase hex characters,
                // and the version three dotted numbers such as "2.10.3".
                if (build <= 0 || size <= 0 || size > 100L * 1024L * 1024L
                        || !sha256.matches("[a-f0-9]{64}")
                        || !display.matches("[0-9]+\\.[0-9]+\\.[0-9]+"))
                    throw new IOException();
                PackageManager pm = app.getPackageManager();
                String packageName = app.getPackageName();
                PackageInfo installed = pm.getPackageInfo(packageName, 0);
                // An equal or older build means no update, so any cached package and its ready
                // mark are removed.
                if (build <= installed.getLongVersionCode()) {
                    readyBuild = 0;
                    app.getSharedPreferences("updates", Context.MODE_PRIVATE)
                        .edit().remove("readyBuild").apply();
                    apk(app).delete();
                    status("You're up to date (" + installed.versionName + ").");
                } else {
                    // A cached file with the advertised hash skips the download but is still
                    // checked by verify.
                    if (apk(app).isFile() && sha256.equals(hash(apk(app)))) {
                        verify(app, apk(app), build, display);
                    } else {
                        // Readiness is cleared before downloading, so an interrupted download
                        // cannot leave an old ready mark behind.
                        readyBuild = 0;
                        app.getSharedPreferences("updates", Context.MODE_PRIVATE)
                            .edit().remove("readyBuild").apply();
                        apk(app).delete();
                        status("Downloading " + display + "…");
                        download(token, working, size);
                        // The order matters: hash, then package and signer checks, and only then
                        // the rename, so the final file name appears only after every check has
                        // passed.
                        if (!sha256.equals(hash(working))) throw new IOException();
                        verify(app, working, build, display);
                        if (!working.renameTo(apk(app))) throw new IOException();
                    }
                    readyBuild = build;
                    app.getSharedPreferences("updates", Context.MODE_PRIVATE)
                        .edit().putLong("readyBuild", build).apply();
                    status("Version " + display + " is ready to install.");
                }
                // The normal timestamp is written only on the success path; the catch writes a
                // back-dated one.
                app.getSharedPreferences("updates", Context.MODE_PRIVATE)
                    .edit().putLong("checked", System.currentTimeMillis()).apply();
            } catch (Exception error) {
                readyBuild = 0;
                app.getSharedPreferences("updates", Context.MODE_PRIVATE)
                    .edit().remove("readyBuild").apply();
                apk(app).delete();
                status("Unable to check or download an update. Check your connection and Lumora sign-in, then retry.");
                // Now minus 5 hours against the 6-hour window in automatic allows a retry after
                // roughly one hour.
                app.getSharedPreferences("updates", Context.MODE_PRIVATE)
                    .edit().putLong("checked", System.currentTimeMillis()
                        - 5 * 60 * 60 * 1000L).apply();
            } finally {
                // After a successful rename there is nothing left to delete; busy is cleared
                // before the post, so done and the listener already see the check as finished.
                working.delete();
                busy = false;
                MAIN.post(() -> {
                    Listener active = listener.get();
                    if (active != null) active.changed();
                    if (done != null) done.run();
                });
            }
        });
    }

    /**
     * Streams the package into target and accepts only an HTTP 200 with a body of exactly the
     * advertised size; redirects are not followed, so a redirect response fails as a non-200 code.
     */
    private static void download(
            String token, File target, long size) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
            new URL(ENDPOINT + "/download").openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (connection.getResponseCode() != 200) throw new IOException();
            try (InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[32768];
                long total = 0;
                long notified = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Stops as soon as the body grows past the declared size, so an oversized
                    // response is never written in full.
                    if (total > size) throw new IOException();
                    output.write(buffer, 0, read);
                    if (total - notified > 1048576L) {
                        notified = total;
                        // Progress is reported after each further 1 MiB; for example, at
                        // 10,485,760 of 20,000,000 bytes the integer division gives 52%.
                        status("Downloading update… " + (total * 100 / size) + "%");
                    }
                }
                if (total != size) throw new IOException();
                // Flushes the file to storage before it is hashed and renamed.
                output.getFD().sync();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the whole file through SHA-256 and formats each byte as two lowercase hex digits,
     * giving the same 64-character form that check compares against.
     */
    private static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder builder = new StringBuilder();
        for (byte value : digest.digest())
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return builder.toString();
    }

    /**
     * Returns an empty set when the package info or its signing info is missing, so verify's
     * isEmpty test rejects that case.
     */
    private static Set<String> signers(PackageInfo info) {
        Set<String> result = new HashSet<>();
        if (info == null || info.signingInfo == null) return result;
        Signature[] values = info.signingInfo.getApkContentsSigners();
        for (Signature value : values) result.add(value.toCharsString());
        return result;
    }

    private static void verify(
            Context context, File file, long build, String display) throws Exception {
        PackageManager pm = context.getPackageManager();
        PackageInfo update = pm.getPackageArchiveInfo(
            file.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo current = pm.getPackageInfo(
            context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        // The archive must be this app's package, carry exactly the advertised version code and
        // name, be newer than the installed build, and be signed by the same non-empty set of
        // signers; set equality ignores the order of certificates.
        if (update == null || !context.getPackageName().equals(update.packageName)
                || update.getLongVersionCode() != build
                || build <= current.getLongVersionCode()
                || !display.equals(update.versionName)
                || signers(current).isEmpty()
                || !signers(current).equals(signers(update))) throw new IOException();
    }

    /**
     * Tries the package manager's answer first and then the app-op check; a missing service or any
     * runtime error counts as not allowed.
     */
    static boolean installPermission(Context context) {
        if (context.getPackageManager().canRequestPackageInstalls()) return true;
        AppOpsManager manager = (AppOpsManager)
            context.getSystemService(Context.APP_OPS_SERVICE);
        if (manager == null) return false;
        try {
            return manager.checkOpNoThrow(
                "android:request_install_packages", android.os.Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } catch (RuntimeException error) { return false; }
    }

    static void install(Activity activity) {
        if (!ready(activity)) return;
        // Without permission this only opens the per-app settings screen and returns, so install
        // has to be called again once the user comes back.
        if (!installPermission(activity)) {
            status("Allow installation from Lumora, then return here to continue.");
            try {
                activity.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())));
            } catch (ActivityNotFoundException error) {
                status("Open the TV security settings and allow installation from Lumora.");
            }
            return;
        }
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        // The URI uses the same file name as apk(), and the read grant lets the installer open it
        // through this app's ".updates" authority instead of reading the cache directory itself.
        intent.setDataAndType(
            Uri.parse("content://" + activity.getPackageName() + ".updates/launcher-update.apk"),
            "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException error) {
            status("The TV's package installer is unavailable.");
        }
    }
}
