// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// Holds the DRM module, the licence callback and the listeners. The stand-in player opens no DRM
// session (it never reads the stream, so it never meets encrypted content), so no licence is asked
// for and no listener is called from here.
package com.google.android.exoplayer2.drm;

import android.os.Handler;

import java.util.HashMap;
import java.util.UUID;

public class DefaultDrmSessionManager<T> implements DrmSessionManager<T> {

    private final UUID uuid;
    private final ExoMediaDrm<T> mediaDrm;
    private final MediaDrmCallback callback;
    private final HashMap<String, String> optionalKeyRequestParameters;
    private Handler eventHandler;
    private DefaultDrmSessionEventListener eventListener;

    public DefaultDrmSessionManager(UUID uuid, ExoMediaDrm<T> mediaDrm, MediaDrmCallback callback,
            HashMap<String, String> optionalKeyRequestParameters) {
        this.uuid = uuid;
        this.mediaDrm = mediaDrm;
        this.callback = callback;
        this.optionalKeyRequestParameters = optionalKeyRequestParameters;
    }

    public final void addListener(Handler handler, DefaultDrmSessionEventListener eventListener) {
        this.eventHandler = handler;
        this.eventListener = eventListener;
    }
}
