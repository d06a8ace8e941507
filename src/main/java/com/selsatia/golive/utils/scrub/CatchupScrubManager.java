/*
 * Maps the scrubber bar of a finished catch-up program onto playback positions. `initScrubberBar`
 * stores the program after the base class sets up the bar. The other overridden methods use that
 * program, and each of them except `getNormalizedPointerX` first checks `isInitialized()`.
 * Thumbnails are requested once, for the span from program start to stop, across all scrubber
 * images. A tap on a thumbnail or a zoom release seeks to the time tagged on the image when there
 * is one. Otherwise it seeks by the image's index or the pointer's fraction of the program
 * duration.
 */
package com.selsatia.golive.utils.scrub;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;

import com.selsatia.golive.R;
import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.Program;
import com.selsatia.golive.ui.player.VideoPlayerView;
import com.selsatia.golive.utils.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CatchupScrubManager extends BaseScrubManager {
    private static final String TAG = CatchupScrubManager.class.getName();
    private VideoPlayerView playerView;
    /**
     * Set only by a successful `initScrubberBar`; a call with a null program leaves the previous
     * value in place.
     */
    private Program program;

    public CatchupScrubManager(VideoPlayerView playerView) {
        super(playerView);
        this.playerView = playerView;
    }

    @Override
    public void initScrubberBar(Channel channel, Program program) {
        // Returning before `super.initScrubberBar` leaves the base bar state as it was.
        if (program == null) {
            Log.e(TAG, "program init failed because playerView.programs is null");
            return;
        }
        super.initScrubberBar(channel, program);
        this.program = program;
    }

    @Override
    public void loadScrubImages() {
        if (!isInitialized()) {
            Log.e(TAG, "loadScrubImages() failed: scrubberBar Manager is not initialized");
            return;
        }
        // The child count must equal `scrubberImagesCount` so that every index below can be cast
        // to an `ImageView` and none is left out.
        if (scrubberBar.getChildCount() != scrubberImagesCount) {
            Log.e(TAG, "loadScrubImages() failed: scrubberBar.getChildCount() != scrubberImagesCount; you need to init ScrubManager first");
            return;
        }
        if (getScrubLoader() == null) {
            Log.e(TAG, "loadScrubImages: failed: scrubLoader is null");
            return;
        }

        List<ImageView> imageViews = new ArrayList<>();
        for (int i = 0; i < scrubberImagesCount; ++i) {
            imageViews.add((ImageView) scrubberBar.getChildAt(i));
        }
        long programStart = program.getStart().getTime();
        long programEnd = program.getStop().getTime();
        getScrubLoader().loadThumbs(getChannelId(), imageViews, programStart, programEnd);
    }

    @Override
    protected View.OnClickListener createScrubClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInitialized()) {
                    Log.e(TAG, "onClick: failed, isInitialized == false");
                    return;
                }
                AnalyticsManager.getInstance().sendEvent("Catchup Full screen - Trick play", "Tap scrub image");
                // The thumbnail time tag gives an exact seek time; the index tag below is used
                // only when that tag is missing.
                Object dateTag = v.getTag(R.id.image_view_thumb_time);
                if (dateTag != null && dateTag instanceof Date) {
                    long sec = program.getPastTime(((Date) dateTag).getTime(), false);
                    playerView.setPositionFromStart(sec);
                } else {
                    // fall to default click action
                    Log.w(TAG, "Scrub.onClick() falling to default click logic");
                    // The index tag becomes a fraction of the duration, e.g. image 3 of 10 gives
                    // 0.3.
                    Integer indexTag = (Integer) v.getTag();
                    if (indexTag != null) {
                        setProgress((double) indexTag / scrubberImagesCount);
                    }
                }
            }
        };
    }

    @Override
    protected void setProgressByZoomWindow(float x) {
        if (!isInitialized()) {
            Log.e(TAG, "setProgressByZoomWindow: failed, isInitialized == false");
            return;
        }
        AnalyticsManager.getInstance().sendEvent("Catchup Full screen - Trick play", "Use scrub zoom");
        Object dateTag = scrubZoomImg2.getTag(R.id.image_view_thumb_time);
        if (dateTag != null && dateTag instanceof Date) {
            long position = program.getPastTime(((Date) dateTag).getTime(), false);
            playerView.setPositionFromStart(position);
        } else {
            // fall to default click action
            setProgress(x / progressFullscreen.getWidth());
        }
    }

    /**
     * Example: a duration of 3,600,000 and a value of 0.3 give position 1,080,000; the cast
     * truncates any fraction.
     */
    private void setProgress(double value) {
        long pos = (long) (program.getDuration(false) * value);
        playerView.setPositionFromStart(pos);
    }

    @Override
    protected void loadZoomByCoordinateX(int x) {
        if (!isInitialized()) {
            Log.e(TAG, "loadZoomByCoordinateX: failed, isInitialized == false");
            return;
        }
        // Multiplying before dividing keeps precision. Example: duration 3,600,000 ms, width 1000
        // and x 251 give 903,600 ms, which rounds down to minute 900,000, and `currentTime` is
        // start + 903,600.
        long progressMs = program.getDuration(false) * x / progressFullscreen.getWidth();
        long currentMinute = progressMs - progressMs % DateUtils.MINUTE_IN_MILLIS;
        long currentTime = progressMs + program.getStart().getTime();
        // Zoom images are reloaded only when the pointer crosses into another minute, so small
        // moves within a minute trigger no loads.
        if (lastZoomWndMinute - currentMinute != 0) {
            lastZoomWndMinute = currentMinute;
            loadZoomImages(currentTime, ZoomType.SIMPLE);
        }
    }

    /**
     * The raw x is returned with no clamp, so the pointer can reach any point of the program.
     */
    @Override
    protected int getNormalizedPointerX(float x) {
        return (int) x;
    }
}
