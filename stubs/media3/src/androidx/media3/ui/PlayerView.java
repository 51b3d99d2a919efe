// Stand-in for media3's PlayerView: an empty video surface and the controller from app:controller_layout_id.
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    public static final int SHOW_BUFFERING_WHEN_PLAYING = 1;

    public interface ControllerVisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    private final SurfaceView surface;
    private final SubtitleView subtitles;
    private final View controller;
    private final Runnable hide = this::hideController;
    private final Runnable progress = this::updateProgress;
    /**
     * This listener handles only playback state and play-when-ready changes; media3's view also
     * passes cues to its SubtitleView and reacts to video size, which is not done here.
     */
    private final Player.Listener listener = new Player.Listener() {
        @Override public void onPlaybackStateChanged(int state) { maybeShowController(); }

        @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) { maybeShowController(); }
    };
    private Player player;
    private boolean useController = true;
    private boolean controllerAutoShow = true;
    private int showTimeoutMs = 5000;
    private ControllerVisibilityListener visibilityListener;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
        surface = new SurfaceView(context);
        addView(surface, new LayoutParams(-1, -1));
        subtitles = new SubtitleView(context);
        addView(subtitles, new LayoutParams(-1, -1));
        // Only controller_layout_id is read from the XML attributes, while media3 also reads
        // attributes such as use_controller, show_timeout and resize_mode.
        int layout = 0;
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++)
            if (attrs.getAttributeName(i).equals("controller_layout_id")) layout = attrs.getAttributeResourceValue(i, 0);
        // Without that attribute there is no controller at all, unlike media3, which then inflates
        // its default controller layout.
        controller = layout == 0 ? null : LayoutInflater.from(context).inflate(layout, this, false);
        if (controller == null) return;
        controller.setVisibility(GONE);
        addView(controller, new LayoutParams(-1, -1));
        click(R.id.exo_play_pause, () -> {
            if (player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED) {
                player.pause();
            } else {
                // An idle player is not prepared here, unlike media3's button, which calls
                // prepare() before playing.
                if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
                player.play();
            }
        });
        click(R.id.exo_rew, () -> player.seekBack());
        click(R.id.exo_ffwd, () -> player.seekForward());
        View bar = findViewById(R.id.exo_progress);
        if (bar instanceof TimeBar) ((TimeBar) bar).addListener(new TimeBar.OnScrubListener() {
            @Override public void onScrubStart(TimeBar timeBar, long position) { removeCallbacks(hide); }

            @Override public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
                if (player != null && !canceled) player.seekTo(position);
                showController();
            }
        });
    }

    private void click(int id, Runnable action) {
        View button = findViewById(id);
        if (button != null) button.setOnClickListener(view -> {
            if (player != null) action.run();
            showController();
        });
    }

    public void setPlayer(Player value) {
        // No looper check is made here, while media3 requires this call and the player's
        // application looper to be on the main thread.
        if (player != null) player.removeListener(listener);
        player = value;
        if (player != null) player.addListener(listener);
    }

    public void setUseController(boolean value) {
        useController = value;
        if (!value) hideController();
    }

    public void setControllerAutoShow(boolean value) {
        controllerAutoShow = value;
    }

    /** 0 keeps the controller up until it is hidden. */
    public void setControllerShowTimeoutMs(int value) {
        showTimeoutMs = value;
        if (isControllerFullyVisible()) showController();
    }

    public void setControllerVisibilityListener(ControllerVisibilityListener value) {
        visibilityListener = value;
    }

    public SubtitleView getSubtitleView() {
        return subtitles;
    }

    public View getVideoSurfaceView() {
        return surface;
    }

    // The controller layouts have no subtitle, next or previous button, no buffering spinner, and
    // there is no picture to resize.
    public void setShowSubtitleButton(boolean show) {}

    public void setShowNextButton(boolean show) {}

    public void setShowPreviousButton(boolean show) {}

    public void setShowBuffering(int showBuffering) {}

    public void setResizeMode(int resizeMode) {}

    public void setShowRewindButton(boolean show) {
        show(R.id.exo_rew, show);
    }

    public void setShowFastForwardButton(boolean show) {
        show(R.id.exo_ffwd, show);
    }

    private void show(int id, boolean show) {
        View button = findViewById(id);
        if (button != null) button.setVisibility(show ? VISIBLE : GONE);
    }

    public boolean isControllerFullyVisible() {
        return controller != null && controller.getVisibility() == VISIBLE;
    }

    /** Shows the controller and restarts its hide timeout, unless playback waits for the user. */
    public void showController() {
        if (!useController || controller == null) return;
        if (!isControllerFullyVisible()) {
            controller.setVisibility(VISIBLE);
            View play = findViewById(R.id.exo_play_pause);
            if (play != null && !controller.hasFocus()) play.requestFocus();
            if (visibilityListener != null) visibilityListener.onVisibilityChanged(VISIBLE);
        }
        removeCallbacks(hide);
        if (showTimeoutMs > 0 && !waitsForUser()) postDelayed(hide, showTimeoutMs);
        updateProgress();
    }

    public void hideController() {
        removeCallbacks(hide);
        removeCallbacks(progress);
        if (!isControllerFullyVisible()) return;
        boolean focused = controller.hasFocus();
        controller.setVisibility(GONE);
        if (focused) requestFocus();
        if (visibilityListener != null) visibilityListener.onVisibilityChanged(GONE);
    }

    private boolean waitsForUser() {
        return controllerAutoShow && (player == null || !player.getPlayWhenReady()
                || player.getPlaybackState() == Player.STATE_IDLE
                || player.getPlaybackState() == Player.STATE_ENDED);
    }

    private void maybeShowController() {
        if (waitsForUser() || isControllerFullyVisible()) showController();
    }

    /** Copies the player's times to the time bar once a second while the controller shows. */
    private void updateProgress() {
        removeCallbacks(progress);
        View bar = findViewById(R.id.exo_progress);
        if (player == null || !isControllerFullyVisible() || !(bar instanceof TimeBar)) return;
        ((TimeBar) bar).setDuration(Math.max(0, player.getDuration()));
        ((TimeBar) bar).setPosition(player.getCurrentPosition());
        ((TimeBar) bar).setBufferedPosition(player.getBufferedPosition());
        postDelayed(progress, 1000);
    }

    /** A D-pad key first only shows the controller; keys handled inside restart its timeout. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        boolean dpad = key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
                || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
                || key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER;
        if (dpad && useController && controller != null && !isControllerFullyVisible()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) showController();
            return true;
        }
        boolean handled = super.dispatchKeyEvent(event);
        if (handled || dpad) showController();
        return handled;
    }
}
