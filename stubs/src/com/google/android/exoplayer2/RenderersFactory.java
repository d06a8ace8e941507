// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
package com.google.android.exoplayer2;

public interface RenderersFactory {

    /** The track type (C.TRACK_TYPE_*) of each renderer, in renderer-index order. */
    int[] getRendererTrackTypes();
}
