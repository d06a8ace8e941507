// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// The stand-in player loads no media through a meter, so this one never has an estimate (the player
// reports the manifest transfer to its analytics listeners itself).
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {

    @Override
    public long getBitrateEstimate() {
        return NO_ESTIMATE;
    }
}
