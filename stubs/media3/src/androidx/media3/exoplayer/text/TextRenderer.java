// Stand-in for media3's TextRenderer: shows the line of the selected text track that covers the position.
package androidx.media3.exoplayer.text;

import android.os.Looper;

import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.extractor.mkv.MatroskaExtractor;

import java.util.Collections;

public final class TextRenderer implements Renderer {
    private final TextOutput output;
    private MatroskaExtractor.Line shown;

    public TextRenderer(TextOutput output, Looper outputLooper) {
        this.output = output;
    }

    /** Hands the output the line that covers the position, or no cue, when that changes. */
    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
        MatroskaExtractor.Line line = null;
        for (MatroskaExtractor.Line candidate : output.selectedLines())
            if (candidate.startUs <= positionUs && positionUs < candidate.startUs + candidate.durationUs) line = candidate;
        if (line == shown) return;
        shown = line;
        output.onCues(new CueGroup(line == null ? Collections.emptyList()
                : Collections.singletonList(new Cue.Builder().setText(line.text).build())));
    }
}
