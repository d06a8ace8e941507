// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// A DASH source that only holds its manifest Uri: the stand-in player decodes nothing, so the
// manifest is not fetched.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class DashMediaSource implements MediaSource {

    private final Uri manifestUri;

    private DashMediaSource(Uri manifestUri) {
        this.manifestUri = manifestUri;
    }

    public static final class Factory {

        private final DashChunkSource.Factory chunkSourceFactory;
        private final DataSource.Factory manifestDataSourceFactory;

        public Factory(DashChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
            this.chunkSourceFactory = chunkSourceFactory;
            this.manifestDataSourceFactory = manifestDataSourceFactory;
        }

        public DashMediaSource createMediaSource(Uri manifestUri) {
            return new DashMediaSource(manifestUri);
        }
    }
}
