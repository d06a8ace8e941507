/*
 * Implements ExoPlayer's AnalyticsListener, so the player drives every method here through its
 * callbacks. State changes and track dumps are logged at debug level, and bandwidth estimates at
 * verbose level. The track dump reads the track selector's current mapping and ignores the groups
 * and selections passed to the callback. The only mutable state is lastBitrate, which
 * onBandwidthEstimate compares and updates on each call.
 */
package com.selsatia.client.integrationlayer.internal;

import android.support.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.selsatia.client.integrationlayer.api.Logger;
import com.selsatia.client.integrationlayer.api.VideoPlayerEventListener;

/**
 * Logs the player's state changes and the tracks mapped to its renderers, and passes each new
 * bandwidth estimate on to the player event listener as a bitrate change (an estimate equal to the
 * last one passed is not repeated).
 */
public class EventLogger implements AnalyticsListener {

    private static final String TAG = "EventLogger";

    /**
     * Told about the estimated bitrate, in bits per second.
     */
    public interface BitrateChangedListener {
        void onBitrateChanged(long bitrate);
    }

    private final DefaultTrackSelector trackSelector;
    @Nullable
    private final BitrateChangedListener bitrateChangedListener;
    /**
     * Starts at -1, so the first estimate is forwarded unless it is itself -1.
     */
    private long lastBitrate = -1;

    public EventLogger(DefaultTrackSelector trackSelector, @Nullable VideoPlayerEventListener listener) {
        this.trackSelector = trackSelector;
        this.bitrateChangedListener = listener;
    }

    @Override
    public void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState) {
        // For example, this logs "state [1200 ms, playWhenReady = true, READY]".
        Logger.d(TAG, "state [" + eventTime.currentPlaybackPositionMs + " ms, playWhenReady = "
                + playWhenReady + ", " + getStateString(playbackState) + "]");
    }

    @Override
    public void onTracksChanged(EventTime eventTime, TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // The mapping is null until the selector has mapped tracks to renderers. It can also
        // differ from the arguments of this callback.
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            Logger.d(TAG, "tracks [] (no track mapping)");
            return;
        }
        StringBuilder builder = new StringBuilder("tracks [");
        // Walks every track of every group of every renderer, so one entry is logged per track,
        // including tracks that were not selected.
        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
            TrackGroupArray rendererTrackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
            for (int groupIndex = 0; groupIndex < rendererTrackGroups.length; groupIndex++) {
                TrackGroup group = rendererTrackGroups.get(groupIndex);
                for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                    Format format = group.getFormat(trackIndex);
                    // Only FORMAT_HANDLED counts as supported, so every other support level gets
                    // the "(not supported)" suffix.
                    boolean handled = mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex)
                            == RendererCapabilities.FORMAT_HANDLED;
                    // For example, "renderer 1 group 0 track 2: bitrate = 128000, language = en".
                    // An unknown bitrate prints as -1, and a null language prints as "null".
                    builder.append("\n  renderer ").append(rendererIndex)
                            .append(" group ").append(groupIndex)
                            .append(" track ").append(trackIndex)
                            .append(": bitrate = ").append(format.bitrate)
                            .append(", language = ").append(format.language)
                            .append(handled ? "" : " (not supported)");
                }
            }
        }
        Logger.d(TAG, builder.append(" ]").toString());
    }

    @Override
    public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
        Logger.v(TAG, "bandwidth estimate [" + bitrateEstimate + " bps after " + totalBytesLoaded
                + " bytes in " + totalLoadTimeMs + " ms]");
        // With estimates of 500000, 500000 and 750000 bps, the listener gets 500000 and then
        // 750000. lastBitrate changes even when there is no listener.
        if (bitrateEstimate != lastBitrate) {
            lastBitrate = bitrateEstimate;
            if (bitrateChangedListener != null) {
                bitrateChangedListener.onBitrateChanged(bitrateEstimate);
            }
        }
    }

    /**
     * Maps the Player.STATE_* constants to labels. Any other value gives "?".
     */
    private static String getStateString(int state) {
        switch (state) {
            case Player.STATE_IDLE:
                return "IDLE";
            case Player.STATE_BUFFERING:
                return "BUFFERING";
            case Player.STATE_READY:
                return "READY";
            case Player.STATE_ENDED:
                return "ENDED";
            default:
                return "?";
        }
    }
}
