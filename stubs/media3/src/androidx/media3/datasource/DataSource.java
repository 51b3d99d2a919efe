// Stand-in for media3's DataSource: opens a URL and reads it from the start.
package androidx.media3.datasource;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
    InputStream open(String uri) throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
