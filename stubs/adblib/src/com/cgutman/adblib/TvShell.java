// Stand-in for the TV's own ADB shell (not an adblib class): answers HomeSwitch's commands from the device's state.
package com.cgutman.adblib;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** A TV: listens on 127.0.0.1 so that LocalAdb's socket connects; AdbConnection finds it by the port. */
public final class TvShell implements Closeable {
    private static final Map<Integer, TvShell> LISTENING = new ConcurrentHashMap<>();
    private static final String RESOLVE_HOME = "cmd package resolve-activity --brief -a "
            + "android.intent.action.MAIN -c android.intent.category.HOME";
    private static final String SETTINGS = "com.android.tv.settings/.MainSettings";

    /** The keys the user approved on the TV's authorization prompt. */
    public final Set<String> keys = ConcurrentHashMap.newKeySet();
    /** The packages disabled for user 0. */
    public final Set<String> disabled = ConcurrentHashMap.newKeySet();
    /** Told after each command the Home activity that the system resolves then, for the TV's package manager. */
    public volatile Consumer<String> resolves = home -> {};
    private final ServerSocket server;
    private final List<String> launchers = new ArrayList<>();
    private final String stock;
    private final boolean stockWins;
    private String home;

    /**
     * Listens on the port (0 for any). The TV's Home is stock, and launchers are its other installed
     * Home activities. When stockWins the stock Home keeps winning resolution while its package is
     * enabled, as some TVs do.
     */
    public TvShell(int port, boolean stockWins, String stock, String... launchers) throws IOException {
        this.stockWins = stockWins;
        this.stock = stock;
        home = stock;
        this.launchers.add(stock);
        this.launchers.addAll(Arrays.asList(launchers));
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        LISTENING.put(server.getLocalPort(), this);
    }

    public int port() {
        return server.getLocalPort();
    }

    static TvShell listeningOn(int port) {
        return LISTENING.get(port);
    }

    /** The user approves the prompt. */
    void authorize(String key) {
        keys.add(key);
    }

    /** The Home activity that the system resolves now. */
    public synchronized String home() {
        if (stockWins && !disabled.contains(packageOf(stock))) return stock;
        if (!disabled.contains(packageOf(home))) return home;
        for (String launcher : launchers) if (!disabled.contains(packageOf(launcher))) return launcher;
        return "com.android.tv.settings/.FallbackHome";
    }

    /** Runs "command; echo text:$?" as sh would: the command's output, then the echo with its exit status. */
    synchronized String run(String line) {
        int echo = line.lastIndexOf("; echo ");
        String[] result = execute((echo < 0 ? line : line.substring(0, echo)).trim());
        resolves.accept(home());
        String output = result[0].isEmpty() ? "" : result[0] + "\n";
        return echo < 0 ? output : output + line.substring(echo + 7).replace("$?", result[1]) + "\n";
    }

    private String[] execute(String command) {
        String last = command.substring(command.lastIndexOf(' ') + 1);
        if (command.equals("id -u")) return new String[] {"2000", "0"};
        if (command.equals(RESOLVE_HOME))
            return new String[] {"priority=0 preferredOrder=0 match=0x108000 specificIndex=-1 isDefault=true\n"
                    + home(), "0"};
        if (command.startsWith("cmd package query-activities --brief -a android.settings."))
            return new String[] {SETTINGS, "0"};
        if (command.startsWith("cmd package set-home-activity --user 0 ")) {
            if (!launchers.contains(last) || disabled.contains(packageOf(last)))
                return new String[] {"Error: " + last + " is not an enabled Home activity", "255"};
            home = last;
            return new String[] {"Success: Home activity set to " + last, "0"};
        }
        boolean installed = packageOf(SETTINGS).equals(last);
        for (String launcher : launchers) installed |= packageOf(launcher).equals(last);
        if (!installed && (command.startsWith("dumpsys package ") || command.startsWith("pm ")))
            return new String[] {"Unknown package: " + last, "255"};
        if (command.startsWith("dumpsys package "))
            return new String[] {"Packages:\n  Package [" + last + "]\n    User 0: installed=true enabled="
                    + (disabled.contains(last) ? 3 : 0), "0"};
        if (command.startsWith("pm disable-user --user 0 ")) {
            disabled.add(last);
            return new String[] {"Package " + last + " new state: disabled-user", "0"};
        }
        if (command.startsWith("pm enable --user 0 ")) {
            disabled.remove(last);
            return new String[] {"Package " + last + " new state: enabled", "0"};
        }
        return new String[] {"/system/bin/sh: " + command + ": not found", "127"};
    }

    private static String packageOf(String component) {
        return component.substring(0, component.indexOf('/'));
    }

    @Override
    public void close() throws IOException {
        LISTENING.remove(server.getLocalPort());
        server.close();
    }
}
