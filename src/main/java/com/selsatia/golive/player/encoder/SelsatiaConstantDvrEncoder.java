/*
 * Describes a DVR stream by its URL and an optional position to start playing from.
 */
package com.selsatia.golive.player.encoder;

import android.support.annotation.Nullable;

public class SelsatiaConstantDvrEncoder extends SelsatiaBaseEncoder {
    /**
     * Constant to indicate that play position is not specified
     */
    public static final long PROGRESS_UNSPECIFIED = 0;

    private static final long serialVersionUID = -4913034959042647676L;
    /**
     * Unlike the catch-up and increasing-DVR encoders, the sentinel here is 0, so a requested
     * start at position 0 reads as unspecified.
     */
    private long startPlayFromProgress;

    public SelsatiaConstantDvrEncoder(@Nullable String videoUrl) {
        this(videoUrl, PROGRESS_UNSPECIFIED);
    }

    public SelsatiaConstantDvrEncoder(@Nullable String videoUrl, long startPlayFromProgress) {
        super(videoUrl);
        this.startPlayFromProgress = startPlayFromProgress;
    }

    public long getStartPlayFromProgress() {
        return startPlayFromProgress;
    }

    public boolean isProgressSpecified() {
        return startPlayFromProgress != PROGRESS_UNSPECIFIED;
    }
}
