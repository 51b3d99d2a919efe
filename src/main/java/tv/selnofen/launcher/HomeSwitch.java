/*
 * Switches Home through shell commands sent over a Shell, and keeps a Store record that is enough
 * to undo the switch. activate saves the current Home as the original and selects Selnofen's
 * HomeActivity. If the system refuses and the user allowed it, activate disables a listed stock
 * launcher that serves neither network settings nor TV input, then retries; any failure rolls back
 * through restore. restore re-enables a recorded disabled package, re-selects the original, checks
 * the resolved Home and clears the record only once that check passes. Both require
 * launcherEnabled and a shell running as user id 2000.
 */
package tv.selnofen.launcher;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Changes Home through an ADB shell and keeps a restore path.
 */
final class HomeSwitch {
    static final String PACKAGE = "tv.selnofen.launcher";
    static final String COMPONENT = PACKAGE + "/.HomeActivity";
    /**
     * Asks the package manager which activity resolves MAIN/HOME; the brief output is parsed by
     * component().
     */
    static final String QUERY = "cmd package resolve-activity --brief -a " +
            "android.intent.action.MAIN" + " -c " + "android.intent.category.HOME";
    /**
     * Only these packages may ever be disabled; both activate and restore check against this set.
     */
    private static final Set<String> STOCK = new HashSet<>(Arrays.asList(
            "com.google.android.tvlauncher",
            "com.google.android.apps.tv.launcherx",
            "com.google.android.leanbacklauncher",
            "com.mitv.tvhome"));

    interface Shell { String run(String command) throws Exception; }

    interface Store {
        Record read();
        void write(Record record) throws Exception;
        void clear() throws Exception;
    }

    static final class Record {
        final String original;
        final String disabled;
        Record(String original, String disabled) {
            this.original = original;
            this.disabled = disabled;
        }
    }

    private final Shell shell;
    private final Store store;
    private final boolean launcherEnabled;

    HomeSwitch(Shell shell, Store store) {this(shell, store, true);}

    HomeSwitch(Shell shell, Store store, boolean launcherEnabled) {
        this.shell = shell;
        this.store = store;
        this.launcherEnabled = launcherEnabled;
    }

    /**
     * Returns the first trimmed line shaped like package/class, e.g. "com.a.b/.Main", or "" if
     * none; component(x).equals(x) therefore holds only for one well-formed component and serves
     * as a validator.
     */
    static String component(String output) {
        for (String raw : output.split("\\r?\\n")) {
            String line = raw.trim();
            if (line.matches("[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)+/" +
                    "[A-Za-z0-9_.]+")) return line;
        }
        return "";
    }

    static String packageOf(String component) {
        return component.contains("/")
                ? component.substring(0, component.indexOf('/')) : "";
    }

    /**
     * Turns the short form into the full form, e.g. "tv.selnofen.launcher/.HomeActivity" becomes
     * "tv.selnofen.launcher/tv.selnofen.launcher.HomeActivity"; comparisons expand both sides so
     * either form matches.
     */
    static String expanded(String component) {
        return component.replace("/.", "/" + packageOf(component) + ".");
    }

    static boolean isSelnofen(String component) {
        return COMPONENT.equals(component) || (PACKAGE + "/" + PACKAGE + ".HomeActivity").equals(component);
    }

    /**
     * Rejects blank or malformed values, Selnofen itself, framework, settings and setup packages,
     * resolver or fallback screens and anything whose lowercase form contains factory or
     * setupwizard.
     */
    static boolean validOriginal(String component) {
        String pkg = packageOf(component);
        return component(component).equals(component) && !component.isEmpty()
                && !isSelnofen(component)
                && !pkg.equals("android")
                && !pkg.equals("com.android.settings")
                && !pkg.equals("com.android.tv.settings")
                && !pkg.equals("com.android.provision")
                && !pkg.equals("com.google.android.tungsten.setupwraith")
                && !component.contains("ResolverActivity")
                && !component.contains("FallbackHome")
                && !component.toLowerCase(Locale.ROOT)
                    .matches(".*(factory|setupwizard).*");
    }

