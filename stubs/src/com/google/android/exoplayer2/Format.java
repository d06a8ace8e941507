// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// A track's format: only what the project reads.
package com.google.android.exoplayer2;

public final class Format {

    /** Bitrate in bits per second, or -1 if unknown. */
    public final int bitrate;
    public final String language;

    public Format(int bitrate, String language) {
        this.bitrate = bitrate;
        this.language = language;
    }
}
