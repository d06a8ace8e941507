// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// Its estimate is the bitrate of the last transfer it was told of, NO_ESTIMATE before any.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {

    private long bitrateEstimate = NO_ESTIMATE;

    @Override
    public long getBitrateEstimate() {
        return bitrateEstimate;
    }

    @Override
    public void onTransferEnd(int loadTimeMs, long bytesLoaded) {
        bitrateEstimate = bytesLoaded * 8000 / Math.max(1, loadTimeMs);
    }
}
