/*
 * Carries a standalone player's progress for one channel and program, including a DVR length and
 * position. The shorter constructors fill the DVR values they lack with POSITION_NO_VALUE, so
 * callers test against that marker rather than zero.
 */
package com.selsatia.golive.model;

import java.io.Serializable;

/**
 * DTO object holding standalone player progress data.
 */
public class StandalonePlayerProgramProgress implements Serializable {

    /**
     * Marks an absent DVR value. The no-argument constructor does not apply it, so both of its DVR
     * fields read 0 instead.
     */
    public static final long POSITION_NO_VALUE = -9223372036854775807L;
    public static final int NO_VALUE = -1;

    private int channelId;
    private int programId;
    private long programProgress;
    private boolean isPaused;   // true if paused, false if playing.
    private long playerDvr;
    private long positionInDvr;

    public StandalonePlayerProgramProgress() {
    }

    public StandalonePlayerProgramProgress(int channelId, int programId, long programProgress,
                                           boolean isPaused, long playerDvr, long positionInDvr) {
        this.channelId = channelId;
        this.programId = programId;
        this.programProgress = programProgress;
        this.isPaused = isPaused;
        this.playerDvr = playerDvr;
        this.positionInDvr = positionInDvr;
    }

    public StandalonePlayerProgramProgress(int channelId, int programId, long programProgress,
                                           boolean isPaused) {
        // Both DVR values are marked absent.
        this(channelId, programId, programProgress, isPaused, POSITION_NO_VALUE, POSITION_NO_VALUE);
    }

    public StandalonePlayerProgramProgress(int channelId, int programId, long programProgress,
                                           boolean isPaused, long positionInDvr) {
        // Only playerDvr is marked absent; positionInDvr keeps the given value.
        this(channelId, programId, programProgress, isPaused, POSITION_NO_VALUE, positionInDvr);
    }

    public int getChannelId() {
        return channelId;
    }

    public int getProgramId() {
        return programId;
    }

    public long getProgramProgress() {
        return programProgress;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public long getPlayerDvr() {
        return playerDvr;
    }

    public long getPositionInDvr() {
        return positionInDvr;
    }
}
