// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// Handed to data source factories. The stand-in loads no media, so the DASH source tells the media
// factory's listener of the manifest transfer instead (see DashMediaSource).
package com.google.android.exoplayer2.upstream;

public interface TransferListener {

    void onTransferEnd(int loadTimeMs, long bytesLoaded);
}
