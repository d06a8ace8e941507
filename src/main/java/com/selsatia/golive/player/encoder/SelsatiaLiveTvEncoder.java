/*
 * Describes a live channel stream by its URL, with an optional EPG event window given by start and
 * stop times.
 */
package com.selsatia.golive.player.encoder;

import android.support.annotation.Nullable;

import java.util.Date;

public class SelsatiaLiveTvEncoder extends SelsatiaBaseEncoder {

    private final @Nullable Date start;
    private final @Nullable Date stop;

    private static final long serialVersionUID = 2913763745267020462L;

    public SelsatiaLiveTvEncoder(@Nullable String videoUrl) {
        this(videoUrl, null, null);
    }

    public SelsatiaLiveTvEncoder(@Nullable String videoUrl, @Nullable Date start, @Nullable Date stop) {
        super(videoUrl);
        this.start = start;
        this.stop = stop;
    }

    /**
     * Both times must be present; ControlsManagerLiveTv relies on this to read them without null
     * checks.
     */
    public boolean isEncoderWithEpg() {
        return start != null && stop != null;
    }

    public @Nullable Date getStartTime() {
        return start;
    }

    public @Nullable Date getEndTime() {
        return stop;
    }
}
