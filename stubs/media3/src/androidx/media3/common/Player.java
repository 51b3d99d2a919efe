// Stand-in for media3's Player: the calls and callbacks the app and PlayerView use.
package androidx.media3.common;

import androidx.media3.common.text.CueGroup;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;
    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;
    int TIMELINE_CHANGE_REASON_SOURCE_UPDATE = 1;

    interface Listener {
        default void onPlaybackParametersChanged(PlaybackParameters parameters) {}

        default void onTracksChanged(Tracks tracks) {}

        default void onMetadata(Metadata metadata) {}

        default void onTimelineChanged(Timeline timeline, int reason) {}

        default void onCues(CueGroup cueGroup) {}

        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}

        default void onRenderedFirstFrame() {}

        default void onPlaybackStateChanged(int state) {}

        default void onPlayerError(PlaybackException error) {}
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void setMediaItem(MediaItem mediaItem);

    void prepare();

    void release();

    int getPlaybackState();

    boolean getPlayWhenReady();

    void setPlayWhenReady(boolean playWhenReady);

    void play();

    void pause();

    boolean isPlaying();

    boolean isCurrentMediaItemLive();

    boolean isCurrentMediaItemSeekable();

    long getCurrentPosition();

    long getDuration();

    long getBufferedPosition();

    void seekTo(long positionMs);

    void seekToDefaultPosition();

    void seekBack();

    void seekForward();

    Tracks getCurrentTracks();

    TrackSelectionParameters getTrackSelectionParameters();

    void setTrackSelectionParameters(TrackSelectionParameters parameters);

    void setPlaybackSpeed(float speed);

    PlaybackParameters getPlaybackParameters();

    void setVolume(float volume);

    float getVolume();
}
