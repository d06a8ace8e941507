/*
 * Describes a DVR stream by its URL, required start and end times, and an optional position to
 * start playing from.
 */
package com.selsatia.golive.player.encoder;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.Date;

public class SelsatiaIncreasingDvrEncoder extends SelsatiaBaseEncoder implements Serializable {
    /**
     * Constant to indicate that play position is not specified
     */
    public static final long PROGRESS_UNSPECIFIED = Long.MIN_VALUE;

    private static final long serialVersionUID = 8653119005326326019L;

    /**
     * Stored as passed, without copying, so later changes to the caller's Date objects show
     * through the getters.
     */
    private final @NonNull Date startTime;
    private final @NonNull Date endTime;
    /**
     * Long.MIN_VALUE means unspecified, matching the catch-up encoder rather than the constant-DVR
     * one, whose sentinel is 0.
     */
    private long startPlayFromProgress;

    public SelsatiaIncreasingDvrEncoder(@Nullable String videoUrl, @NonNull Date startTime,
                                     @NonNull Date endTime) {
        // Delegates with PROGRESS_UNSPECIFIED, so isProgressSpecified returns false.
        this(videoUrl, startTime, endTime, PROGRESS_UNSPECIFIED);
    }

    public SelsatiaIncreasingDvrEncoder(@Nullable String videoUrl, @NonNull Date startTime,
                                     @NonNull Date endTime, long startPlayFromProgress) {
        super(videoUrl);
        this.startTime = startTime;
        this.endTime = endTime;
        this.startPlayFromProgress = startPlayFromProgress;
    }

    public @NonNull Date getStartTime() {
        return startTime;
    }

    public @NonNull Date getEndTime() {
        return endTime;
    }

    public long getStartPlayFromProgress() {
        return startPlayFromProgress;
    }

    public boolean isProgressSpecified() {
        return startPlayFromProgress != PROGRESS_UNSPECIFIED;
    }

}
