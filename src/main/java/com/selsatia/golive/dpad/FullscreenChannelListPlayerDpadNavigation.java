package com.selsatia.golive.dpad;

import com.selsatia.golive.fragment.TabletGuideFragment;

/**
 * Channel guide (tablet layout) in fullscreen; Up/Down with hidden controls switch the channel.
 */
public class FullscreenChannelListPlayerDpadNavigation extends PlayerDpadNavigation {

    private TabletGuideFragment fragment;

    public void setFragment(TabletGuideFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    boolean switchChannel(int step) {
        if (fragment == null) {
            return false;
        }
        fragment.scrollFullScreen(step);
        return true;
    }
}
