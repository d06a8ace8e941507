// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// Only network (http/https) sources are needed here, so the data sources come from the base factory.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final TransferListener listener;
    private final DataSource.Factory baseDataSourceFactory;

    /** The listener may be null. */
    public DefaultDataSourceFactory(Context context, TransferListener listener,
            DataSource.Factory baseDataSourceFactory) {
        this.listener = listener;
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    public TransferListener getTransferListener() {
        return listener;
    }

    @Override
    public DataSource createDataSource() {
        return baseDataSourceFactory.createDataSource();
    }
}
