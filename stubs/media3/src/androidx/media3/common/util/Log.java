// Stand-in for media3's Log: the stand-ins log nothing, so the level has nothing to silence.
package androidx.media3.common.util;

public final class Log {
    public static final int LOG_LEVEL_OFF = Integer.MAX_VALUE;

    private Log() {}

    public static void setLogLevel(int level) {}
}
