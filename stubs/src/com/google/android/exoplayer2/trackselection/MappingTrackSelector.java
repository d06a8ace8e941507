// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// Keeps which track groups map to which renderer, and how well each renderer handles each track.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class MappingTrackSelector extends TrackSelector {

    private MappedTrackInfo currentMappedTrackInfo;

    /** Null until the player has prepared a source. */
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    @Override
    public void selectTracks(int rendererCount) {
        TrackGroupArray[] rendererTrackGroups = new TrackGroupArray[rendererCount];
        int[][][] formatSupport = new int[rendererCount][][];
        for (int i = 0; i < rendererCount; i++) {
            rendererTrackGroups[i] = TrackGroupArray.EMPTY;
            formatSupport[i] = new int[0][];
        }
        currentMappedTrackInfo = new MappedTrackInfo(rendererTrackGroups, formatSupport);
    }

    public static final class MappedTrackInfo {

        private final TrackGroupArray[] rendererTrackGroups;
        /** [renderer][group][track] -> a RendererCapabilities FORMAT_* value. */
        private final int[][][] formatSupport;

        MappedTrackInfo(TrackGroupArray[] rendererTrackGroups, int[][][] formatSupport) {
            this.rendererTrackGroups = rendererTrackGroups;
            this.formatSupport = formatSupport;
        }

        public int getRendererCount() {
            return rendererTrackGroups.length;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return rendererTrackGroups[rendererIndex];
        }

        public int getTrackSupport(int rendererIndex, int groupIndex, int trackIndex) {
            return formatSupport[rendererIndex][groupIndex][trackIndex];
        }
    }
}
