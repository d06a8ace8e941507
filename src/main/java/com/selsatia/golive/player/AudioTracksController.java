/*
 * Contract for listing audio tracks, reading and choosing the selected one, and turning audio off;
 * list and selection are declared non-null.
 */
package com.selsatia.golive.player;

import android.support.annotation.NonNull;

import com.selsatia.client.integrationlayer.api.AudioTrack;

import java.util.List;

public interface AudioTracksController {

    @NonNull
    List<AudioTrack> getAudioTracks();

    @NonNull
    AudioTrack getSelectedAudioTrack();

    void setSelectedAudioTrack(@NonNull AudioTrack selectedTrack);

    void disableAudioTracks();
}
