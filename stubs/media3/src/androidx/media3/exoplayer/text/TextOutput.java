// Stand-in for media3's TextOutput: where a text renderer sends its cues. The plain player's output also gives the
// renderer the lines of the selected text track, which media3 would feed it from the stream.
package androidx.media3.exoplayer.text;

import androidx.media3.common.text.CueGroup;
import androidx.media3.extractor.mkv.MatroskaExtractor;

import java.util.List;

public interface TextOutput {
    void onCues(CueGroup cueGroup);

    List<MatroskaExtractor.Line> selectedLines();
}
