/*
 * Keeps a player's seek bars and time labels in step with playback position and turns seek bar
 * drags into player seeks. A handler loop reschedules itself every second, and subclasses fill in
 * updateControllers, the position text and whether seek bars are driven at all. Player callbacks
 * (ready, buffering, error) start, pause or end that loop. While the user drags a bar, the loop is
 * stopped, the drag position is kept in the listener, and the seek is applied on release. After
 * destroy the handler is null, so any later start or schedule call does nothing.
 */
package com.selsatia.golive.player.controls;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selsatia.golive.R;
import com.selsatia.golive.player.PlayerWrap;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.TimeFormat;

import java.text.DateFormat;
import java.util.HashSet;
import java.util.Set;

/**
 * Base controls manager, contains general logic and interfaces
 */

public abstract class BaseControlsManager implements ControlsManager {

    private static final String TAG = BaseControlsManager.class.getName();
    /**
     * Delay in milliseconds between loop ticks once the loop is running.
     */
    private static final int PROGRESS_UPDATE_DELAY = 1000;
    private static final int DEFAULT_LIST_ITEMS_COUNT = 4;

    protected PlayerWrap playerWrap;

    /**
     * Several bars and labels can be attached at once, and each one is updated on every tick;
     * being sets, adding the same view twice keeps one entry.
     */
    Set<SeekBar> seekBars = new HashSet<>(DEFAULT_LIST_ITEMS_COUNT);
    Set<TextView> timeTextViews = new HashSet<>(DEFAULT_LIST_ITEMS_COUNT);
    String defaultTimeText = "";

