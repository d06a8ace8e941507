// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// Reads a DataSource as an InputStream; the source is opened on the first read.
package com.google.android.exoplayer2.upstream;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.InputStream;

public final class DataSourceInputStream extends InputStream {

    private final DataSource dataSource;
    private final DataSpec dataSpec;
    private boolean opened;
    private boolean closed;

    public DataSourceInputStream(DataSource dataSource, DataSpec dataSpec) {
        this.dataSource = dataSource;
        this.dataSpec = dataSpec;
    }

    @Override
    public int read() throws IOException {
        byte[] single = new byte[1];
        int length = read(single, 0, 1);
        return length == -1 ? -1 : single[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }
        // The stub opens only here, on the first read; the library class also has public open()
        // and bytesRead() methods.
        if (!opened) {
            dataSource.open(dataSpec);
            opened = true;
        }
        int read = dataSource.read(buffer, offset, length);
        return read == C.RESULT_END_OF_INPUT ? -1 : read;
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            dataSource.close();
        }
    }
}
