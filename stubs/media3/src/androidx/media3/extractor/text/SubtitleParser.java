// Stand-in for media3's SubtitleParser: turns subtitle bytes into timed cues.
package androidx.media3.extractor.text;

import androidx.media3.common.Format;
import androidx.media3.common.util.Consumer;

public interface SubtitleParser {
    /**
     * This is empty here, while media3's holds a start time and whether earlier cues are wanted.
     */
    final class OutputOptions {}

    interface Factory {
        boolean supportsFormat(Format format);

        int getCueReplacementBehavior(Format format);

        SubtitleParser create(Format format);
    }

    void parse(byte[] data, int offset, int length, OutputOptions outputOptions, Consumer<CuesWithTiming> output);

    void reset();

    int getCueReplacementBehavior();
}
