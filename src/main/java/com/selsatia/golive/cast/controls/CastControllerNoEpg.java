/*
 * Basic startover cast controller whose seek bar does not follow playback.
 */
package com.selsatia.golive.cast.controls;

import com.selsatia.golive.cast.CastManagerInterface;
import com.selsatia.golive.cast.CastPlayerWrap;
import com.selsatia.golive.ui.player.VideoPlayerView;
import com.selsatia.golive.utils.Log;

/**
 * Cast controller of basic startover without EPG.
 * The seek bar position is not updated.
 */
public class CastControllerNoEpg extends CastControllerBasic {

    private static final String TAG = CastControllerNoEpg.class.getName();

    public CastControllerNoEpg(CastManagerInterface mCastManager, VideoPlayerView videoPlayerView, CastPlayerWrap playerWrap) {
        super(mCastManager, videoPlayerView, playerWrap);
        Log.d(TAG, "#CastControllerNoEpg");
    }

    /**
     * Left empty, so reported cast positions never move the seek bar; everything else is inherited
     * from CastControllerBasic.
     */
    @Override
    protected void updateSeekBarPosition(long position, long mediaDuration) {

    }


}
