package tv.selnofen.launcher;

import java.util.TimeZone;

final class Shaders {
    private Shaders() {}

    /**
     * Milliseconds since local midnight in the device zone; 07:30 gives 27,000,000. An unset time
     * (0) gives the fallback.
     */
    static long timeOfDay(long epochMs, long fallbackMs) {
        if (epochMs == 0) return fallbackMs;
        return Math.floorMod(epochMs + TimeZone.getDefault().getOffset(epochMs), 86_400_000L);
    }
}
