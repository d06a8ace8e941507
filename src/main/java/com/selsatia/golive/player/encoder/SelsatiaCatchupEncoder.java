/*
 * Describes a catch-up stream by its URL plus an optional position to start playing from.
 */
package com.selsatia.golive.player.encoder;

import android.support.annotation.Nullable;

import java.io.Serializable;

public class SelsatiaCatchupEncoder extends SelsatiaBaseEncoder implements Serializable {
    /**
     * Constant to indicate that play position is not specified
     */
    public static final long PROGRESS_UNSPECIFIED = Long.MIN_VALUE;

    private static final long serialVersionUID = 4885635120619244821L;
    /**
     * Long.MIN_VALUE marks no position, so any real value, including 0 or a negative one, counts
     * as specified.
     */
    private long startPlayFromProgress;

    /**
     * Without a position, isProgressSpecified returns false.
     */
    public SelsatiaCatchupEncoder(@Nullable String videoUrl) {
        this(videoUrl, PROGRESS_UNSPECIFIED);
    }

    public SelsatiaCatchupEncoder(@Nullable String videoUrl, long startPlayFromProgress) {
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
