package com.selsatia.golive.dpad;

import com.selsatia.golive.VideoPlayerActivity;

/**
 * Live fullscreen player (VideoPlayerActivity); Up/Down with hidden controls switch the channel.
 */
public class FullscreenPlayerDpadNavigation extends PlayerDpadNavigation {

    private VideoPlayerActivity activity;

    public void setVideoPlayerActivity(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    boolean switchChannel(int step) {
        if (activity == null) {
            return false;
        }
        activity.scrollFullScreen(step);
        return true;
    }
}
