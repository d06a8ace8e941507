// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;

public interface TrackSelection {

    interface Factory {

        TrackSelection createTrackSelection(TrackGroup group, int... tracks);
    }

    int getSelectedIndex();

    int getSelectionReason();

    Object getSelectionData();

    void updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long availableDurationUs);
}
