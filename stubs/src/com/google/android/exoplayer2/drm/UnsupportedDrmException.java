// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
package com.google.android.exoplayer2.drm;

public final class UnsupportedDrmException extends Exception {

    /** The device does not support the requested DRM scheme. */
    public static final int REASON_UNSUPPORTED_SCHEME = 1;

    public final int reason;

    public UnsupportedDrmException(int reason) {
        super("Unsupported DRM, reason " + reason);
        this.reason = reason;
    }
}
