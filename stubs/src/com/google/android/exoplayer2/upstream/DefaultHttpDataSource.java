// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// Does real HTTP with HttpURLConnection: GET, or POST when the DataSpec has a body. A non-2xx
// answer and any connection or read failure throw HttpDataSourceException.
package com.google.android.exoplayer2.upstream;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DefaultHttpDataSource implements HttpDataSource {

    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 8000;

    private final String userAgent;
    private final Map<String, String> requestProperties = new HashMap<>();
    private DataSpec dataSpec;
    private HttpURLConnection connection;
    private InputStream inputStream;
    private long bytesToRead;
    private long bytesRead;

    public DefaultHttpDataSource(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public void setRequestProperty(String name, String value) {
        requestProperties.put(name, value);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        bytesRead = 0;
        try {
            connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            // Unlike the library, the stub sends no Range or Accept-Encoding header, so the
            // DataSpec's position, length and gzip flag have no effect on the request.
            for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                connection.setRequestProperty(property.getKey(), property.getValue());
            }
            connection.setRequestProperty("User-Agent", userAgent);
            if (dataSpec.postBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(dataSpec.postBody.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(dataSpec.postBody);
                } finally {
                    out.close();
                }
            }
            int responseCode = connection.getResponseCode();
            // The library throws its InvalidResponseCodeException subclass here, which carries the
            // response code; the stub throws the base exception, with the code only in its
            // message.
            if (responseCode < 200 || responseCode > 299) {
                String message = "Response code: " + responseCode;
                closeConnection();
                throw new HttpDataSourceException(message, dataSpec);
            }
            inputStream = connection.getInputStream();
            long contentLength = connection.getContentLengthLong();
            bytesToRead = contentLength >= 0 ? contentLength : C.LENGTH_UNSET;
            return bytesToRead;
        } catch (HttpDataSourceException e) {
            throw e;
        } catch (IOException e) {
            closeConnection();
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri, e, dataSpec);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) {
            return 0;
        }
        if (bytesToRead != C.LENGTH_UNSET) {
            long remaining = bytesToRead - bytesRead;
            if (remaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            readLength = (int) Math.min(readLength, remaining);
        }
        int read;
        try {
            read = inputStream.read(buffer, offset, readLength);
        } catch (IOException e) {
            throw new HttpDataSourceException("Read failed from " + dataSpec.uri, e, dataSpec);
        }
        // The library throws EOFException when the stream ends before a known content length is
        // read; the stub reports end of input instead.
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        bytesRead += read;
        return read;
    }

    @Override
    public void close() throws IOException {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            throw new HttpDataSourceException("Close failed for " + dataSpec.uri, e, dataSpec);
        } finally {
            inputStream = null;
            closeConnection();
        }
    }

    private void closeConnection() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
