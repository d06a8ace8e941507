/*
 * Controls cast playback of recorded catch-up content, where the user can drag the seek bar to
 * seek. Media positions are used directly: the label formats the media position itself, and the
 * seek bar shows it against the media duration. Dragging stops the timer, previews the target on
 * the bar and labels, and on release seeks, restarts the timer and sets isSeeking. Until
 * SeekResultCatchupCallback reports a result, isSeeking stops ticks from moving the bar back to
 * the old position.
 */
package com.selsatia.golive.cast.controls;

import android.support.annotation.NonNull;
import android.widget.SeekBar;

import com.selsatia.golive.R;
import com.selsatia.golive.cast.CastManagerInterface;
import com.selsatia.golive.cast.CastPlayerWrap;
import com.selsatia.golive.cast.SeekResultCallback;
import com.selsatia.golive.ui.player.VideoPlayerView;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.TimeFormat;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class CastControllerCatchup extends CastControllerBase {
    private static final String TAG = CastControllerCatchup.class.getCanonicalName();

    public static final long END_POSITION_OFFSET = 2000;
    public static final long END_POSITION_FILTER = 3000;

    /**
     * True from the release of a drag until the seek result arrives; only the seek bar update
     * checks it.
     */
    private boolean isSeeking;

    public CastControllerCatchup(CastManagerInterface castManager,
                                 VideoPlayerView videoPlayerView,
                                 CastPlayerWrap playerWrap) {
        super(castManager, videoPlayerView, playerWrap);
    }

    @Override
    public DateFormat getDateFormat() {
        return TimeFormat.CATCHUP_DATE_FORMAT.get();
    }

    @Override
    protected String getTimeText(long currentPos) {
        if (currentPos > -1) {
            // The media position in milliseconds is formatted as a date with the catch-up format
            // and lowercased.
            return getDateFormat().format(new Date(currentPos)).toLowerCase(Locale.getDefault());
        }
        Log.w(TAG, "#getTimeText() failed: currentPos < 0");
        return null;
    }

    @Override
    public void addSeekBar(SeekBar seekBar) {
        super.addSeekBar(seekBar);
        if (seekBar != null) {
            // Unlike the live controller, the bar is enabled with a visible thumb so it can be
            // dragged.
            initSeekBar(seekBar, null, true, R.drawable.thumb_player_progress);
        }
    }

    @Override
    protected SeekBar.OnSeekBarChangeListener getSeekBarChangeListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            /** this is seek bar's progress converted to milliseconds ! */
            private long newPositionFromStart;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (fromUser) {
                    long duration = playerWrap.getMediaDuration();
                    if (duration > 0) {
                        // Example: duration 3,600,000 and progress 2500 give 2500 * 3,600,000 /
                        // 10000 = 900,000 ms.
                        newPositionFromStart = progress * duration / SEEK_BAR_MAX;
                        updateSeekBarPosition(newPositionFromStart, duration);

                        setTimeText(getTimeText(newPositionFromStart));
                    } else {
                        Log.e(TAG, "CastControllerCatchup: stream duration is invalid");
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (playerWrap.isCastConnected()) {
                    stopTrickplayTimer();
                    long duration = playerWrap.getMediaDuration();
                    // Without a connection the timer keeps running and the value from the previous
                    // drag stays.
                    newPositionFromStart = seekBar.getProgress() * duration / SEEK_BAR_MAX;
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek uses the last value computed during the drag.
                playerWrap.seek(newPositionFromStart, new SeekResultCatchupCallback(playerWrap.getCastManager()));
                restartTrickplayTimer();

                // Ticks after the timer restart leave the bar at the dragged spot until the seek
                // result clears this flag.
                isSeeking = true;
            }
        };
    }

    @Override
    protected void updateSeekBarPosition(long currentPos, long duration) {
        if (!isSeeking) {
            setPositionSeekBar((int) (currentPos * SEEK_BAR_MAX / duration));
        }
    }

    @Override
    protected long getCastCorrectProgressTime(long progress) {
        // Catch-up positions need no correction, so the media position is stored as is.
        return progress;
    }

    @Override
    public void setPositionFromStart(long currentPos) {
        long duration = playerWrap.getMediaDuration();
        // Maps a position within the program onto the media: 600,000 into a 1,800,000 ms program
        // is one third, so with media duration 2,400,000 the seek goes to 800,000.
        double progress = (double) currentPos / mCastManager.getProgram().getDuration(false);
        playerWrap.seek((long)(duration * progress));
    }

    public void onEventEnd() {
        Log.d(TAG, "#onEventEnd catchup event end");
        // Stops updates and shows the paused icon; the views stay registered.
        stopTrickplayTimer();
        if(videoPlayerView != null) {
            videoPlayerView.setImageResourcePaused();
        }
    }

    public long getEventProgressBySeekBar() {
        // With several bars, which one is read depends on HashSet order.
        SeekBar seekBar = seekBars.isEmpty() ? null : (SeekBar)seekBars.toArray()[0];
        if(seekBar != null) {
            return playerWrap.getMediaDuration() * seekBar.getProgress() / SEEK_BAR_MAX;
        }
        Log.e(TAG, "there is no any seek bars in controls");
        // Zero when no bar is registered.
        return 0l;
    }

    private class SeekResultCatchupCallback extends SeekResultCallback {

        public SeekResultCatchupCallback(VideoCastManager castManager) {
            super(castManager);
        }

        @Override
        public void onResult(@NonNull RemoteMediaPlayer.MediaChannelResult result) {
            super.onResult(result);
            // Cleared after the base handling, whatever the result.
            isSeeking = false;
        }
    }

}
