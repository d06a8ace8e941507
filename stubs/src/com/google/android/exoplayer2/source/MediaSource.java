// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// A source the stand-in player prepares: it loads what describes the stream (off the player's
// thread) and tells the player its timeline and its track groups, or the error that stopped it.
package com.google.android.exoplayer2.source;

import android.os.Handler;

import com.google.android.exoplayer2.Timeline;

import java.io.IOException;

public interface MediaSource {

    interface SourceInfoRefreshListener {

        void onSourceInfoRefreshed(Timeline timeline, Object manifest, TrackGroupArray trackGroups);

        /** What loading the stream's description took: the transfer the bandwidth estimate is made from. */
        void onLoadCompleted(int loadTimeMs, long bytesLoaded);

        void onSourceError(IOException error);
    }

    /** Starts loading; the listener is called on the handler's thread. */
    void prepareSource(Handler handler, SourceInfoRefreshListener listener);

    /** Stops any loading; the listener is not called afterwards. */
    void releaseSource();
}
