// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// Picks the highest-bitrate track that is not blacklisted and fits the bandwidth estimate; with no
// estimate, or when none fits, the lowest-bitrate one that is not blacklisted.
package com.google.android.exoplayer2.trackselection;

import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

public class AdaptiveTrackSelection extends BaseTrackSelection {

    private final BandwidthMeter bandwidthMeter;
    private int selectedIndex;
    private int reason;

    public AdaptiveTrackSelection(TrackGroup group, int[] tracks, BandwidthMeter bandwidthMeter) {
        super(group, tracks);
        this.bandwidthMeter = bandwidthMeter;
        selectedIndex = determineIdealSelectedIndex(SystemClock.elapsedRealtime());
        reason = C.SELECTION_REASON_INITIAL;
    }

    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public int getSelectionReason() {
        return reason;
    }

    @Override
    public Object getSelectionData() {
        return null;
    }

    @Override
    public void updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long availableDurationUs) {
        int newIndex = determineIdealSelectedIndex(SystemClock.elapsedRealtime());
        if (newIndex != selectedIndex) {
            selectedIndex = newIndex;
            reason = C.SELECTION_REASON_ADAPTIVE;
        }
    }

    /**
     * The library's version compares bitrates with 0.75 of the estimate, uses a default 800 kbps
     * cap when there is no estimate, and in updateSelectedTrack holds back switches by buffered
     * duration. This one uses the whole estimate at once.
     */
    private int determineIdealSelectedIndex(long nowMs) {
        long estimate = bandwidthMeter == null ? BandwidthMeter.NO_ESTIMATE : bandwidthMeter.getBitrateEstimate();
        int best = -1;
        int lowest = -1;
        for (int i = 0; i < length; i++) {
            if (isBlacklisted(i, nowMs)) {
                continue;
            }
            int bitrate = getFormat(i).bitrate;
            if (lowest < 0 || bitrate < getFormat(lowest).bitrate) {
                lowest = i;
            }
            if (estimate != BandwidthMeter.NO_ESTIMATE && bitrate <= estimate
                    && (best < 0 || bitrate > getFormat(best).bitrate)) {
                best = i;
            }
        }
        if (best >= 0) {
            return best;
        }
        return lowest >= 0 ? lowest : 0;
    }
}
