/*
 * Drives cast playback controls for a program whose available content keeps growing up to the
 * present moment. Three time scales meet here: the cast player's media position, absolute
 * wall-clock milliseconds (player position plus availabilityTime), and the position from the event
 * start (absolute minus castFirstChunkTime), which the seek bar shows as a fraction of the program
 * duration. A timer task polls the player to refresh the bar, time text and progress time, and
 * moves on to the next program when the current one has played out. User seeks are clamped to the
 * current clock and commit either a remote seek or a fresh play, with isSeeking holding back timer
 * updates meanwhile.
 */
package com.selsatia.golive.cast.controls;

import android.support.annotation.NonNull;
import android.widget.SeekBar;

import com.selsatia.golive.R;
import com.selsatia.golive.analytics.GAnalytics;
import com.selsatia.golive.cast.CastManagerInterface;
import com.selsatia.golive.cast.CastPlayerWrap;
import com.selsatia.golive.cast.SeekResultCallback;
import com.selsatia.golive.dialog.ErrorDialog;
import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.Program;
import com.selsatia.golive.model.StartoverBehavior;
import com.selsatia.golive.ui.player.VideoPlayerView;
import com.selsatia.golive.utils.Log;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.util.Date;
import java.util.Locale;
import java.util.TimerTask;

/**
 * Implementation of CastController for increasing media playback.
 * - Startover time algorithm.
 */
public class CastControllerIncreasing extends CastControllerBase {

    private static final String TAG = CastControllerIncreasing.class.getName();

    /**
     * Absolute time in ms that corresponds to player position 0; adding it to a player position
     * gives the wall-clock time shown in the time text. -1 means unset, and the conversion helpers
     * then return -1.
     */
    private long availabilityTime = -1L;
    /**
     * Absolute time in ms that corresponds to position 0 on the seek bar, the start of the event;
     * also the base for the live-edge limit in getLegalPosition.
     */
    private long castFirstChunkTime = -1L;

    /**
     * True while a seek is pending, so timer ticks leave the seek bar alone instead of pulling it
     * back to the old player position.
     */
    private boolean isSeeking;

    public CastControllerIncreasing(CastManagerInterface mCastManager, VideoPlayerView videoPlayerView, CastPlayerWrap playerWrap) {
        super(mCastManager, videoPlayerView, playerWrap);
        // Both time bases are read once here and never reassigned, so every conversion in this
        // controller uses the values known when it was built.
        availabilityTime = playerWrap.getIncreasingPlaybackDateMills();
        castFirstChunkTime = playerWrap.getIncreasingStartTimeMills();
        Log.d(TAG, "Increasing playback availabilityTime = " + availabilityTime + "; castFirstChunkTime = " + castFirstChunkTime);
    }

    @Override
    public TimerTask getUpdateSeekBarTask() {
        // Each call builds a new task, as a TimerTask instance can be scheduled only once.
        return new UpdateSeekBarTaskIncreasing();
    }

    @Override
    public void addSeekBar(SeekBar seekBar) {
        super.addSeekBar(seekBar);

        if (seekBar != null) {
            // The base class is called first; only a non-null bar is then initialised with the
            // progress thumb drawable.
            initSeekBar(seekBar, null, true, R.drawable.thumb_player_progress);
        }
    }

    @Override
    protected SeekBar.OnSeekBarChangeListener getSeekBarChangeListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            // Last position from event start chosen by a user drag, kept so onStopTrackingTouch
            // can commit it.
            private long newPositionFromStart;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Timer-driven updates also change progress; only user drags are handled here.
                if (!fromUser) {
                    return;
                }

                long eventDuration = getEventDuration();
                if (eventDuration <= 0) {
                    Log.e(TAG, "stream duration is invalid");
                    return;
                }

                // Maps the bar fraction to ms from event start, e.g. progress at half of
                // SEEK_BAR_MAX with a 3,600,000 ms program gives 1,800,000 ms; eventDuration is a
                // long, so the product is computed in long.
                newPositionFromStart = progress * eventDuration / SEEK_BAR_MAX;
                long legalPosition = getLegalPosition(newPositionFromStart);
                // A drag past the live edge is pulled back: with castFirstChunkTime 1,000 and the
                // clock at 5,000, a request of 6,000 becomes 4,000 and the thumb is moved to
                // match.
                if (newPositionFromStart != legalPosition) {
                    Log.e(TAG, "#onProgressChanged(); Can't set position, it's incorrect, new position = "
                            + legalPosition);
                    seekBar.setProgress((int) ((SEEK_BAR_MAX * legalPosition) / eventDuration));
                    newPositionFromStart = legalPosition;
                }

