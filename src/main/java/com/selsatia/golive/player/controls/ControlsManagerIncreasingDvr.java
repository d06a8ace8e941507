/*
 * Drives controls for a DVR window that grows while an event is running. The bar covers the
 * event's full duration, taken from the start and end times the encoder gives, so the part not
 * recorded yet is shown but cannot be reached by dragging. Each tick sets the bar, refreshes the
 * labels when playing or after a jump of more than two seconds, and tells the player wrapper that
 * the event is complete once the position passes the event's duration. On ready, it logs when the
 * DVR window is longer than the time since the event began.
 */
package com.selsatia.golive.player.controls;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.widget.SeekBar;

import com.selsatia.golive.player.PlayerWrap;
import com.selsatia.golive.player.encoder.SelsatiaIncreasingDvrEncoder;
import com.selsatia.golive.utils.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Controls manager for Increasing DVR playback type, makes text and progress bar update properly
 * according to playback DVR and event's length.
 * Current time is shown as text, only progress bar is seekable
 */

public class ControlsManagerIncreasingDvr extends BaseDpadControlsManager {

    private static final long POSITION_CHANGED_FILTER = 2 * 1000L; //filter for position changed: 2 * 1000
    //if position will changes less than filter, then we don't need to update TextView
    private final String TAG = ControlsManagerIncreasingDvr.class.getName();
    /**
     * Position last written to the labels, compared against on each tick to filter small changes
     * while paused.
     */
    private long lastPositionFromStart;
    @NonNull
    private final Date eventStartTime;
    @NonNull
    private final Date eventEndTime;

    public ControlsManagerIncreasingDvr(PlayerWrap playerWrap, Context context, SelsatiaIncreasingDvrEncoder encoder) {
        super(playerWrap, context);

        lastPositionFromStart = 0;
        // Both times are read once here, so the event duration stays fixed for the life of this
        // manager.
        eventStartTime = encoder.getStartTime();
        eventEndTime = encoder.getEndTime();

        barChangeListener = new IncreasingOnSeekBarChangeListener();
    }

    @Override
    public void onReadyToPlay() {
        super.onReadyToPlay();

        final long currentTime = System.currentTimeMillis();
        // Example: an event that began 1,800,000 ms ago with a window of 2,400,000 ms fails the
        // check and logs a difference of 600,000 ms.
        final long pastTime = currentTime - eventStartTime.getTime();
        final long dvrWindowSizeMs = getPlayerDvrSize();

        if (pastTime < dvrWindowSizeMs) {
            Log.e(TAG, "#onReadyToPlay(), dvr check ERROR! The player DVR is greater than the event past time!");
            Log.e(TAG, String.format("(dvrWindowSizeMs - pastTime) = %dms", (dvrWindowSizeMs - pastTime)));
            Log.e(TAG, "#onReadyToPlay(), dvr check ERROR! Even switching probably will be broken!");
        }
    }

    @Override
    protected void updateControllers() {
        // If player is not prepared - we have no right to change it's position
        if (canPlayerWorkWithoutPrepare() && !isDpadSeeking()) {
            final long positionFromStart = getPlayerPositionFromStart();
            final long dvrWindowSize = getPlayerDvrSize();
            final long absoluteTimeAtMinPos = getAbsoluteTimeAtMinPos();
            final long eventDuration = getEventDuration();

            if (dvrWindowSize > 0) {
                // Against the event duration: a position of 1,800,000 ms in a two-hour event of
                // 7,200,000 ms gives progress 2500.
                final int seekPosition = (int) (positionFromStart * SEEK_BAR_MAX / eventDuration);
                setPositionSeekBar(seekPosition);

                // While playing the text is refreshed every tick; while paused only when the
                // position has moved more than POSITION_CHANGED_FILTER since it was last shown.
                if (isPlayerPlayingState()
                        || (Math.abs(lastPositionFromStart - positionFromStart) > POSITION_CHANGED_FILTER)) {
                    lastPositionFromStart = positionFromStart;
                    setPositionText(getCurrentPositionText(positionFromStart, absoluteTimeAtMinPos));
                }

                // This event is complete
                if (positionFromStart > eventDuration) {
                    Log.d(TAG, String.format(
                            "calling onEpgEventComplete(); positionFromStart = %d, dvrWindowSize = %d, eventDuration = %d",
                            positionFromStart,
                            dvrWindowSize,
                            eventDuration
                    ));
                    // Runs on every tick for as long as the position stays past the event's
                    // duration.
                    playerWrap.onEpgEventComplete();
                }
            } else {
                // With no usable window the bar is shown full.
                setPositionSeekBar(SEEK_BAR_MAX);
            }
        }
    }

    @Override
    protected Pair<String, Long> getCurrentPositionText(long positionFromStart, long absoluteTimeAtMinPos) {
        Calendar calendar = Calendar.getInstance();
        // The absolute time is the time at the window start plus the offset, and it is returned as
        // the second value as well as formatted.
        long timeInMillis = absoluteTimeAtMinPos + positionFromStart;
        calendar.setTimeInMillis(timeInMillis);
        String timeStr = getDateFormat().format(calendar.getTime()).toLowerCase(Locale.getDefault());
        return new Pair<>(timeStr, timeInMillis);
    }

    @Override
    public long getEventDuration() {
        // Fixed length in milliseconds between the encoder's start and end times.
        return eventEndTime.getTime() - eventStartTime.getTime();
    }

    @Override
    protected boolean isSeekBarControlled() {
        return true;
    }

    private class IncreasingOnSeekBarChangeListener extends BaseOnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            if (b) {// if the change was initiated by the user
                final long dvrWindowSize = getPlayerDvrSize();
                final long eventDuration = getEventDuration();
                final long absoluteTimeAtMinPos = getAbsoluteTimeAtMinPos();

                if (dvrWindowSize > 0) {
                    // The bar spans the whole event: progress 7500 in a 7,200,000 ms event gives
                    // 5,400,000 ms.
                    newPositionFromStart = eventDuration * progress / SEEK_BAR_MAX;
                    // A target past the recorded window is clamped to its end and the bar is
                    // pulled back: with a window of 3,600,000 ms the example above becomes
                    // progress 5000.
                    if (newPositionFromStart > dvrWindowSize) {
                        newPositionFromStart = dvrWindowSize;
                        long newProgress = newPositionFromStart * SEEK_BAR_MAX / eventDuration;
                        setPositionSeekBar((int) newProgress);
                    }

                    Pair<String, Long> positionText = getCurrentPositionText(newPositionFromStart, absoluteTimeAtMinPos);
                    setPositionText(positionText);
                } else {
                    Log.e(TAG, "ControlsManagerIncreasingDvr.IncreasingOnSeekBarChangeListener#onProgressChanged() failed: dvrWindowSize is invalid");
                }
            }
        }
    }
}
