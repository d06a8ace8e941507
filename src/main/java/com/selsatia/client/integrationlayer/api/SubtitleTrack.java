/*
 * Describes one selectable subtitle track, inheriting index, language and equality handling from
 * BaseTrack. DISABLED_TRACK is a shared marker with every index -1 and "disabled" as both code and
 * name.
 */
package com.selsatia.client.integrationlayer.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class SubtitleTrack extends BaseTrack {
    public static final SubtitleTrack DISABLED_TRACK = new SubtitleTrack(-1, -1, -1, "disabled", "disabled");

    public SubtitleTrack(int rendererIndex, int groupIndex, int trackIndex,
                         @NonNull String languageCode, @NonNull String languageName) {
        super(rendererIndex, groupIndex, trackIndex, languageCode, languageName);
    }

    public SubtitleTrack(int rendererIndex, int groupIndex, int trackIndex,
                         @Nullable String languageCode) {
        super(rendererIndex, groupIndex, trackIndex, languageCode);
    }
}
