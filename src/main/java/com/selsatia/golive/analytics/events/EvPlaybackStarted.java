/*
 * Mutable holder for the channel id, program start and stop, live mode and a bitrate estimate in
 * kilobits, all read by GAnalytics when it sends a hit. The bitrate starts as INVALID_BITRATE and
 * becomes valid only once a non-negative value is set.
 */
package com.selsatia.golive.analytics.events;

import com.selsatia.golive.model.LiveMode;

import java.util.Date;

public class EvPlaybackStarted {
    /**
     * Any negative value counts as invalid in isBitrateEstimateValid, not only -1.
     */
    public static final long INVALID_BITRATE = -1;

    private int channelId;
    private Date programStart;
    private Date programStop;
    private LiveMode channelLiveMode;
    private long bitrateEstimateKb;

    public EvPlaybackStarted(int channelId, Date programStart, Date programStop, LiveMode liveMode) {
        this.channelId = channelId;
        // Dates are stored as passed, not copied. Nulls are accepted here, but trackEvent refuses
        // an event with a null start, stop or mode.
        this.programStart = programStart;
        this.programStop = programStop;
        this.channelLiveMode = liveMode;
        this.bitrateEstimateKb = INVALID_BITRATE;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public Date getProgramStart() {
        return programStart;
    }

    public void setProgramStart(Date programStart) {
        this.programStart = programStart;
    }

    public Date getProgramStop() {
        return programStop;
    }

    public void setProgramStop(Date programStop) {
        this.programStop = programStop;
    }

    public LiveMode getChannelLiveMode() {
        return channelLiveMode;
    }

    public void setChannelLiveMode(LiveMode channelLiveMode) {
        this.channelLiveMode = channelLiveMode;
    }

    public long getBitrateEstimateKb() {
        return bitrateEstimateKb;
    }

    public void setBitrateEstimateKb(long bitrateEstimateKb) {
        this.bitrateEstimateKb = bitrateEstimateKb;
    }

    /**
     * Zero counts as valid and is reported in the 0_300 bucket.
     */
    public boolean isBitrateEstimateValid() {
        return bitrateEstimateKb >= 0;
    }
}
