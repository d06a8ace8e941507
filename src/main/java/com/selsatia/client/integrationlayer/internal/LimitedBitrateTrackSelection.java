package com.selsatia.client.integrationlayer.internal;

import android.os.SystemClock;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.BaseTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

/**
 * A {@link TrackSelection} which delegates to the {@link AdaptiveTrackSelection}, but selects only
 * track with {@link Format#bitrate} lower then given maximum bitrate.
 */
public class LimitedBitrateTrackSelection extends BaseTrackSelection {

    private final AdaptiveTrackSelection trackSelectionDelegate;
    private final LimitUpperBitrateControl limitUpperBitrateControl;
    private final long maximumBitrate;
    private int selectedIndex;
    private int reason;

    /**
     * Factory for {@link LimitedBitrateTrackSelection}-instances.
     */
    public static final class Factory implements TrackSelection.Factory {

        private final BandwidthMeter bandwidthMeter;
        private final LimitUpperBitrateControl limitUpperBitrateControl;
        private final long maximumBitrate;

        /**
         * @param bandwidthMeter Provides an estimate of the currently available bandwidth.
         * @param limitUpperBitrateControl interface indicating whether specific rate limiting should
         *     take place
         * @param maximumBitrate limits the bitrate to use (if rate limiting take place)
         */
        public Factory(final BandwidthMeter bandwidthMeter,
                final LimitUpperBitrateControl limitUpperBitrateControl,
                final long maximumBitrate) {
            this.bandwidthMeter = bandwidthMeter;
            this.limitUpperBitrateControl = limitUpperBitrateControl;
            this.maximumBitrate = maximumBitrate;
        }

        @Override
        public TrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            // Every selection made by this factory shares the same control and maximum bitrate.
            return new LimitedBitrateTrackSelection(group, tracks, bandwidthMeter,
                    limitUpperBitrateControl, maximumBitrate);
        }
    }

    /**
     * Control responsible for signalling if tracks exceeding
     * given maximum bitrate should be explicitly excluded.
     */
    public interface LimitUpperBitrateControl {
        /**
         * @return Whether adaptive track selection should limit selection to tracks having
         * {@link Format#bitrate} equal or lower then given maximumBitrate value.
         * If tracks with {@link Format#bitrate} higher then given one exists, but
         * this method returns <code>false</code> they may be selected.
         */
        boolean isLimitedBitrate();
    }

    /**
     * @param group See {@link #group}.
     * @param tracks See {@link #tracks}.
     * @param bandwidthMeter Provides an estimate of the currently available bandwidth.
     * @param limitUpperBitrateControl interface indicating whether specific rate limiting should
     *     take place
     * @param maximumBitrate limits the bitrate to use (if rate limiting take place)
     */
    public LimitedBitrateTrackSelection(final TrackGroup group, final int[] tracks,
            final BandwidthMeter bandwidthMeter,
            final LimitUpperBitrateControl limitUpperBitrateControl, final long maximumBitrate) {
        super(group, tracks);
        this.limitUpperBitrateControl = limitUpperBitrateControl;
        this.maximumBitrate = maximumBitrate;

        this.trackSelectionDelegate = new AdaptiveTrackSelection(group, tracks, bandwidthMeter);
        // Seeded from the delegate so the selected index and reason are valid before the first
        // updateSelectedTrack call.
        selectedIndex = trackSelectionDelegate.getSelectedIndex();
        reason = trackSelectionDelegate.getSelectionReason();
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
        // The delegate's selection data is not passed through.
        return null;
    }

    @Override
    public void updateSelectedTrack(final long playbackPositionUs, final long bufferedDurationUs,
            final long availableDurationUs) {
        // The control is asked on every update, so switching the limit on or off takes effect on
        // the next update without a new selection. A null control means no limit.
        if (limitUpperBitrateControl != null && limitUpperBitrateControl.isLimitedBitrate()) {
            blacklistTracksBelowMaximum();
        }

        // Avoid selecting blacklisted tracks.
        long nowMs = SystemClock.elapsedRealtime();
        // Only this instance's own blacklist is checked; it is copied into the delegate again on
        // each update, so a longer blacklist here stays in force one second at a time.
        for (int i = 0; i < length; i++) {
            if (isBlacklisted(i, nowMs)) {
                // Mirror the blacklisting in the delegate, but only for 1 second.
                trackSelectionDelegate.blacklist(i, 1000);
            }
        }

        // The delegate picks among the tracks it does not currently have blacklisted; both
        // blacklisting passes must run before this call to affect the choice.
        trackSelectionDelegate
                .updateSelectedTrack(playbackPositionUs, bufferedDurationUs, availableDurationUs);

        // Copied after each update so the getters report the delegate's latest choice.
        selectedIndex = trackSelectionDelegate.getSelectedIndex();
        reason = trackSelectionDelegate.getSelectionReason();
    }

    //todo: find better way

    /**
     * Tracks that exceed the maximum bitrate setting are excluded by "faking" the blacklist
     * mechanism of the {@link AdaptiveTrackSelection} delegate.
     * Blacklisting tracks by {@link AdaptiveTrackSelection} will pause selection for specified track
     * for some time. After this time track will be associated again, so blacklisting should be
     * refreshed.
     */
    private void blacklistTracksBelowMaximum() {
        // Only this instance's blacklist is counted. Blacklisting in the delegate lasts 1000 ms,
        // so the limit holds only while updates keep coming at least that often.
        int nonBlacklisted = 0;
        long nowMs = SystemClock.elapsedRealtime();
        // Never blacklist all tracks: at least one must stay selectable.
        for (int i = 0; i < length; i++) {
            if (!isBlacklisted(i, nowMs)) {
                nonBlacklisted++;
            }
        }
        for (int i = 0; i < length; i++) {
            // Over-limit tracks are taken in index order until one selectable track is left. With
            // 4 tracks all above the limit, tracks 0, 1 and 2 are blacklisted (count 4, 3, 2) and
            // track 3 stays, since the count is then 1.
            if (!isBlacklisted(i, nowMs) && getFormat(i).bitrate > maximumBitrate
                    && nonBlacklisted > 1) {
                nonBlacklisted--;
                trackSelectionDelegate.blacklist(i, 1000);
            }
        }
    }
}
