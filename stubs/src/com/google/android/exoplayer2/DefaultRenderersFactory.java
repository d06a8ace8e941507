// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// No decoding here: the renderers are only their track types (video, audio, text, metadata).
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory implements RenderersFactory {

    public DefaultRenderersFactory(Context context) {
    }

    @Override
    public int[] getRendererTrackTypes() {
        return new int[] {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT, C.TRACK_TYPE_METADATA};
    }
}
