// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// A selection of some tracks of one group, with a per-track blacklist.
package com.google.android.exoplayer2.trackselection;

import android.os.SystemClock;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

public abstract class BaseTrackSelection implements TrackSelection {

    protected final TrackGroup group;
    /** Number of selected tracks. */
    protected final int length;
    /** Indices in the group of the selected tracks. */
    protected final int[] tracks;
    private final Format[] formats;
    private final long[] blacklistUntilTimesMs;

    public BaseTrackSelection(TrackGroup group, int... tracks) {
        this.group = group;
        this.tracks = tracks.clone();
        this.length = tracks.length;
        this.formats = new Format[length];
        for (int i = 0; i < length; i++) {
            formats[i] = group.getFormat(tracks[i]);
        }
        this.blacklistUntilTimesMs = new long[length];
    }

    /** The format of the selection's track at index (not a group index). */
    public final Format getFormat(int index) {
        return formats[index];
    }

    /**
     * Blacklists the track at index for the given time. Refused (false) when every other track is
     * blacklisted already, so one track always stays selectable.
     */
    public final boolean blacklist(int index, long blacklistDurationMs) {
        long nowMs = SystemClock.elapsedRealtime();
        boolean otherAvailable = false;
        for (int i = 0; i < length && !otherAvailable; i++) {
            otherAvailable = i != index && !isBlacklisted(i, nowMs);
        }
        if (!otherAvailable) {
            return false;
        }
        blacklistUntilTimesMs[index] = Math.max(blacklistUntilTimesMs[index], nowMs + blacklistDurationMs);
        return true;
    }

    protected final boolean isBlacklisted(int index, long nowMs) {
        return blacklistUntilTimesMs[index] > nowMs;
    }
}
