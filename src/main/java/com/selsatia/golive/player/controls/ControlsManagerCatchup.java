/*
 * Drives controls for catch-up playback, where the bar and text follow the position inside the DVR
 * window. Each tick, skipped while a key seek is pending or before the player allows it, sets the
 * bar to position over window size and shows the position itself, formatted as a date, in the
 * labels. Key seeking uses the DVR size as the event duration, so both paths share one scale.
 */
package com.selsatia.golive.player.controls;

import android.content.Context;
import android.util.Pair;

import com.selsatia.golive.player.PlayerWrap;
import com.selsatia.golive.utils.TimeFormat;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Controls manager for Catch up playback type, makes text and progress bar update properly
 * according to playback DVR and event's length.
 */

public class ControlsManagerCatchup extends BaseDpadControlsManager {

    @SuppressWarnings("FieldCanBeLocal")
    private static final String TAG = ControlsManagerCatchup.class.getSimpleName();

    public ControlsManagerCatchup(PlayerWrap playerWrap, Context context) {
        super(playerWrap, context);
    }

    @Override
    public DateFormat getDateFormat() {
        return TimeFormat.CATCHUP_DATE_FORMAT.get();
    }

    @Override
    protected void updateControllers() {
        // If player is not prepared - we have no right to change it's position
        if (canPlayerWorkWithoutPrepare() && !isDpadSeeking()) {
            long playerPositionFromStart = getPlayerPositionFromStart();
            final long absoluteTimeAtMinPos = getAbsoluteTimeAtMinPos();
            final long dvrWindowSizeMs = getPlayerDvrSize();

            if (dvrWindowSizeMs > 0) {
                // A position of 1,800,000 ms in a window of 3,600,000 ms gives progress 5000, the
                // middle of the bar.
                final int seekPosition = (int) (playerPositionFromStart * SEEK_BAR_MAX / dvrWindowSizeMs);
                setPositionSeekBar(seekPosition);

                Pair<String, Long> positionText = getCurrentPositionText(playerPositionFromStart, absoluteTimeAtMinPos);
                setPositionText(positionText);
            } else {
                // With no usable window the bar sits at its start and the labels keep their last
                // text.
                setPositionSeekBar(0);
            }
        }
    }

    @Override
    protected Pair<String, Long> getCurrentPositionText(long positionFromStart, long absoluteTimeAtMinPos) {
        // The offset from the start is formatted as if it were a time, using the catch-up date
        // format, so no absolute time is given and the second value is -1.
        String text = getDateFormat().format(new Date(positionFromStart)).toLowerCase(Locale.getDefault());
        return new Pair<>(text, -1L);
    }

    @Override
    long getEventDuration() {
        // Matches the ticks, so key seeking and the loop put the bar on the same scale.
        return getPlayerDvrSize();
    }

    @Override
    protected boolean isSeekBarControlled() {
        return true;
    }
}
