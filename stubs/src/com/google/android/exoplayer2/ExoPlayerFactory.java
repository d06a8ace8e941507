// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /** drmSessionManager may be null. */
    public static SimpleExoPlayer newSimpleInstance(RenderersFactory renderersFactory,
            TrackSelector trackSelector, LoadControl loadControl,
            DrmSessionManager<FrameworkMediaCrypto> drmSessionManager) {
        return new SimpleExoPlayer(renderersFactory, trackSelector);
    }
}
