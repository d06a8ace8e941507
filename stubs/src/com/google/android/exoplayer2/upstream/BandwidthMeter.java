// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {

    long NO_ESTIMATE = -1;

    /** Estimated bandwidth in bits per second, or NO_ESTIMATE. */
    long getBitrateEstimate();
}
