// Stand-in for media3's TimeBar: a progress bar that reports scrubbing.
package androidx.media3.ui;

public interface TimeBar {
    /**
     * Media3 declares these abstract; here they default empty.
     */
    interface OnScrubListener {
        default void onScrubStart(TimeBar timeBar, long position) {}

        default void onScrubMove(TimeBar timeBar, long position) {}

        default void onScrubStop(TimeBar timeBar, long position, boolean canceled) {}
    }

    void addListener(OnScrubListener listener);

    void setDuration(long duration);

    void setPosition(long position);

    void setBufferedPosition(long bufferedPosition);
}
