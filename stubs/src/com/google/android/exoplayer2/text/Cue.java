// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
package com.google.android.exoplayer2.text;

public class Cue {

    /** The cue's text, or null. */
    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }
}
