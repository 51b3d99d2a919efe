// Stand-in for media3's DefaultHttpDataSource: an HttpURLConnection with the factory's settings.
package androidx.media3.datasource;

import androidx.media3.common.PlaybackException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class DefaultHttpDataSource implements DataSource {
    private final Factory settings;

    private DefaultHttpDataSource(Factory settings) {
        this.settings = settings;
    }

    @Override
    public InputStream open(String uri) throws IOException {
        HttpURLConnection connection;
        int status;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(settings.connectTimeoutMs);
            connection.setReadTimeout(settings.readTimeoutMs);
            if (settings.userAgent != null)
                connection.setRequestProperty("User-Agent", settings.userAgent);
            for (Map.Entry<String, String> header : settings.properties.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
            status = connection.getResponseCode();
        } catch (SocketTimeoutException e) {
            throw new DataSourceException("Timed out: " + uri, e,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT);
        } catch (IOException e) {
            throw new DataSourceException("Cannot connect: " + uri, e,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        }
        if (status < 200 || status > 299) {
            connection.disconnect();
            // Any status outside 200 to 299 gives a plain DataSourceException here, while media3
            // throws its InvalidResponseCodeException, which also carries the status and the
            // response headers.
            throw new DataSourceException("HTTP " + status + ": " + uri, null,
                    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
        }
        return new BufferedInputStream(connection.getInputStream());
    }

    public static final class Factory implements DataSource.Factory {
        private String userAgent;
        private int connectTimeoutMs = 8_000;
        private int readTimeoutMs = 8_000;
        private final Map<String, String> properties = new HashMap<>();

        public Factory setUserAgent(String value) {
            userAgent = value;
            return this;
        }

        public Factory setConnectTimeoutMs(int value) {
            connectTimeoutMs = value;
            return this;
        }

        public Factory setReadTimeoutMs(int value) {
            readTimeoutMs = value;
            return this;
        }

        public Factory setDefaultRequestProperties(Map<String, String> value) {
            properties.clear();
            properties.putAll(value);
            return this;
        }

        @Override
        public DataSource createDataSource() {
            // The data source keeps the factory itself and reads its fields on each open, so later
            // setter calls still apply, while media3 copies the user agent and timeouts when it
            // creates the source.
            return new DefaultHttpDataSource(this);
        }
    }
}
