/*
 * Drives cast playback controls on the phone: a set of seek bars and a set of time labels are kept
 * in step with the position of media playing on a cast device. restartTrickplayTimer starts a
 * Timer whose task, once a second, posts work to a Handler; that work reads the position and
 * duration from playerWrap and hands them to the subclass hooks getTimeText, updateSeekBarPosition
 * and getCastCorrectProgressTime. Subclasses decide how a media position maps to text, seek bar
 * progress and the progress time stored back in playerWrap, and supply the seek bar listener.
 * clearControls and updateVideoPlayerView detach the registered views, and stopTrickplayTimer ends
 * the periodic updates.
 */
package com.selsatia.golive.cast.controls;

import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selsatia.golive.cast.CastManagerInterface;
import com.selsatia.golive.cast.CastPlayerWrap;
import com.selsatia.golive.ui.player.VideoPlayerView;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.TimeFormat;

import java.text.DateFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public abstract class CastControllerBase {
    private static final String TAG = "CastController";

    private static final int DEFAULT_LIST_ITEMS_COUNT = 4;
    /**
     * Seek bars run from 0 to this value, so progress is a fraction of ten thousand: 2500 means a
     * quarter of the way through.
     */
    protected static final int SEEK_BAR_MAX = 10000;

    @Nullable
    protected VideoPlayerView videoPlayerView;
    @NonNull
    protected CastPlayerWrap playerWrap;
    @NonNull
    protected final CastManagerInterface mCastManager;
    /**
     * Replaced on every restart, because a cancelled Timer cannot schedule again.
     */
    protected Timer mSeekbarTimer;
    /**
     * Sets, so registering the same view twice keeps one entry; the order of iteration is not
     * defined.
     */
    protected Set<SeekBar> seekBars = new HashSet<>(DEFAULT_LIST_ITEMS_COUNT);
    protected Set<TextView> timeTextViews = new HashSet<>(DEFAULT_LIST_ITEMS_COUNT);
    protected Handler mHandler;

    public CastControllerBase(@NonNull CastManagerInterface castManager,
                              @Nullable VideoPlayerView videoPlayerView,
                              @NonNull CastPlayerWrap playerWrap) {
        mCastManager = castManager;
        this.videoPlayerView = videoPlayerView;
        this.playerWrap = playerWrap;
        // The no-argument Handler binds to the looper of the constructing thread, and each tick's
        // view updates run there instead of on the Timer thread.
        mHandler = new Handler();
    }

    public DateFormat getDateFormat(){
        return TimeFormat.BASE_DATE_FORMAT.get();
    }

    public void stopTrickplayTimer() {
        Log.d(TAG, "#stopTrickplayTimer() called");
        if (mSeekbarTimer != null) {
            mSeekbarTimer.cancel();
            mSeekbarTimer.purge();
            // Also drops ticks that were already posted but not yet run, so no update lands after
            // the timer stops.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    public void clearControls(){
        Log.d(TAG, "#clearControls()");
        // The timer stops first so that no pending tick writes to views that are being released.
        stopTrickplayTimer();
        for (SeekBar seekBar : seekBars) {
            seekBar.setOnSeekBarChangeListener(null);
        }
        seekBars.clear();
        for (TextView timeTextView : timeTextViews) {
            // Labels are blanked as well as forgotten; seek bars only lose their listener.
            timeTextView.setText(null);
        }
        timeTextViews.clear();
    }

    public void restartTrickplayTimer() {
        Log.d(TAG, "#restartTrickplayTimer()");
        stopTrickplayTimer();
        mSeekbarTimer = new Timer();
        // No initial delay, so the first update is scheduled at once, then every 1000 ms.
        mSeekbarTimer.schedule(getUpdateSeekBarTask(), 0, 1000);
    }

    public TimerTask getUpdateSeekBarTask() {
        return new UpdateSeekbarTask();
    }

    public void addTimeTextView(TextView timeTextView) {
        if (timeTextView != null) {
            timeTextViews.add(timeTextView);
        }
    }

    public void addSeekBar(SeekBar seekBar) {
        Log.d(TAG, "Adding seek bar");
        if (seekBar != null) {
            // The max and the listener are set each time a bar is added, so a bar from another
            // screen takes on this controller's scale.
            seekBar.setMax(SEEK_BAR_MAX);
            seekBar.setOnSeekBarChangeListener(getSeekBarChangeListener());
            seekBars.add(seekBar);
        } else {
            Log.e(TAG, "Can't add seek bar, it's = null");
        }
    }

    protected abstract SeekBar.OnSeekBarChangeListener getSeekBarChangeListener();

    /**
     * Shared setup for subclasses: touch handling, thumb drawable and enabled state together
     * decide whether the user can drag.
     */
    protected void initSeekBar(SeekBar seekBar, View.OnTouchListener touchListener, boolean isEnabled, @DrawableRes int id) {
        seekBar.setOnTouchListener(touchListener);
        seekBar.setThumb(ContextCompat.getDrawable(seekBar.getContext(), id));
        seekBar.setEnabled(isEnabled);
    }

    void setPositionSeekBar(int progress){
        for (SeekBar seekBar: seekBars) {
            seekBar.setProgress(progress);
        }
    }

    void setTimeText(String timeText) {
        Log.d(TAG, "Setting text " + timeText);
        for (TextView timeTextView : timeTextViews) {
            timeTextView.setText(timeText);
        }
    }

    /**
     * Changes the play/pause icon only once playback has started; before that the icon is left
     * untouched.
     */
    public void syncCastPlayerState() {
        if (videoPlayerView != null) {
            if (mCastManager.isPlaybackStarted()) {
                if (mCastManager.isPlayingState()) {
                    videoPlayerView.setImageResourcePlaying();
                } else {
                    videoPlayerView.setImageResourcePaused();
                }
            }
        }
    }

    /**
     * Rebinds the controls to a new player view. Old labels are not blanked here, and the timer
     * keeps running. The virtual addSeekBar lets each subclass's extra setup run on the new bar.
     */
    public void updateVideoPlayerView(VideoPlayerView videoPlayerView) {
        Log.d(TAG, "#updateVideoPlayerView(..)");
        this.videoPlayerView = videoPlayerView;
        for (SeekBar seekBar : seekBars) {
            seekBar.setOnSeekBarChangeListener(null);
        }
        seekBars.clear();
        timeTextViews.clear();
        if (videoPlayerView != null) {
            addTimeTextView(videoPlayerView.getPlayerTimeFull());
            addSeekBar(videoPlayerView.getProgressFullscreen());
        }
    }

    protected abstract long getCastCorrectProgressTime(long progress);

    protected abstract String getTimeText(long progress);

    protected abstract void updateSeekBarPosition(long progress, long duration);

    private class UpdateSeekbarTask extends TimerTask {

        @Override
        public void run() {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // A tick without a connection returns early, and the timer keeps running for
                    // the next tick.
                    if (!playerWrap.isCastConnected()) {
                        Log.e(TAG, "UpdateSeekbarTask failed: playerWrap is null or Cast not connected");
                        return;
                    }

                    long duration = playerWrap.getMediaDuration();
                    try {
                        long currentPos = playerWrap.getCurrentMediaPosition();
                        Log.d(TAG, "UpdateSeekbarTask: current position = " + currentPos + ", duration = " + duration);

                        // filter untouched player position
                        if (currentPos > 0) {
                            // Order per tick: label, then seek bar, then the corrected progress
                            // time is stored and playerWrap checks the paused state.
                            setTimeText(getTimeText(currentPos));
                            updateSeekBarPosition(currentPos, duration);
                            playerWrap.setProgressTime(getCastCorrectProgressTime(currentPos));
                            playerWrap.checkPaused();
                        }
                    } catch (Exception e) {
                        // Any failure inside the try, including from the subclass hooks, is
                        // logged, and the next tick tries again.
                        Log.e(TAG, "Failed to get current media position", e);
                    }
                }
            });

        }

    }

    public abstract void setPositionFromStart(long position);

}
