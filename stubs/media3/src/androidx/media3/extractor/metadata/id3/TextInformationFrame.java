// Stand-in for media3's TextInformationFrame: an ID3 text frame such as TIT2 (title).
package androidx.media3.extractor.metadata.id3;

import java.util.List;

public final class TextInformationFrame extends Id3Frame {
    public final List<String> values;

    public TextInformationFrame(String id, List<String> values) {
        super(id);
        this.values = values;
    }
}
