// Stand-in for media3's DefaultMediaSourceFactory: a source reads the item's URL through the data source.
package androidx.media3.exoplayer.source;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.extractor.text.SubtitleParser;

import java.util.Collections;

public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    private DataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(Context context) {
        this(new DefaultHttpDataSource.Factory());
    }

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    public DefaultMediaSourceFactory setDataSourceFactory(DataSource.Factory value) {
        dataSourceFactory = value;
        return this;
    }

    /** The plain player shows a text track's lines as they are, so it has nothing to hand a parser. */
    public DefaultMediaSourceFactory setSubtitleParserFactory(SubtitleParser.Factory factory) {
        return this;
    }

    @Override
    public MediaSource createMediaSource(MediaItem mediaItem) {
        DataSource.Factory data = dataSourceFactory;
        return () -> Collections.singletonList(data.createDataSource().open(mediaItem.uri));
    }
}
