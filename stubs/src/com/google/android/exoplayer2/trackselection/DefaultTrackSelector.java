// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// Selects the video tracks through the adaptive factory, and holds the selection parameters:
// renderers switched off and per-renderer track overrides.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultTrackSelector extends MappingTrackSelector {

    private final TrackSelection.Factory adaptiveTrackSelectionFactory;
    private Parameters parameters = new Parameters(
            new HashMap<Integer, Map<TrackGroupArray, SelectionOverride>>(), new HashSet<Integer>());

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
    }

    /** Only the first video group of the video renderer is selected, through the factory. */
    @Override
    protected TrackSelection[] selectTracks(int[] rendererTrackTypes, MappedTrackInfo mappedTrackInfo) {
        // The stub selects only the first group of each video renderer, with all of its tracks,
        // and never reads the parameters; the library's selector also selects audio and text and
        // honours disabled renderers and selection overrides.
        TrackSelection[] selections = new TrackSelection[rendererTrackTypes.length];
        for (int i = 0; i < rendererTrackTypes.length; i++) {
            TrackGroupArray groups = mappedTrackInfo.getTrackGroups(i);
            if (rendererTrackTypes[i] == C.TRACK_TYPE_VIDEO && groups.length > 0) {
                int[] tracks = new int[groups.get(0).length];
                for (int t = 0; t < tracks.length; t++) {
                    tracks[t] = t;
                }
                selections[i] = adaptiveTrackSelectionFactory.createTrackSelection(groups.get(0), tracks);
            }
        }
        return selections;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public ParametersBuilder buildUponParameters() {
        return new ParametersBuilder(parameters);
    }

    /**
     * The stub only stores the new parameters; the library's selector also invalidates, so the
     * player selects tracks again.
     */
    public void setParameters(ParametersBuilder parametersBuilder) {
        parameters = parametersBuilder.build();
    }

    /** Immutable. */
    public static final class Parameters {

        private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides;
        private final Set<Integer> disabledRenderers;

        private Parameters(Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides,
                Set<Integer> disabledRenderers) {
            this.selectionOverrides = selectionOverrides;
            this.disabledRenderers = disabledRenderers;
        }

        /** The override for the renderer when it is offered these groups, or null. */
        public SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
            Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
            return overrides != null ? overrides.get(groups) : null;
        }
    }

    public static final class ParametersBuilder {

        private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides = new HashMap<>();
        private final Set<Integer> disabledRenderers;

        private ParametersBuilder(Parameters initialValues) {
            for (Map.Entry<Integer, Map<TrackGroupArray, SelectionOverride>> entry
                    : initialValues.selectionOverrides.entrySet()) {
                selectionOverrides.put(entry.getKey(), new HashMap<>(entry.getValue()));
            }
            disabledRenderers = new HashSet<>(initialValues.disabledRenderers);
        }

        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            if (disabled) {
                disabledRenderers.add(rendererIndex);
            } else {
                disabledRenderers.remove(rendererIndex);
            }
            return this;
        }

        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups,
                SelectionOverride override) {
            Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
            if (overrides == null) {
                overrides = new HashMap<>();
                selectionOverrides.put(rendererIndex, overrides);
            }
            overrides.put(groups, override);
            return this;
        }

        public ParametersBuilder clearSelectionOverrides(int rendererIndex) {
            selectionOverrides.remove(rendererIndex);
            return this;
        }

        private Parameters build() {
            // Copied, so later changes to this builder leave the built Parameters as they are.
            ParametersBuilder copy = new ParametersBuilder(new Parameters(selectionOverrides, disabledRenderers));
            return new Parameters(copy.selectionOverrides, copy.disabledRenderers);
        }
    }

    /** Selects the given tracks of one group. */
    public static final class SelectionOverride {

        public final int groupIndex;
        public final int[] tracks;
        public final int length;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = Arrays.copyOf(tracks, tracks.length);
            this.length = tracks.length;
        }

        public boolean containsTrack(int track) {
            for (int t : tracks) {
                if (t == track) {
                    return true;
                }
            }
            return false;
        }
    }
}
