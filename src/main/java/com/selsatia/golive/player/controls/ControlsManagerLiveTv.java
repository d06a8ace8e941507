/*
 * Drives the live-TV seek bars and position text from the player's DVR window, and can map
 * progress onto an EPG event. The constructor copies the event times from a SelsatiaLiveTvEncoder.
 * addSeekBar then either turns each bar into a non-interactive indicator (EPG) or hides it and
 * remembers its prior visibility, which destroy restores. updateControllers reads position, DVR
 * size and window start from the base class, moves the bars, refreshes the clock text and tells
 * the PlayerWrap when playback passes the event end.
 */
package com.selsatia.golive.player.controls;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.View;
import android.widget.SeekBar;

import com.selsatia.golive.R;
import com.selsatia.golive.player.PlayerWrap;
import com.selsatia.golive.player.encoder.SelsatiaLiveTvEncoder;
import com.selsatia.golive.utils.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ControlsManagerLiveTv extends BaseControlsManager {
    private static final String TAG = ControlsManagerLiveTv.class.getSimpleName();
    /**
     * True only when the encoder had both start and end times; it chooses between the
     * event-progress mode and the hidden-bar mode.
     */
    private final boolean encoderWithEpg;
    private final @Nullable Date eventStartTime;
    private final @Nullable Date eventEndTime;
    /**
     * Holds each bar's visibility from before addSeekBar hid it, so destroy can put it back; bars
     * kept in EPG mode never enter it.
     */
    Map<SeekBar, Integer> seekBarVisibilityMap = new HashMap<>();

    public ControlsManagerLiveTv(PlayerWrap playerWrap, Context context, SelsatiaLiveTvEncoder encoderData) {
        super(playerWrap, context);
        this.encoderWithEpg = encoderData.isEncoderWithEpg();
        this.eventStartTime = encoderData.getStartTime();
        this.eventEndTime = encoderData.getEndTime();
    }

    @Override
    public BaseControlsManager addSeekBar(@Nullable SeekBar seekBar) {
        if (seekBar != null) {
            seekBars.add(seekBar);

            if (encoderWithEpg) {
                initSeekBar(seekBar, null, emptyTouchListener,
                            false, R.drawable.thumb_player_progress_transparent);
            } else {
                // Only the first hide is recorded, so adding the same bar twice does not overwrite
                // its original visibility with INVISIBLE.
                if (!seekBarVisibilityMap.containsKey(seekBar)) {
                    seekBarVisibilityMap.put(seekBar, seekBar.getVisibility());
                }
                seekBar.setVisibility(View.INVISIBLE);
            }
        }
        return this;
    }

    @Override
    public void destroy() {
        for (SeekBar seekBar : seekBars) {
            if (seekBarVisibilityMap.containsKey(seekBar)) {
                seekBar.setVisibility(seekBarVisibilityMap.get(seekBar));
                seekBarVisibilityMap.remove(seekBar);
            }
        }
        seekBarVisibilityMap.clear();
        super.destroy();
    }

    @Override
    protected void updateControllers() {
        if (canPlayerWorkWithoutPrepare()) {
            long positionFromStart = getPlayerPositionFromStart();
            long dvrWindowSize = getPlayerDvrSize();
            long absoluteStartTime = getAbsoluteTimeAtMinPos();
            long eventDuration = getEventDuration();
            if (dvrWindowSize > 0) {
                if (encoderWithEpg) {
                    // Converts the window-relative position to milliseconds since the event start:
                    // a window opening 600000 ms before the event with position 1200000 gives
                    // 600000, and for a 3600000 ms event that puts the bar at one sixth of
                    // SEEK_BAR_MAX.
                    long positionFromEventStart = absoluteStartTime + positionFromStart - eventStartTime.getTime();
                    setPositionSeekBar((int) (positionFromEventStart * SEEK_BAR_MAX / eventDuration));
                    // Checked on every update, so onEpgEventComplete is called again on each pass
                    // while the position stays past the end.
                    if (positionFromEventStart > eventDuration) {
                        Log.d(TAG, String.format("calling onEpgEventComplete(); positionFromStart = %d, dvrWindowSize = %d, eventDuration = %d", positionFromEventStart, dvrWindowSize, eventDuration));
                        playerWrap.onEpgEventComplete();
                    }
                } else {
                    setPositionSeekBar(SEEK_BAR_MAX);
                }
                if (isPlayerPlayingState()) {
                    setPositionText(getCurrentPositionText(positionFromStart, absoluteStartTime));
                }
            } else {
                // With no DVR window the bar is pinned full and the text is left unchanged.
                setPositionSeekBar(SEEK_BAR_MAX);
            }

        }
    }

    @Override
    protected Pair<String, Long> getCurrentPositionText(long positionFromStart, long absoluteTimeAtMinPos) {
        Calendar calendar = Calendar.getInstance();
        absoluteTimeAtMinPos = absoluteTimeAtMinPos + positionFromStart;
        calendar.setTimeInMillis(absoluteTimeAtMinPos);
        return new Pair<>(getDateFormat().format(calendar.getTime()).toLowerCase(Locale.getDefault()), absoluteTimeAtMinPos);
    }

    /**
     * Returns -1 without EPG data; only the EPG branch of updateControllers divides by it.
     */
    private long getEventDuration() {
        long duration = -1;
        if (encoderWithEpg) {
            duration = eventEndTime.getTime() - eventStartTime.getTime();
        }
        return duration;
    }

    @Override
    protected boolean isSeekBarControlled() {
        return true;
    }
}
