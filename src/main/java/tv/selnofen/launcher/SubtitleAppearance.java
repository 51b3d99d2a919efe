/*
 * Pushes preferences and the bottom position onto a StyledSubtitleView, and offers a cue filter
 * that keeps bitmap cues as they are and merges every non-empty text cue, newline-separated, into
 * one centred cue placed after them.
 */
package tv.selnofen.launcher;

import android.text.Layout;

import androidx.media3.common.text.Cue;

import java.util.ArrayList;
import java.util.List;

final class SubtitleAppearance {
	static void apply(StyledSubtitleView view, SubtitlePreferences preferences, float scale) {
		view.setAppearance(preferences, scale);
		// bottomFraction uses the custom margin when one is set, otherwise the preset position.
		view.setBottomPaddingFraction(preferences.bottomFraction());
	}

	static List<Cue> cues(List<Cue> input) {
		List<Cue> output = new ArrayList<>();
		StringBuilder text = new StringBuilder();
		for (Cue cue : input) {
			if (cue.bitmap != null) output.add(cue);
			else if (cue.text != null && cue.text.length() != 0) {
				if (text.length() > 0) text.append('\n');
				text.append(cue.text);
			}
		}
		// All text cues are merged into one centered cue; bitmap cues stay separate.
		if (text.length() > 0) {
			output.add(new Cue.Builder().setText(text.toString()).setTextAlignment(Layout.Alignment.ALIGN_CENTER).build());
		}
		return output;
	}
}
