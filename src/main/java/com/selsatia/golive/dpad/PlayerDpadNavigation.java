package com.selsatia.golive.dpad;

import android.view.KeyEvent;

import com.selsatia.golive.ui.player.VideoPlayerView;

/**
 * Fullscreen player. With the controls hidden, Up and Down switch to the previous and next channel
 * where the screen can switch channels; the other arrows and Centre/Enter show the controls with
 * the focus on the play button. With the controls shown, Left and Right on the focused seek bar
 * seek back and forward (steps grow while the key is held; key up ends the run), and every other
 * key is left to the default focus handling of the controls. Keys are left alone while the
 * audio/subtitle menu is open.
 */
abstract class PlayerDpadNavigation implements DpadNavigable {

    private VideoPlayerView playerView;

    public void setPlayerView(VideoPlayerView playerView) {
        this.playerView = playerView;
    }

    /**
     * Switches the channel by step (-1 previous, +1 next); returns false where the screen has no
     * channels to switch.
     */
    boolean switchChannel(int step) {
        return false;
    }

    @Override
    public boolean processOnKeyDownEvent(int keyCode, KeyEvent event) {
        if (playerView == null || playerView.isFullScreenMenuVisible()) {
            return false;
        }
        if (!playerView.isFullscreenControlsVisible()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    return switchChannel(-1) || showControls();
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return switchChannel(1) || showControls();
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    return showControls();
                default:
                    return false;
            }
        }
        if (playerView.isSeekBarHasFocus()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                playerView.rewindBack();
                playerView.maybeSetHideFsControlsDelayedTask();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                playerView.rewindForward();
                playerView.maybeSetHideFsControlsDelayedTask();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean processOnKeyUpEvent(int keyCode, KeyEvent event) {
        if (playerView == null) {
            return false;
        }
        if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                && playerView.isSeekBarHasFocus()) {
            playerView.resetFastRewind();
            return true;
        }
        return false;
    }

    private boolean showControls() {
        playerView.maybeShowFullscreenControls(true);
        if (playerView.isFullscreenControlsVisible()) {
            playerView.getFsPlayBtn().requestFocus();
        }
        return true;
    }
}
