// Stand-in for media3's DefaultLoadControl: the plain player buffers nothing, so the sizes are not kept.
package androidx.media3.exoplayer;

public final class DefaultLoadControl implements LoadControl {
    public static final class Builder {
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs,
                int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
            return this;
        }

        public Builder setTargetBufferBytes(int bytes) {
            return this;
        }

        public Builder setPrioritizeTimeOverSizeThresholds(boolean value) {
            return this;
        }

        public DefaultLoadControl build() {
            return new DefaultLoadControl();
        }
    }
}
