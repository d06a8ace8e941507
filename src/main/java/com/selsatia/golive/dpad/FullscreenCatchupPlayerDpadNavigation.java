package com.selsatia.golive.dpad;

import com.selsatia.golive.CatchupPlayerActivity;

/**
 * Catch-up player (CatchupPlayerActivity): one event, no channel switching, so Up/Down with hidden
 * controls only show them.
 */
public class FullscreenCatchupPlayerDpadNavigation extends PlayerDpadNavigation {

    public void setVideoPlayerActivity(CatchupPlayerActivity activity) {
    }
}
