// Stand-in for media3's AnalyticsListener: the plain player reports the video decoder it initialised.
package androidx.media3.exoplayer.analytics;

public interface AnalyticsListener {
    final class EventTime {}

    default void onVideoDecoderInitialized(EventTime eventTime, String decoderName,
            long initializedTimestampMs, long initializationDurationMs) {}
}
