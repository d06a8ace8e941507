package com.selsatia.golive.player.controls;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Drives seek bars and time text from player state. The player callbacks here start, pause and end
 * the periodic refresh.
 */
public interface ControlsManager {
    /** it is must be called after player is prepared */
    void onReadyToPlay();

    /**
     * Callback method called to notify client when rendering status changes.
     *
     * @param isBuffering   will be true if more data is needed before playback can continue
     */
    void onBufferingStatusChanged(boolean isBuffering);

    /**
     * Called when an error occurs
     */
    void onError();

    /**
     * Sets seekBar that will be controlled, can be null
     */
    ControlsManager addSeekBar(SeekBar seekBar);

    /**
     * Sets textView that will display current position
     *
     * @param textView can be null
     */
    ControlsManager addTimeTextView(TextView textView);

    /**
     * Detaches and disables the registered views and stops refreshing. The instance is not meant
     * to be reused afterwards.
     */
    void destroy();

    /**
     * Key-driven seeking where repeated presses accumulate before the player position is changed.
     */
    interface DPadSeekable {
        /**
         * Should be called when a key is continuously pressed to seek for the next frame forward
         */
        void rewindForward();

        /**
         * Should be called when a key is continuously pressed to seek for the next frame backward
         */
        void rewindBack();

        /** Should be called when seeking is stopped (e.g. ACTION_UP) */
        void resetFastRewind();

        boolean isDpadSeeking();
    }
}