    private void requireShell() throws Exception {
        if (!"2000".equals(shell.run("id -u").trim()))
            throw new java.io.IOException("A TV debugging connection is required.");
    }

    String current() throws Exception {return component(shell.run(QUERY));}

    private void select(String component) throws Exception {
        // Validation keeps anything other than a single component out of the shell command string.
        if (!component(component).equals(component))
            throw new java.io.IOException("Invalid Home component.");
        shell.run("cmd package set-home-activity --user 0 " + component);
    }

    void activate(boolean allowDisable) throws Exception {
        if (!launcherEnabled) throw new java.io.IOException(
                "Home switching is unavailable in the standalone TV app.");
        requireShell();
        String home = current();
        // When Selnofen is already Home, nothing is changed and no record is written.
        if (!isSelnofen(home)) {
            if (!validOriginal(home)) throw new java.io.IOException(
                    "Choose an original Home in system settings first.");
            Record pending = store.read();
            // An existing record blocks a new handover unless it names the same original and
            // records no disabled package.
            if (pending != null && (!expanded(pending.original)
                    .equals(expanded(home)) || !pending.disabled.isEmpty()))
                throw new java.io.IOException(
                        "Restore the saved Home before starting a new handover.");
            // The record is written before any change, so a failed write stops activate while Home
            // is untouched.
            store.write(new Record(home, ""));
            try {
                select(COMPONENT);
                if (!isSelnofen(current())) {
                    String pkg = packageOf(home);
                    if (!allowDisable || !STOCK.contains(pkg))
                        throw new java.io.IOException(
                                "This TV did not accept the Home change. Use system Home settings.");
                    String wifi = shell.run("cmd package query-activities --brief -a "
                            + "android.settings.WIFI_SETTINGS");
                    String wireless = shell.run("cmd package query-activities --brief -a "
                            + "android.settings.WIRELESS_SETTINGS");
                    String dump = shell.run("dumpsys package " + pkg);
                    // The package is kept enabled if it handles Wi-Fi or wireless settings or
                    // mentions the TV input hardware permission.
                    if (wifi.contains(pkg + "/") || wireless.contains(pkg + "/")
                            || dump.contains("android.permission.TV_INPUT_HARDWARE"))
                        throw new java.io.IOException("The original Home also provides network or TV input services. It will stay enabled.");
                    // The disabled package is recorded before disabling it, so restore can
                    // re-enable it even if a later step fails.
                    store.write(new Record(home, pkg));
                    shell.run("pm disable-user --user 0 " + pkg);
                    select(COMPONENT);
                    if (!isSelnofen(current()))
                        throw new java.io.IOException("Selnofen did not become the default Home.");
                }
            } catch (Exception ex) {
                // Rolls back; if the rollback also fails, the record stays and the user is told to
                // restore later, otherwise the original error is rethrown.
                try {restore();
                } catch (Exception rollback) {
                    throw new java.io.IOException("Home change failed. Reconnect and " +
                            "use Restore original Home; recovery information is saved.");
                }
                throw ex;
            }
        }
    }

    void restore() throws Exception {
        if (!launcherEnabled) throw new java.io.IOException(
                "Home switching is unavailable in the standalone TV app.");
        requireShell();
        Record pending = store.read();
        if (pending == null) throw new java.io.IOException("No previous Home is saved.");
        if (!validOriginal(pending.original))
            throw new java.io.IOException("The saved Home is invalid. Use system Home settings.");
        if (!pending.disabled.isEmpty()) {
            // Only a stock package that is also the original's own package is ever re-enabled from
            // a record.
            if (!STOCK.contains(pending.disabled)
                    || !packageOf(pending.original).equals(pending.disabled))
                throw new java.io.IOException("The saved restore record is invalid.");
            shell.run("pm enable --user 0 " + pending.disabled);
        }
        select(pending.original);
        String resolved = current();
        // Compared in expanded form; on mismatch the record is kept so Restore can be tried again.
        if (!expanded(resolved).equals(expanded(pending.original)))
            throw new java.io.IOException("Restore could not be verified. Recovery information is retained.");
        store.clear();
    }
}