    SeekBar.OnSeekBarChangeListener barChangeListener;
    private Handler controllersHandler;
    /**
     * Calls startUpdatingControllers, which posts this same runnable again, so one post keeps the
     * loop going until the handler's callbacks are removed.
     */
    private final Runnable updateControllersRunnable = new Runnable() {
        @Override
        public void run() {
            startUpdatingControllers();
        }
    };
    /**
     * Returning true consumes every touch, so a bar given this listener by destroy no longer
     * reacts to the user.
     */
    View.OnTouchListener emptyTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return true; //disable all touches
        }
    };
    /**
     * Every controlled bar gets this max, so a progress of 2500 means a quarter of the range the
     * subclass maps it onto.
     */
    protected static final int SEEK_BAR_MAX = 10000;


    /**
     * prepare installs the base listener here, so a subclass that wants its own listener must
     * assign it in its constructor, before any addSeekBar call.
     */
    BaseControlsManager(PlayerWrap playerWrap, Context context) {
        this.playerWrap = playerWrap;
        prepare(context);
    }

    public DateFormat getDateFormat() {
        return TimeFormat.BASE_DATE_FORMAT.get();
    }

    /**
     * The handler is bound to the looper of the thread that builds the manager, so ticks run on
     * that thread.
     */
    private void prepare(Context context) {
        controllersHandler = new Handler();
        barChangeListener = new BaseOnSeekBarChangeListener();
        //init default text for start
        if (!timeTextViews.isEmpty()) {
            clearPositionText();
        }
    }

    // called after player is prepared
    @Override
    public void onReadyToPlay() {
        // A zero delay runs the first tick as soon as the handler gets to it, which also starts
        // the repeating loop.
        delayedControllersUpdate(0);

        // Fills the labels right away when the player allows it and the DVR window is known,
        // without waiting for the first tick.
        if (canPlayerWorkWithoutPrepare()) {
            final long positionFromStart = getPlayerPositionFromStart();
            final long absoluteTimeAtMinPos = getAbsoluteTimeAtMinPos();
            final long dvrWindowSizeMs = getPlayerDvrSize();

            if (dvrWindowSizeMs > 0) {
                Pair<String, Long> positionText = getCurrentPositionText(positionFromStart,
                        absoluteTimeAtMinPos);
                setPositionText(positionText);
            }
        }
    }

    @Override
    public void onBufferingStatusChanged(boolean isBuffering) {
        // Ticks are stopped while buffering so the bar does not jump around, and restarted at once
        // when data is available again.
        if (isBuffering) {
            stopUpdatingControllers();
        } else {
            delayedControllersUpdate(0);
        }
    }

    @Override
    public void onError() {
        // An error tears everything down, so a manager is not usable again after onError.
        destroy();
    }

    @Override
    public BaseControlsManager addSeekBar(SeekBar seekBar) {
        if (seekBar != null) {
            seekBars.add(seekBar);
            // A bar is only wired when the subclass drives bars; it is enabled, gets the normal
            // thumb and a max of SEEK_BAR_MAX.
            if ((barChangeListener != null) && isSeekBarControlled()) {
                initSeekBar(seekBar, barChangeListener, null, true, R.drawable.thumb_player_progress);
            }
        }
        return this;
    }

    @Override
    public BaseControlsManager addTimeTextView(TextView textView) {
        if (textView != null) {
            timeTextViews.add(textView);
        }
        return this;
    }

    public BaseControlsManager removeSeekBar(SeekBar seekBar) {
        if (seekBar != null) {
            seekBars.remove(seekBar);
            // Only the change listener is detached; the touch listener, thumb and enabled state
            // are left as they are.
            if (isSeekBarControlled()) {
                seekBar.setOnSeekBarChangeListener(null);
            }
        }
        return this;
    }

    public BaseControlsManager removeTimeTextView(TextView textView) {
        if (textView != null) {
            timeTextViews.remove(textView);
        }
        return this;
    }

    /**
     * set position from start for The Player
     */
    protected void setPlayerPosFromStart(long fromStart) {
        playerWrap.setPositionFromStart(fromStart);
    }

    /**
     * @return position from start for The Player
     */
    protected long getPlayerPositionFromStart() {
        return playerWrap.getPlayerPositionFromStart();
    }

    /**
     * @return The Player DVR size
     */
    protected long getPlayerDvrSize() {
        return playerWrap.getPlayerDvr();
    }

    /**
     * @return true if The Player allows for operations such as playback rate, playback position, etc. before a playback has been started
     */
    protected boolean canPlayerWorkWithoutPrepare() {
        return playerWrap.canPlayWithoutPrepare();
    }

    /**
     * @return true if The Player currently playing
     */
    protected boolean isPlayerPlayingState() {
        return playerWrap.isPlaying();
    }

    /**
     * @return start absolute time
     */
    protected final long getAbsoluteTimeAtMinPos() {
        return playerWrap.getAbsoluteTimeAtMinPos();
    }

    @Override
    public void destroy() {
        if (isSeekBarControlled()) {
            for (SeekBar bar : seekBars) {
                // Each bar keeps showing its last progress but is disabled, gets a transparent
                // thumb and swallows all touches.
                initSeekBar(bar, null, emptyTouchListener, false, R.drawable.thumb_player_progress_transparent);
            }
        }

        stopUpdatingControllers();

        // Clearing the handler after removing its callbacks turns every later start or schedule
        // call into a no-op.
        controllersHandler = null;

        seekBars.clear();
        timeTextViews.clear();
    }

    /**
     * Passing null for either listener removes any listener set before.
     */
    void initSeekBar(SeekBar bar, SeekBar.OnSeekBarChangeListener changeListener, View.OnTouchListener touchListener, boolean isEnabled, int thumbRes) {
        bar.setOnSeekBarChangeListener(changeListener);
        bar.setOnTouchListener(touchListener);
        bar.setThumb(ContextCompat.getDrawable(bar.getContext(), thumbRes));
        bar.setEnabled(isEnabled);
        bar.setMax(SEEK_BAR_MAX);
    }

    private void clearPositionText() {
        // -1 as the second value marks that no absolute time is known.
        Pair<String, Long> positionText = new Pair<>(defaultTimeText, -1L);
        setPositionText(positionText);
    }

    /**
     * @param positionText first: position text, second: absolute time in milliseconds
     */
    void setPositionText(Pair<String, Long> positionText) {
        for (TextView textView : timeTextViews) {
            textView.setText(positionText.first);
            // The absolute time in milliseconds goes into the content description, so -1 shows up
            // there as the text "-1".
            textView.setContentDescription(Long.toString(positionText.second));
        }
    }

    /**
     * @param progress int value from 0 to 100 * 100 (e.g. 0-10000)
     */
    protected void setPositionSeekBar(int progress) {
        if (isSeekBarControlled()) {
            for (SeekBar bar : seekBars) {
                bar.setProgress(progress);
                // The description is a percentage of the bar's max: progress 2500 on a max of
                // 10000 gives "25.0".
                bar.setContentDescription(Float.toString(progress * 100.0f / bar.getMax()));
            }
        }
    }

    protected void startUpdatingControllers() {
        if (controllersHandler != null) {
            // Removing pending posts first keeps a single runnable queued, even when this is
            // called from the runnable itself or again from outside.
            stopUpdatingControllers();
            updateControllers();
            // Schedules the next tick one second later, which closes the loop.
            delayedControllersUpdate();
        }
    }

    protected void delayedControllersUpdate() {
        delayedControllersUpdate(PROGRESS_UPDATE_DELAY);
    }

    protected void delayedControllersUpdate(int delayMills) {
        if (controllersHandler != null) {
            controllersHandler.postDelayed(updateControllersRunnable, delayMills);
        }
    }

    protected void stopUpdatingControllers() {
        if (controllersHandler != null) {
            // A null token removes every pending callback and message on this handler.
            controllersHandler.removeCallbacksAndMessages(null); //cancel update
        }
    }

    /**
     * Implements common logic to update controllers
     */
    protected abstract void updateControllers();

    /**
     * Calls when current position is changed
     *
     * @return first: text representation of current position, second: absolute time in milliseconds. If absolute time are not set -1 will be return
     */
    protected abstract Pair<String, Long> getCurrentPositionText(long positionFromStart, long absoluteTimeAtMinPos);

    /**
     * Check whether or not we should control seekbar
     */
    protected abstract boolean isSeekBarControlled();

    /**
     * Maps bar progress to a position inside the DVR window and seeks only when the drag ends.
     */
    class BaseOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * Written during the drag and read on release, so the seek uses the last position the user
         * chose.
         */
        protected long newPositionFromStart;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            if (b) {// if the change was initiated by the user
                final long dvrWindowSize = getPlayerDvrSize();
                final long absoluteTimeAtMinPos = getAbsoluteTimeAtMinPos();

                if (dvrWindowSize > 0) {
                    // With a DVR window of 3,600,000 ms and progress 2500 this gives 900,000 ms
                    // from the start.
                    newPositionFromStart = dvrWindowSize * progress / SEEK_BAR_MAX;
                    Pair<String, Long> positionText = getCurrentPositionText(newPositionFromStart, absoluteTimeAtMinPos);
                    setPositionText(positionText);
                } else {
                    Log.e(TAG, "BaseControlsManager.BaseOnSeekBarChangeListener#onProgressChanged() failed: dvrWindowSize is invalid");
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stopping ticks keeps the loop from moving the bar under the user's finger.
            stopUpdatingControllers();

            final long dvrWindowSize = getPlayerDvrSize();
            final int progress = seekBar.getProgress();

            // Seeding from the current progress means a touch without movement seeks to where the
            // bar already is.
            newPositionFromStart = dvrWindowSize * progress / SEEK_BAR_MAX;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // After the seek the loop resumes one second later instead of right away.
            setPlayerPosFromStart(newPositionFromStart);
            delayedControllersUpdate();
        }
    }
}
