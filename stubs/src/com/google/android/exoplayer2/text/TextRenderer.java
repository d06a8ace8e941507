// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// Only the output interface of the text renderer; the stand-in player renders no text.
package com.google.android.exoplayer2.text;

public final class TextRenderer {

    public interface Output extends TextOutput {
    }

    private TextRenderer() {
    }
}
