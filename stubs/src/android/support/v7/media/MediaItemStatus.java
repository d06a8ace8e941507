// Stand-in for the support library's mediarouter MediaItemStatus (mediarouter-v7 is not among
// the served support 27 libraries): the playback state, position and duration of a remote item,
// read from a control request's result bundle.
package android.support.v7.media;

import android.os.Bundle;

public final class MediaItemStatus {

    static final String KEY_PLAYBACK_STATE = "playbackState";
    static final String KEY_CONTENT_POSITION = "contentPosition";
    static final String KEY_CONTENT_DURATION = "contentDuration";

    private final Bundle bundle;

    private MediaItemStatus(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Null for a null bundle or one that carries no playback state.
     */
    public static MediaItemStatus fromBundle(Bundle bundle) {
        if (bundle == null || !bundle.containsKey(KEY_PLAYBACK_STATE)) {
            return null;
        }
        return new MediaItemStatus(bundle);
    }

    public int getPlaybackState() {
        return bundle.getInt(KEY_PLAYBACK_STATE);
    }

    /**
     * Milliseconds; -1 when unknown.
     */
    public long getContentPosition() {
        return bundle.getLong(KEY_CONTENT_POSITION, -1);
    }

    /**
     * Milliseconds; -1 when unknown.
     */
    public long getContentDuration() {
        return bundle.getLong(KEY_CONTENT_DURATION, -1);
    }
}
