// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {

    /**
     * Called by the stand-in player once its source is prepared. The stand-in decodes nothing, so
     * every renderer is offered no tracks.
     */
    public abstract void selectTracks(int rendererCount);
}
