// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
package com.google.android.exoplayer2.drm;

public final class FrameworkMediaCrypto {

    private FrameworkMediaCrypto() {
    }
}
