// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// Keeps which track groups map to which renderer, and how well each renderer handles each track.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class MappingTrackSelector extends TrackSelector {

    private MappedTrackInfo currentMappedTrackInfo;

    /** Null until the player has prepared a source. */
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    /**
     * Each group goes to the first renderer of its track type (by the sample MIME type of its
     * first format); the stand-in renderers report every mapped track as handled. Groups of no
     * renderer's type are left out. The subclass then selects each renderer's tracks.
     */
    @Override
    public TrackSelectionArray selectTracks(int[] rendererTrackTypes, TrackGroupArray trackGroups) {
        List<List<TrackGroup>> rendererGroups = new ArrayList<>();
        for (int i = 0; i < rendererTrackTypes.length; i++) {
            rendererGroups.add(new ArrayList<TrackGroup>());
        }
        for (int g = 0; g < trackGroups.length; g++) {
            TrackGroup group = trackGroups.get(g);
            int type = group.getFormat(0).getTrackType();
            for (int i = 0; i < rendererTrackTypes.length; i++) {
                if (rendererTrackTypes[i] == type) {
                    rendererGroups.get(i).add(group);
                    break;
                }
            }
        }
        TrackGroupArray[] rendererTrackGroups = new TrackGroupArray[rendererTrackTypes.length];
        int[][][] formatSupport = new int[rendererTrackTypes.length][][];
        for (int i = 0; i < rendererTrackTypes.length; i++) {
            List<TrackGroup> groups = rendererGroups.get(i);
            rendererTrackGroups[i] = new TrackGroupArray(groups.toArray(new TrackGroup[groups.size()]));
            formatSupport[i] = new int[groups.size()][];
            for (int g = 0; g < groups.size(); g++) {
                formatSupport[i][g] = new int[groups.get(g).length];
                Arrays.fill(formatSupport[i][g], RendererCapabilities.FORMAT_HANDLED);
            }
        }
        currentMappedTrackInfo = new MappedTrackInfo(rendererTrackGroups, formatSupport);
        return new TrackSelectionArray(selectTracks(rendererTrackTypes, currentMappedTrackInfo));
    }

    /** One selection per renderer, null for a renderer that plays nothing. */
    protected abstract TrackSelection[] selectTracks(int[] rendererTrackTypes, MappedTrackInfo mappedTrackInfo);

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
