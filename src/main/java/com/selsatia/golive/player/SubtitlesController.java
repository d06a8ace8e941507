/*
 * Contract for listing subtitle tracks, reading and choosing the selected one, and turning
 * subtitles off; list and selection are declared non-null.
 */
package com.selsatia.golive.player;

import android.support.annotation.NonNull;

import com.selsatia.client.integrationlayer.api.SubtitleTrack;

import java.util.List;

public interface SubtitlesController {

    @NonNull
    List<SubtitleTrack> getSubtitleTracks();

    @NonNull
    SubtitleTrack getSelectedSubtitleTrack();

    void setSelectedSubtitleTrack(@NonNull SubtitleTrack selectedTrack);

    void disableSubtitles();
}