                // Only the displayed time follows the drag; no seek is sent until the touch ends.
                final long playerPosition = getPlayerPositionWithTimeFromStartEvent(newPositionFromStart);
                setTimeText(getTimeText(playerPosition));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops periodic updates so the timer cannot move the thumb while the user holds
                // it.
                stopTrickplayTimer();
                if (mCastManager.isCastConnected()) {
                    Log.d(TAG, "onStartTrackingTouch");
                } else {
                    Log.e(TAG, "onStartTrackingTouch failed: mCastManager.isCastConnected() = false");
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Restarts updates, then commits the dragged position; setPositionFromStart sets
                // isSeeking so the restarted timer does not overwrite the bar before the seek
                // completes.
                restartTrickplayTimer();
                setPositionFromStart(newPositionFromStart);
            }
        };
    }

    /**
     * Clamps the target to the live edge, then compares it with where playback is now. Going
     * backwards uses a remote seek whose callback later clears isSeeking; moving forward or
     * staying put restarts playback at the target through playWithoutPlaybackCalculation, keeping
     * the paused state, and updates the bar and time text at once.
     */
    @Override
    public void setPositionFromStart(long positionFromStart) {
        // Stops timer-driven seek bar updates. SeekResultIncreasingCallback or the play branch clears this flag.
        isSeeking = true;

        positionFromStart = getLegalPosition(positionFromStart);
        final long playerPositionWithTimeFromStartEvent =
                getPlayerPositionWithTimeFromStartEvent(positionFromStart);
        if(getPositionFromStartEvent() > positionFromStart) {
            playerWrap.seek(playerPositionWithTimeFromStartEvent,
                    new SeekResultIncreasingCallback(playerWrap.getCastManager()));
        } else { // play
            GAnalytics.getInstance().onPlaybackSeek();
            boolean isPaused = playerWrap.isPaused();
            playerWrap.playWithoutPlaybackCalculation(mCastManager.getChannel(),
                    mCastManager.getProgram(),
                    playerPositionWithTimeFromStartEvent,
                    isPaused);
            // Unlike the seek branch, the bar is set straight from the target rather than on the
            // next timer tick.
            setPositionSeekBar((int) ((positionFromStart * SEEK_BAR_MAX) / getEventDuration()));
            setTimeText(getTimeText(playerPositionWithTimeFromStartEvent));
            isSeeking = false;
        }
    }

    /**
     * Ignores the given position and reads the player's current position again, converted to
     * absolute time.
     */
    @Override
    protected long getCastCorrectProgressTime(long positionOfCastPlayerMills) {
        return getAbsolutePlayerPosition();
    }

    @Override
    protected String getTimeText(long absolutePlayerPosition) {
        // The argument is a player position; adding availabilityTime turns it into the absolute
        // time that is formatted. Returns null when availabilityTime is unset, since the
        // conversion then yields -1.
        absolutePlayerPosition = getAbsolutePlayerPosition(absolutePlayerPosition);
        if (absolutePlayerPosition > -1) {
            return getDateFormat().format(new Date(
                    absolutePlayerPosition)).toLowerCase(Locale.getDefault());
        }
        Log.w(TAG, "#getTimeText() failed: absolutePlayerPosition < 0");
        return null;
    }

    /**
     * Update seek bar only if ot make no seek while update.
     * @param positionMills Current position
     */
    @Override
    protected void updateSeekBarPosition(long positionMills, long mediaDuration) {
        // The arguments are not used; the position is read again from the player. While a seek is
        // pending, neither the bar update nor the program switch check runs.
        if(!isSeeking) {
            updateSeekBarPosition();
            checkSwitchPrograms();
        }
    }

    /**
     * Check if it's the end of the current program and try to switch to the next program.
     */
    private void checkSwitchPrograms() {
        Program program = mCastManager.getProgram();
        if(program == null) {
            return;
        }
        // Time played since the event start; once it passes the program duration, playback moves
        // on.
        long currentPositionFromStart = getAbsolutePlayerPosition() - castFirstChunkTime;
        if(currentPositionFromStart > program.getDuration(false)) {
            // The first field of the getProgramsAfter result is taken as the program that follows
            // the current one.
            Program nextProgram = mCastManager.getChannel().getProgramsAfter(program.getId()).first;
            if(nextProgram != null) {
                mCastManager.setProgram(nextProgram);
                mCastManager.updateViewPrograms(); // update current program if changed.
                // Playback restarts at the next program's own start time.
                playerWrap.play(mCastManager.getChannel(), nextProgram, nextProgram.getStart().getTime(), false);
            } else {
                if (videoPlayerView != null) {
                    videoPlayerView.getErrorListener().onPlayerError(Error.Codes.CONTENT_NOT_AVAILABLE, new ErrorDialog.OnErrorDialogListener() {
                        @Override
                        public void onOkClick(Error.Codes error) {
                            // nothing
                        }
                    });
                } else {
                    Log.e(TAG, "cast showDialogBehaviorChanged() failed - errorHandler is null");
                }
                // With no following program, after the error is reported the channel falls back to
                // constant startover behaviour and live playback.
                mCastManager.getChannel().setStartoverBehavior(StartoverBehavior.CONSTANT);
                mCastManager.playLive(mCastManager.getChannel());
            }
        }
    }

    private void updateSeekBarPosition() {
        long currentPositionFromStart = getPositionFromStartEvent();
        long legalPosition = getLegalPosition(currentPositionFromStart);
        if (currentPositionFromStart > legalPosition) {
            Log.e(TAG, "Cast position is wrong! need to set to a legal position. Legal position = "
                    + legalPosition
                    + ", current position = " + currentPositionFromStart);
        }
        // Progress is the fraction of the program duration, e.g. 900,000 ms into a 3,600,000 ms
        // program gives a quarter of SEEK_BAR_MAX.
        setPositionSeekBar((int) ((currentPositionFromStart * SEEK_BAR_MAX) / getEventDuration()));
    }

    /**
     * Positions up to now minus castFirstChunkTime pass through unchanged; later ones are cut to
     * that value, so a seek never points past the current clock.
     */
    private long getLegalPosition(long currentPositionFromStart) {
        if (currentPositionFromStart + castFirstChunkTime > System.currentTimeMillis()) {
            return System.currentTimeMillis() - castFirstChunkTime;
        }
        return currentPositionFromStart;
    }

    private class UpdateSeekBarTaskIncreasing extends TimerTask {
        @Override
        public void run() {
            // TimerTask runs on the timer's own thread; posting to mHandler moves the UI work onto
            // the handler's thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (!playerWrap.isCastConnected()) {
                        Log.e(TAG, "UpdateSeekBarTaskIncreasing failed: playerWrap is null" +
                                " or Cast not connected");
                        return;
                    }

                    try {
                        long positionOfCastPlayerMills = playerWrap.getCurrentMediaPosition();

                        Log.d(TAG, "UpdateSeekBarTaskIncreasing: current cast position = " + positionOfCastPlayerMills);

                        // A positive position means the player reports progress; otherwise, if a
                        // program is known, the player position is rebuilt from the first seek
                        // bar's progress.
                        if (positionOfCastPlayerMills > 0) {
                            updateSeekBarPosition(positionOfCastPlayerMills, -1);
                        } else if (mCastManager.getProgram() != null){
                            long eventDuration = getEventDuration();
                            if(seekBars.iterator().hasNext()) {
                                int seedBarProgressPosition = seekBars.iterator().next().getProgress();
                                positionOfCastPlayerMills = getPlayerPositionWithTimeFromStartEvent(
                                        eventDuration * seedBarProgressPosition / SEEK_BAR_MAX);
                            }
                        }
                        final long absolutePlayerPosition = positionOfCastPlayerMills;
                        setTimeText(getTimeText(absolutePlayerPosition));
                        Program currentProgram = mCastManager.getProgram();
                        if (currentProgram != null) {
                            // Progress time is the program start plus the time played since the
                            // first chunk, e.g. absolute 20,000, castFirstChunkTime 12,000 and
                            // start 100,000 give 108,000.
                            playerWrap.setProgressTime(getCastCorrectProgressTime(
                                    positionOfCastPlayerMills) - castFirstChunkTime
                            + currentProgram.getStart().getTime());
                        }
                        playerWrap.checkPaused();
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to get current media position", e);
                    }
                }
            });
        }
    }

    /**
     * Seek callback that clears isSeeking once the cast device answers, after the base class has
     * handled the result.
     */
    private class SeekResultIncreasingCallback extends SeekResultCallback {

        public SeekResultIncreasingCallback(VideoCastManager castManager) {
            super(castManager);
        }

        @Override
        public void onResult(@NonNull RemoteMediaPlayer.MediaChannelResult seekResult) {
            super.onResult(seekResult);
            isSeeking = false;
        }
    }

    /**
     * With availabilityTime 10,000 and castFirstChunkTime 12,000, position 3,000 from event start
     * gives player position 5,000; getAbsolutePlayerPosition then yields 15,000, which is 12,000 +
     * 3,000. Returns -1 when availabilityTime is unset.
     */
    private long getPlayerPositionWithTimeFromStartEvent(long positionFromStart) {
        if(availabilityTime > -1) {
            return  positionFromStart + castFirstChunkTime - availabilityTime;
        }
        Log.e(TAG, "#getPlayerPositionWithTimeFromStartEvent: increasingPlaybackDate is not set");
        return -1L;
    }

    /**
     * Wall-clock time of the player's current position.
     */
    private long getAbsolutePlayerPosition() {
        return getAbsolutePlayerPosition(playerWrap.getCurrentMediaPosition());
    }

    private long getAbsolutePlayerPosition(long currentPlayerPosition) {
        if (availabilityTime != -1) {
            return currentPlayerPosition + availabilityTime;
        } else {
            Log.e(TAG, "#getAbsolutePlayerPosition(): availabilityTime = -1!");
            return -1L;
        }
    }

    /**
     * How far playback is into the event, e.g. absolute 15,000 with castFirstChunkTime 12,000
     * gives 3,000.
     */
    private long getPositionFromStartEvent() {
        return getAbsolutePlayerPosition() - castFirstChunkTime;
    }

    /**
     * Program duration in ms; with no program it returns 1, not 0, so the divisions by this value
     * elsewhere stay defined.
     */
    private long getEventDuration() {
        Program program = mCastManager.getProgram();
        if (program != null) {
           return  program.getDuration(false);
        }
        Log.e(TAG, "getEventDuration failed: program is null");
        return 1L;
    }
}
