// Stand-in for media3's Format: what a track's container entry says about it.
package androidx.media3.common;

public final class Format {
    /** Unknown numbers are NO_VALUE. */
    public static final int NO_VALUE = -1;
    public static final int CUE_REPLACEMENT_BEHAVIOR_MERGE = 1;

    public final String sampleMimeType;
    public final String language;
    public final String label;
    /**
     * These five are fixed at NO_VALUE or null here, whereas media3 sets them per track through
     * Format.Builder.
     */
    public final Metadata metadata = null;
    public final int width;
    public final int height;
    public final int channelCount;
    public final int sampleRate = NO_VALUE;
    public final float frameRate = NO_VALUE;
    public final int bitrate = NO_VALUE;
    public final ColorInfo colorInfo = null;

    public Format(String sampleMimeType, String language, String label, int width, int height,
            int channelCount) {
        this.sampleMimeType = sampleMimeType;
        this.language = language;
        this.label = label;
        this.width = width;
        this.height = height;
        this.channelCount = channelCount;
    }
}
