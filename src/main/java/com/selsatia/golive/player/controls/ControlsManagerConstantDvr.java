package com.selsatia.golive.player.controls;

import android.content.Context;
import android.util.Pair;
import android.widget.SeekBar;

import com.selsatia.golive.player.PlayerWrap;
import com.selsatia.golive.utils.Log;

import java.util.Calendar;
import java.util.Locale;

/**
 * Controls manager for constant DVR playback type, makes text and progress bar update properly
 * according to playback DVR and event's length.
 * Current time is shown as text, only progress bar is seekable
 */

public class ControlsManagerConstantDvr extends BaseDpadControlsManager {

    /**
     * While paused, text changes only when the position moved by more than this many ms since the
     * last text update.
     */
    private static final long POSITION_CHANGED_FILTER = 2 * 1000L; //filter for position changed: 2 * 1000
    //if position will changes less than filter,then we don't need to update TextView
    private final String TAG = ControlsManagerConstantDvr.class.getName();
    private long lastPositionFromStart;

    public ControlsManagerConstantDvr(PlayerWrap playerWrap, Context context) {
        super(playerWrap, context);

        lastPositionFromStart = 0;
        // Replaces the listener created in prepare. Bars must be added after construction to get
        // it.
        barChangeListener = new ConstantOnSeekBarChangeListener();
    }

    @Override
    protected void updateControllers() {
        // If player is not prepared - we have no right to change it's position
        if (canPlayerWorkWithoutPrepare() && !isDpadSeeking()) {
            long playerPositionFromStart = getPlayerPositionFromStart();
            final long absoluteTimeAtMinPos = getAbsoluteTimeAtMinPos();
            final long dvrWindowSizeMs = getPlayerDvrSize();

            if (dvrWindowSizeMs > 0) {
                final int seekPosition = (int) (playerPositionFromStart * SEEK_BAR_MAX / dvrWindowSizeMs);
                setPositionSeekBar(seekPosition);

                // Text updates on every tick while playing. While paused it updates only on a jump
                // larger than POSITION_CHANGED_FILTER, such as after a seek.
                if (isPlayerPlayingState()
                        || (Math.abs(lastPositionFromStart - playerPositionFromStart) > POSITION_CHANGED_FILTER)) {
                    lastPositionFromStart = playerPositionFromStart;
                    setPositionText(getCurrentPositionText(playerPositionFromStart, absoluteTimeAtMinPos));
                }
            } else {
                // With no known window the bar is shown full.
                setPositionSeekBar(SEEK_BAR_MAX);
            }
        }
    }

    @Override
    protected Pair<String, Long> getCurrentPositionText(long positionFromStart, long absoluteTimeAtMinPos) {
        Calendar calendar = Calendar.getInstance();
        // Wall-clock time is the window start plus the offset. A start of 1,000,000,000 plus
        // 30,000 gives 1,000,030,000.
        long timeInMillis = absoluteTimeAtMinPos + positionFromStart;
        calendar.setTimeInMillis(timeInMillis);
        String timeStr = getDateFormat().format(calendar.getTime()).toLowerCase(Locale.getDefault());
        return new Pair<>(timeStr, timeInMillis);
    }

    @Override
    long getEventDuration() {
        return getPlayerDvrSize();
    }

    @Override
    protected boolean isSeekBarControlled() {
        return true;
    }

    /**
     * Same behaviour as the base listener, but logs under this class's TAG.
     */
    private class ConstantOnSeekBarChangeListener extends BaseOnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            if (b) {// if the change was initiated by the user
                final long dvrWindowSize = getPlayerDvrSize();
                final long absoluteTimeAtMinPos = getAbsoluteTimeAtMinPos();

                if (dvrWindowSize > 0) {
                    newPositionFromStart = dvrWindowSize * progress / SEEK_BAR_MAX;
                    Pair<String, Long> positionText = getCurrentPositionText(newPositionFromStart, absoluteTimeAtMinPos);
                    setPositionText(positionText);
                } else {
                    Log.e(TAG, "ControlsManagerConstantDvr.ConstantOnSeekBarChangeListener#onProgressChanged() failed: dvrWindowSize is invalid");
                }
            }
        }
    }
}
