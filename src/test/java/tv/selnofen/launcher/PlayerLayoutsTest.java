package tv.selnofen.launcher;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.TextView;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerLayoutsTest {
    private static final int[] BOTH = {androidx.media3.ui.R.id.exo_rew, androidx.media3.ui.R.id.exo_play_pause,
            androidx.media3.ui.R.id.exo_ffwd, androidx.media3.ui.R.id.exo_audio_track,
            androidx.media3.ui.R.id.exo_settings, R.id.selnofen_subtitles, R.id.selnofen_subtitle_sync,
            R.id.selnofen_subtitle_settings};
    private static final int[] PARITY = {R.id.selnofen_player_close, R.id.selnofen_player_restart,
            R.id.selnofen_player_settings, R.id.selnofen_player_speed, R.id.selnofen_player_aspect,
            R.id.selnofen_player_info, R.id.selnofen_player_sources, R.id.selnofen_player_quality,
            R.id.selnofen_player_episodes, R.id.selnofen_player_chapters, R.id.selnofen_player_grab,
            R.id.selnofen_player_segments, R.id.selnofen_player_previous, R.id.selnofen_player_next};
    private static final int[] PARITY_TEXTS = {R.id.selnofen_player_metadata, R.id.selnofen_player_ends,
            R.id.selnofen_player_sleep};

    private static PlayerView inflate(int layout) {
        return (PlayerView) LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.Selnofen_Home)).inflate(layout, null);
    }

    @Test
    public void bothLayoutsHoldEveryViewThePlayerLooksUp() {
        for (int layout : new int[] {R.layout.selnofen_player_view, R.layout.selnofen_player_parity_view}) {
            PlayerView video = inflate(layout);
            // The focus loop shows each control's content description as the action label.
            for (int id : BOTH) assertNotNull(video.findViewById(id).getContentDescription());
            assertTrue(video.findViewById(R.id.selnofen_player_title) instanceof TextView);
            assertTrue(video.findViewById(R.id.selnofen_player_action_label) instanceof TextView);
            assertNotNull(video.findViewById(androidx.media3.ui.R.id.exo_bottom_bar));
            assertTrue(video.findViewById(androidx.media3.ui.R.id.exo_progress) instanceof DefaultTimeBar);
        }
        PlayerView parity = inflate(R.layout.selnofen_player_parity_view);
        assertTrue(parity.findViewById(androidx.media3.ui.R.id.exo_progress) instanceof PlayerTimelineView);
        for (int id : PARITY) assertNotNull(parity.findViewById(id));
        for (int id : PARITY_TEXTS) assertTrue(parity.findViewById(id) instanceof TextView);
    }
}
