package com.selsatia.golive.broadcast;

/**
 * Applies play for channel by channel id
 */
public interface FullScreenLivePlayerWindow {
    /**
     * Requests channel by channel id and starts play it
     * @param channelId channel id to play
     */
    void playByChannelId(int channelId);
}
