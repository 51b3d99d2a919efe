// Stand-in for media3's MergingMediaSource: plays several sources as one item.
package androidx.media3.exoplayer.source;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class MergingMediaSource implements MediaSource {
    private final MediaSource[] sources;

    public MergingMediaSource(MediaSource... sources) {
        this.sources = sources;
    }

    @Override
    public List<InputStream> open() throws IOException {
        List<InputStream> streams = new ArrayList<>();
        try {
            for (MediaSource source : sources) streams.addAll(source.open());
        } catch (IOException e) {
            for (InputStream stream : streams) stream.close();
            throw e;
        }
        return streams;
    }
}
