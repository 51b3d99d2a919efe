// Stand-in for media3's MediaSource: the streams the player opens for one item.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface MediaSource {
    /** Opens every stream of this source, read from the start; a merged source has several. */
    List<InputStream> open() throws IOException;

    interface Factory {
        MediaSource createMediaSource(MediaItem mediaItem);
    }
}
