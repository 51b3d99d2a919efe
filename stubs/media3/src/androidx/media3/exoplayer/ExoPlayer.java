// Stand-in for media3's ExoPlayer: the Player the app builds, with its extra calls.
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.AudioDeviceInfo;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

public interface ExoPlayer extends Player {
    void setMediaSource(MediaSource mediaSource);

    void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus);

    void setPreferredAudioDevice(AudioDeviceInfo audioDeviceInfo);

    void setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy);

    void addAnalyticsListener(AnalyticsListener listener);

    Format getVideoFormat();

    Format getAudioFormat();

    final class Builder {
        private final Context context;
        private final RenderersFactory renderersFactory;
        private MediaSource.Factory mediaSourceFactory;
        private long seekBackIncrementMs = 5_000;
        private long seekForwardIncrementMs = 15_000;

        public Builder(Context context, RenderersFactory renderersFactory) {
            this.context = context;
            this.renderersFactory = renderersFactory;
        }

        public Builder setSeekBackIncrementMs(long value) {
            seekBackIncrementMs = value;
            return this;
        }

        public Builder setSeekForwardIncrementMs(long value) {
            seekForwardIncrementMs = value;
            return this;
        }

        public Builder setMediaSourceFactory(MediaSource.Factory value) {
            mediaSourceFactory = value;
            return this;
        }

        /** The plain player buffers nothing, so it has no use for a load control. */
        public Builder setLoadControl(LoadControl loadControl) {
            return this;
        }

        /**
         * This Builder may build any number of players, while media3's Builder throws on a second
         * build.
         */
        public ExoPlayer build() {
            return new ExoPlayerImpl(renderersFactory, mediaSourceFactory != null
                    ? mediaSourceFactory : new DefaultMediaSourceFactory(context),
                    seekBackIncrementMs, seekForwardIncrementMs);
        }
    }
}
