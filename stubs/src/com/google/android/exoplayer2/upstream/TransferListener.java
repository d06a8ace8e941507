// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// Handed to data source factories; the stand-in data sources report no transfers to it.
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
}
