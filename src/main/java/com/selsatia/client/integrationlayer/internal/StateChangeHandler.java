/*
 * Turns the player's raw (playWhenReady, playbackState) pairs into higher-level listener callbacks
 * by comparing each event with state kept from earlier events. processEvent must receive every
 * player state change in order, and reset must be called before events from a new player arrive,
 * so that edges are detected fresh. Buffering changes are reported only when they differ from the
 * last reported value.
 */
package com.selsatia.client.integrationlayer.internal;

import android.support.annotation.Nullable;

import com.selsatia.client.integrationlayer.api.Logger;
import com.selsatia.client.integrationlayer.api.VideoPlayerEventListener;
import com.google.android.exoplayer2.Player;

/**
 * Used to handle video playback state changes, translating them
 * into appropriate {@link VideoPlayerEventListener} notifications.
 * <p>
 * This object should be reused between player sources.
 */
class StateChangeHandler {

    @Nullable
    private VideoPlayerEventListener playerEventListener;
    /**
     * Cleared by STATE_IDLE and by reset, so the next READY reports onReadyToPlay again.
     */
    private boolean isPlaybackReadyToPlay = false;
    /**
     * Starts false, so a first READY event with playWhenReady true reports onPlaybackStarted.
     */
    private boolean previousPlayWhenReady = false;
    /**
     * Starts false, so a first READY event arriving without prior buffering produces no buffering
     * callback.
     */
    private boolean lastReportedIsBuffering = false;

    StateChangeHandler(@Nullable VideoPlayerEventListener playerEventListener) {
        this.playerEventListener = playerEventListener;
    }

    public void setPlayerEventListener(@Nullable final VideoPlayerEventListener playerEventListener) {
        this.playerEventListener = playerEventListener;
    }

    /**
     * Prepares handler for handling events from new player
     */
    void reset() {
        Logger.d(StateChangeHandler.class.getName(), "#reset() called");
        lastReportedIsBuffering = false;
        previousPlayWhenReady = false;
        isPlaybackReadyToPlay = false;
    }

    /**
     * @param playWhenReady current play-when-ready flag of the player
     * @param playbackState current playback state of the player
     */
    void processEvent(final boolean playWhenReady, final int playbackState) {
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                maybeReportBufferingChange(true);
                break;
            case Player.STATE_ENDED:
                maybeReportBufferingChange(false);
                // Completion is reported only if playWhenReady did not change between the previous
                // event and this one; for example, READY(true) followed by ENDED(true) reports
                // onComplete.
                if (previousPlayWhenReady == playWhenReady && playerEventListener != null) {
                    playerEventListener.onComplete();
                }
                break;
            case Player.STATE_IDLE:
                isPlaybackReadyToPlay = false;
                break;
            case Player.STATE_READY:
                maybeReportBufferingChange(false);
                // Start and pause are edges of playWhenReady while ready: false→true reports
                // started, true→false reports paused, and an unchanged value reports nothing.
                if (playWhenReady && !previousPlayWhenReady) {
                    if (playerEventListener != null) {
                        playerEventListener.onPlaybackStarted();
                    }
                } else if (!playWhenReady && previousPlayWhenReady) {
                    if (playerEventListener != null) {
                        playerEventListener.onPlaybackPaused();
                    }
                }
                if (!isPlaybackReadyToPlay) {
                    isPlaybackReadyToPlay = true;
                    if (playerEventListener != null) {
                        playerEventListener.onReadyToPlay();
                    }
                }
                break;
        }
        // Updated after every event, IDLE included, so the next event compares against this one.
        previousPlayWhenReady = playWhenReady;
    }

    private void maybeReportBufferingChange(final boolean isBuffering) {
        if (lastReportedIsBuffering != isBuffering) {
            if (playerEventListener != null) {
                playerEventListener.onBufferingStatusChanged(isBuffering);
            }
            // The stored value changes even with no listener, so a listener attached later is not
            // told about a change that has already happened.
            lastReportedIsBuffering = isBuffering;
        }
    }
}
