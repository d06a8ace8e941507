/*
 * Shows playback of a live stream event on a cast device, where the user only watches the seek bar
 * and cannot move it. A media position becomes an absolute time by adding availabilityTime, and a
 * position within the event by also subtracting castFirstChunkTime. For example, availabilityTime
 * 1,000,000, media position 30,000 and castFirstChunkTime 1,010,000 give absolute 1,030,000 and
 * event offset 20,000. On each tick the label shows the absolute time and the seek bar shows the
 * event offset against the event duration. Once the offset passes the duration, playback moves on
 * to the next program on the channel, or to live if there is none.
 */
package com.selsatia.golive.cast.controls;

import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.selsatia.golive.R;
import com.selsatia.golive.cast.CastManagerInterface;
import com.selsatia.golive.cast.CastPlayerWrap;
import com.selsatia.golive.dialog.ErrorDialog;
import com.selsatia.golive.model.Program;
import com.selsatia.golive.model.StartoverBehavior;
import com.selsatia.golive.ui.player.VideoPlayerView;
import com.selsatia.golive.utils.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CastControllerBasic extends CastControllerBase {
    private static final String TAG = CastControllerBasic.class.getCanonicalName();
    /**
     * Holds each hidden bar's visibility from before addSeekBar, so clearControls can restore it.
     */
    private Map<SeekBar, Integer> seekBarVisibilityMap = new HashMap<>();
    /**
     * Returning true consumes every touch, so drags never reach the seek bar.
     */
    private View.OnTouchListener emptyTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    /**
     * Availability time of the stream: absolute time that corresponds to media position 0.
     */
    private long availabilityTime = -1;
    /**
     * Absolute time of the beginning of the current event on the stream timeline.
     */
    private long castFirstChunkTime = -1;

    public CastControllerBasic(CastManagerInterface castManager,
                               VideoPlayerView videoPlayerView,
                               CastPlayerWrap playerWrap) {
        super(castManager, videoPlayerView, playerWrap);
        // Both times are read once, here; later changes in playerWrap are not picked up.
        availabilityTime = playerWrap.getIncreasingPlaybackDateMills();
        castFirstChunkTime = playerWrap.getIncreasingStartTimeMills();
        Log.d(TAG, "Basic playback availabilityTime = " + availabilityTime + "; castFirstChunkTime = " + castFirstChunkTime);
    }

    @Override
    protected SeekBar.OnSeekBarChangeListener getSeekBarChangeListener() {
        return null;
    }

    private long getPositionFromStartEvent() {
        // If availabilityTime is unknown this yields -1 minus castFirstChunkTime, a negative
        // offset.
        return getAbsolutePlayerPosition() - castFirstChunkTime;
    }

    private long getAbsolutePlayerPosition() {
        // Reads a fresh position from playerWrap on each call instead of using the value the tick
        // already read.
        return getAbsolutePlayerPosition(playerWrap.getCurrentMediaPosition());
    }

    private long getAbsolutePlayerPosition(long currentMediaPosition) {
        if (availabilityTime != -1) {
            return availabilityTime + currentMediaPosition;
        } else {
            Log.e(TAG, "#getAbsolutePlayerPosition(): availabilityTime = -1!");
            return -1;
        }
    }

    /**
     * Limits a position from the event start so that it does not point past the current time.
     */
    private long getLegalPosition(long progressFirst) {
        // Example: castFirstChunkTime 1,000, progressFirst 5,000, now 4,000; 6,000 lies in the
        // future, so the result is 3,000.
        if (progressFirst + castFirstChunkTime > System.currentTimeMillis()) {
            return System.currentTimeMillis() - castFirstChunkTime;
        } else {
            return progressFirst;
        }
    }

    private long getEventDuration() {
        Program eventProgram = mCastManager.getProgram();
        if (eventProgram != null) {
            return eventProgram.getDuration(false);
        }
        Log.e(TAG, "getEventDuration failed: program is null");
        // Returning 1 rather than 0 keeps the divisor nonzero when no program is set.
        return 1L;
    }

    @Override
    protected String getTimeText(long currentPos) {
        long playerlTime = getAbsolutePlayerPosition(currentPos);
        if (playerlTime > -1) {
            // The absolute time is shown as a formatted date in lower case.
            return getDateFormat().format(new Date(playerlTime)).toLowerCase(Locale.getDefault());
        }
        Log.w(TAG, "#getTimeText() failed: absolutePlayerPosition < 0");
        // A null text leaves the labels empty.
        return null;
    }

    @Override
    protected long getCastCorrectProgressTime(long progress) {
        // Ignores the argument and stores the absolute wall-clock position.
        return getAbsolutePlayerPosition();
    }

    @Override
    protected void updateSeekBarPosition(long currentPos, long duration) {
        // Both arguments are ignored; the position is computed again from playerWrap.
        updateSeekBarPosition();
        checkSwitchPrograms();
    }

    /* For stream events update only */
    private void updateSeekBarPosition() {
        long currentPos = getPositionFromStartEvent();
        long legalClipPosition = getLegalPosition(currentPos);

        // Only logs the case; the bar is still set from the unclamped offset.
        if (currentPos > legalClipPosition) {
            Log.e(TAG, "Cast position is wrong! need to set to a legal position. Legal position = " + legalClipPosition + ", current position = " + currentPos);
        }
        // Example: offset 20,000 in an 80,000 ms event gives 20,000 * 10000 / 80,000 = 2500. The
        // multiply happens in long before the cast to int.
        setPositionSeekBar((int) (currentPos * SEEK_BAR_MAX / getEventDuration()));
    }

    private void checkSwitchPrograms() {
        Program currentMediaPlaybackProgram = mCastManager.getProgram();
        if (currentMediaPlaybackProgram == null) {
            return;
        }
        // Despite its name, this is the current offset from the event start, the same as
        // getPositionFromStartEvent.
        long eventFinishTimestamp = getAbsolutePlayerPosition() - castFirstChunkTime;
        long eventDuration = currentMediaPlaybackProgram.getDuration(false);

        if (eventFinishTimestamp > eventDuration) { // Switch Clip

            // The channel picks the program at the current absolute position, which becomes the
            // program for the manager, its views and the new playback.
            Program nextProgram = mCastManager.getChannel().getCurrentProgram(getAbsolutePlayerPosition());
            if (nextProgram != null) {
                mCastManager.setProgram(nextProgram);
                mCastManager.updateViewPrograms();
                playerWrap.play(mCastManager.getChannel(), nextProgram,
                        System.currentTimeMillis() - playerWrap.getRealTimeOffset(),
                        false);
            } else { // Stream is over - switch to live
                if(videoPlayerView != null) {
                    videoPlayerView.getErrorListener().onPlayerError(com.selsatia.golive.model.Error.Codes.CONTENT_NOT_AVAILABLE, new ErrorDialog.OnErrorDialogListener() {
                        @Override
                        public void onOkClick(com.selsatia.golive.model.Error.Codes errorCode) {
                        }
                    });
                } else {
                    Log.e(TAG, "cast showDialogBehaviorChanged() failed - errorHandler is null");
                }
                // With no following program, an error dialog is shown and the channel is set to
                // constant start-over behavior and played live.
                mCastManager.getChannel().setStartoverBehavior(StartoverBehavior.CONSTANT);
                mCastManager.playLive(mCastManager.getChannel());
            }
        }
    }

    @Override
    public void addSeekBar(SeekBar seekBar) {
        super.addSeekBar(seekBar);
        if (seekBar != null) {
            // The bar is disabled, swallows touches and has a transparent thumb, so it only shows
            // progress.
            initSeekBar(seekBar, emptyTouchListener, false, R.drawable.thumb_player_progress_transparent);
            Program mediaProgram = mCastManager.getProgram();
            if(mediaProgram == null) {
                // containsKey keeps the first saved visibility if the same bar is added again
                // while hidden.
                if(!seekBarVisibilityMap.containsKey(seekBar)) {
                    seekBarVisibilityMap.put(seekBar, seekBar.getVisibility());
                }
                seekBar.setVisibility(View.INVISIBLE);
            } else {
                setupProgress(mediaProgram, seekBar);
            }
        }
    }

    private void setupProgress(Program mediaProgram, SeekBar seekBar) {
        long streamDuration = mediaProgram.getDuration(false);
        if(streamDuration > 0) {
            // Example: 30 minutes past in a 60 minute program gives 1,800,000 * 10000 / 3,600,000
            // = 5000.
            seekBar.setProgress((int) (mediaProgram.getPastTime(System.currentTimeMillis(), false) * SEEK_BAR_MAX / streamDuration));
        } else {
            Log.e(TAG, "stream duration is invalid");
        }
    }

    @Override
    public void clearControls() {
        // Runs before super.clearControls because the base call empties seekBars; each bar gets
        // its default thumb, its touch listener removed, and is enabled again.
        for (SeekBar seekBar: seekBars) {
            initSeekBar(seekBar, null, true, R.drawable.thumb_player_progress);
            if(seekBarVisibilityMap.containsKey(seekBar)) {
                seekBar.setVisibility(seekBarVisibilityMap.get(seekBar));
                seekBarVisibilityMap.remove(seekBar);
            }
        }
        seekBarVisibilityMap.clear();
        super.clearControls();
    }

    /**
     * Does nothing; this controller never moves playback.
     */
    @Override
    public void setPositionFromStart(long position) {
    }

}
