// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// Told about the player's events with the player's position at each. Every method has an empty
// default, so an implementer overrides only what it needs. The stand-in player loads only the
// manifest: its bandwidth estimate is made from that transfer (see SimpleExoPlayer).
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface AnalyticsListener {

    /** Where the player was at an event. */
    final class EventTime {

        /** The player's position at the event, in ms. */
        public final long currentPlaybackPositionMs;

        public EventTime(long currentPlaybackPositionMs) {
            this.currentPlaybackPositionMs = currentPlaybackPositionMs;
        }
    }

    default void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState) {
    }

    default void onTracksChanged(EventTime eventTime, TrackGroupArray trackGroups,
            TrackSelectionArray trackSelections) {
    }

    default void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded,
            long bitrateEstimate) {
    }
}
