/*
 * Describes one selectable audio track by renderer, group and track index plus language, reusing
 * all storage, naming and equality logic from BaseTrack. The two- and three-argument constructors
 * fix the renderer and group index at -1. DISABLED_TRACK is a shared marker whose indices are all
 * -1.
 */
package com.selsatia.client.integrationlayer.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class AudioTrack extends BaseTrack {
    public static final AudioTrack DISABLED_TRACK = new AudioTrack(-1, -1, -1, "disabled", "disabled");
    /**
     * Read from DISABLED_TRACK, so it is -1. It must stay below that field, because static
     * initializers run in textual order.
     */
    public static final int DISABLED_TRACK_ID = DISABLED_TRACK.getRendererIndex();

    public AudioTrack(int trackIndex, @NonNull String languageCode) {
        super(-1, -1, trackIndex, languageCode);
    }

    public AudioTrack(int trackIndex, @NonNull String languageCode, @NonNull String languageName) {
        super(-1, -1, trackIndex, languageCode, languageName);
    }

    public AudioTrack(int rendererIndex, int groupIndex, int trackIndex, @NonNull String languageCode, @NonNull String languageName) {
        super(rendererIndex, groupIndex, trackIndex, languageCode, languageName);
    }

    public AudioTrack(int rendererIndex, int groupIndex, int trackIndex, @Nullable String languageCode) {
        super(rendererIndex, groupIndex, trackIndex, languageCode);
    }
}
