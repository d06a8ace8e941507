/*
 * Adds key-driven seeking: each forward or back press moves a pending position by a step that
 * grows from ten seconds to one minute after three short steps. Presses less than 600 ms apart
 * build on the same pending position, and the bar and labels show it at once. Only once the keys
 * have been idle for 600 ms is the seek sent to the player and the update loop restarted. While a
 * seek is pending isDpadSeeking returns true, which subclasses use to skip their regular updates.
 */
package com.selsatia.golive.player.controls;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import com.selsatia.golive.player.PlayerWrap;
import com.selsatia.golive.utils.Log;

/**
 * Base DPad controls manager, contains logic needed for DPad seeking
 */

abstract class BaseDpadControlsManager extends BaseControlsManager implements ControlsManager.DPadSeekable {

    @SuppressWarnings("FieldCanBeLocal")
    private static final String TAG = BaseDpadControlsManager.class.getSimpleName();
    /**
     * True from the first press until the pending seek is applied, or reset at once when the DVR
     * window is invalid.
     */
    private boolean isSeeking;
    private final long SHORT_REWIND_STEP_MS = 10 * 1000;
    private final long LONG_REWIND_STEP_MS = 60 * 1000;
    private final long SEEKING_DELAY = 600;
    private final int SHORT_SEEKING_STEPS_COUNT = 3;
    private final int START_DVR_OFFSET = 2 * 1000;
    /**
     * Pending target position that each press moves and the delayed task applies.
     */
    private long seekingTimeProgress; // in milliseconds
    /**
     * Sum of the step sizes used in the current run of presses, which chooses between short and
     * long steps.
     */
    private long seekingTimeDelta; // in milliseconds
    private long lastSeekingTime; // in milliseconds
    private Handler seekingHandler;
    private Runnable seekingTask;

    BaseDpadControlsManager(PlayerWrap playerWrap, Context context) {
        super(playerWrap, context);

        seekingHandler = new Handler();
    }

    private void rewindInternal(long direction) {
        long curTime = System.currentTimeMillis();

        isSeeking = true;

        // A gap longer than SEEKING_DELAY starts a new run from the player's real position with
        // short steps again.
        if ((curTime - lastSeekingTime) > SEEKING_DELAY) {
            seekingTimeProgress = getPlayerPositionFromStart();
            seekingTimeDelta = 0;
        }

        lastSeekingTime = curTime;

        // Deltas 0, 10,000 and 20,000 give three 10 s steps; from 30,000 on each press moves 60 s.
        if (seekingTimeDelta < (SHORT_REWIND_STEP_MS * SHORT_SEEKING_STEPS_COUNT)) {
            seekingTimeProgress += (SHORT_REWIND_STEP_MS * direction);
            seekingTimeDelta += SHORT_REWIND_STEP_MS;
        } else {
            seekingTimeProgress += (LONG_REWIND_STEP_MS * direction);
            seekingTimeDelta += LONG_REWIND_STEP_MS;
        }

        final long dvrWindowSize = getPlayerDvrSize();
        final long eventDuration = getEventDuration();
        final long absoluteTimeAtMinPos = getAbsoluteTimeAtMinPos();

        if (dvrWindowSize > 0) {
            // Keeps the target inside the window: above it snaps to the window end, and below
            // START_DVR_OFFSET it moves to the larger of 2 s and 1% of the window, e.g. 36,000 ms
            // for a window of 3,600,000 ms.
            if (seekingTimeProgress > dvrWindowSize) {
                seekingTimeProgress = dvrWindowSize;
            } else if (seekingTimeProgress < START_DVR_OFFSET) {
                seekingTimeProgress = Math.max(START_DVR_OFFSET, (long) (dvrWindowSize * 0.01));
            }

            // Bar progress is taken against the event duration, which subclasses may set apart
            // from the DVR window.
            int seekPosition = (int) (seekingTimeProgress * SEEK_BAR_MAX / eventDuration);
            setPositionSeekBar(seekPosition);

            Pair<String, Long> positionText = getCurrentPositionText(seekingTimeProgress, absoluteTimeAtMinPos);
            setPositionText(positionText);

            // apply the accumulated position once the keys have been idle for SEEKING_DELAY
            seekingHandler.removeCallbacks(seekingTask);
            // Each press cancels the task posted before and posts a fresh one, so only the last
            // press's target is applied once the keys have been idle for SEEKING_DELAY.
            seekingTask = new Runnable() {
                @Override
                public void run() {
                    isSeeking = false;
                    setPlayerPosFromStart(seekingTimeProgress);
                    delayedControllersUpdate();
                }
            };
            seekingHandler.postDelayed(seekingTask, SEEKING_DELAY);
        } else {
            // With no usable window nothing is queued, and the bar is set to its start.
            isSeeking = false;
            setPositionSeekBar(0);
            Log.w(TAG, "BaseDpadControlsManager#rewindInternal() failed: dvrWindowSize is invalid");
        }
    }

    // returns current event's total playback duration
    abstract long getEventDuration();

    @Override
    public void rewindForward() {
        rewindInternal(1);
    }

    @Override
    public void rewindBack() {
        rewindInternal(-1);
    }

    @Override
    public void resetFastRewind() {
        // The next press within SEEKING_DELAY goes on from the same position but starts again with
        // short steps.
        seekingTimeDelta = 0;
    }

    @Override
    public boolean isDpadSeeking() {
        return isSeeking;
    }
}
