/*
 * Drives the scrubber bar of a program whose recording is still growing. Thumbnails are filled
 * only up to the player's event current time. After that, a runnable posted on `scrubberBar`
 * requests one more slot each time another `scrubberStep` of the program has elapsed.
 * `scrubLoadedCount` and `scrubberStep` are shared by the first load, the timed loads and the
 * resets in `clearScrubberBar`. The pointer is clamped to the current playing point. The zoom type
 * is chosen by how far the zoom time lies from the event current time.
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

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class IncreasingDvrScrubManager extends BaseScrubManager {
    private static final String TAG = IncreasingDvrScrubManager.class.getName();
    /**
     * Milliseconds covered by one thumbnail slot: program duration divided by image count. A value
     * of 0 means it is not yet computed.
     */
    private long scrubberStep;
    /**
     * Reposts itself every `scrubberStep` while `scrubberBar` is non-null, until
     * `stopScrubLoading` removes it.
     */
    private Runnable updateScrubberBar = new Runnable() {
        @Override
        public void run() {
            if (scrubberBar != null) {
                loadScrubImage();
                scrubberBar.postDelayed(this, scrubberStep);
            }
        }
    };
    private VideoPlayerView playerView;
    /**
     * Number of slots already requested. It is -1 after a clear or a null-program init, which lets
     * `loadScrubImages` run again.
     */
    private int scrubLoadedCount;
    private Program program;

    public IncreasingDvrScrubManager(VideoPlayerView playerView) {
        super(playerView);
        this.playerView = playerView;
    }

    @Override
    protected void loadZoomByCoordinateX(int x) {
        if (program == null) {
            Log.e(TAG, "loadZoomByCoordinateX(..) failed because program is null");
            return;
        }
        long progressMs = program.getDuration(false) * x / progressFullscreen.getWidth();
        long currentMinute = progressMs - progressMs % DateUtils.MINUTE_IN_MILLIS;
        long currentTime = progressMs + program.getStart().getTime();
        if (lastZoomWndMinute - currentMinute != 0) {
            lastZoomWndMinute = currentMinute;
            // Example: when the zoom time is 90,000 ms from the event current time, it is past one
            // minute but within two, so `PRE_LIVE` is used.
            long delay = playerView.getEventCurrentTime() - currentTime;
            if (Math.abs(delay) <= DateUtils.MINUTE_IN_MILLIS) {
                loadZoomImages(currentTime, ZoomType.LIVE);
            } else if (Math.abs(delay) <= 2 * DateUtils.MINUTE_IN_MILLIS) {
                loadZoomImages(currentTime, ZoomType.PRE_LIVE);
            } else {
                loadZoomImages(currentTime, ZoomType.SIMPLE);
            }
        }
    }

    @Override
    public void initScrubberBar(Channel channel, Program program) {
        // Assigned before the null check, so a null program replaces the old one and makes the
        // program-guarded methods bail out.
        this.program = program;
        if (program == null) {
            scrubLoadedCount = -1;
            Log.e(TAG, "program init failed because playerView.programs is null");
            return;
        }
        super.initScrubberBar(channel, program);
    }

    @Override
    public void stopScrubLoading() {
        super.stopScrubLoading();
        // Cancels the pending slot update so no further thumbnails are requested.
        scrubberBar.removeCallbacks(updateScrubberBar);
    }

    @Override
    public void clearScrubberBar() {
        super.clearScrubberBar();
        // Resetting both lets the next `loadScrubImages` pass its count check and recompute the
        // step.
        scrubLoadedCount = -1;
        scrubberStep = 0;
    }

    @Override
    protected View.OnClickListener createScrubClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getInstance().sendEvent("Full screen - Trick play", "Tap scrub image");
                Object dateTag = v.getTag(R.id.image_view_thumb_time);
                if (dateTag != null && dateTag instanceof Date && program != null) {
                    long sec = program.getPastTime(((Date) dateTag).getTime(), false);
                    playerView.setPositionFromStart(sec);
                } else {
                    // fall to default click action
                    Log.w(TAG, "Scrub.onClick() falling to default click logic");
                    Integer indexTag = (Integer) v.getTag();
                    if (indexTag != null) {
                        playerView.setProgress((double) indexTag / scrubberImagesCount);
                    }
                }
            }
        };
    }

    @Override
    protected void setProgressByZoomWindow(float x) {
        AnalyticsManager.getInstance().sendEvent("Full screen - Trick play", "Use scrub zoom");
        Object dateTag = scrubZoomImg2.getTag(R.id.image_view_thumb_time);
        if (dateTag != null && dateTag instanceof Date && program != null) {
            long sec = program.getPastTime(((Date) dateTag).getTime(), false);
            playerView.setPositionFromStart(sec);
        } else {
            // fall to default click action
            playerView.setProgress(x / progressFullscreen.getWidth());
        }
    }

    @Override
    protected int getNormalizedPointerX(float x) {
        // Example: with progress 0.4 and width 1000, `progressX` is 400. A pointer at x 600 is
        // clamped to 400, while x 300 stays 300, so the pointer cannot go past the current playing
        // point.
        int progressX = (int) (getProgramProgress() * progressFullscreen.getWidth());
        if (progressX > x) {
            return (int) x;
        } else {
            return progressX;
        }
    }

    /**
     * Returns the fraction of the program elapsed at the event current time, or 0 when there is no
     * program.
     */
    private double getProgramProgress() {
        long currentTime = playerView.getEventCurrentTime();
        double playingPercent = 0;
        if (program != null) {
            long durationSec = program.getDuration(false);
            long currentSec = program.getPastTime(currentTime, false);
            playingPercent = (double) currentSec / durationSec;
        } else {
            Log.e(TAG, "getProgramProgress() failed because programs is null");
        }
        return playingPercent;
    }

    @Override
    public void loadScrubImages() {
        if (program == null || getScrubLoader() == null || scrubberBar == null) {
            Log.e(TAG, "loadScrubImages() failed: (program || getScrubLoader() || scrubberBar) is null");
            return;
        }
        if (scrubLoadedCount < scrubberImagesCount) {
            if (scrubberStep <= 0) {
                // Example: a duration of 3,600,000 ms over 10 images gives a step of 360,000.
                scrubberStep = program.getDuration(false) / scrubberImagesCount;
            }
            long progress = program.getPastTime(playerView.getEventCurrentTime(), false);
            // Example: progress 1,000,000 with step 360,000 gives 2 + 1 = 3, so slots 0 to 2 are
            // loaded.
            int lastIndex = (int) (progress / scrubberStep) + 1;

            List<ImageView> imageViews = new LinkedList<>();
            for (int i = 0; i < lastIndex; i++) {
                ImageView childAt = (ImageView) scrubberBar.getChildAt(i);
                if (childAt != null) {
                    // Old images are cleared before the loader refills these slots.
                    childAt.setImageDrawable(null);
                }
                imageViews.add(childAt);
            }
            long programStart = program.getStart().getTime();
            // Ends at the start of the last loaded slot, e.g. start + 360,000 × 2 = start +
            // 720,000.
            long programEnd = program.getStart().getTime() + scrubberStep * (lastIndex - 1);
            getScrubLoader().loadThumbs(getChannelId(), imageViews, programStart, programEnd);
            scrubLoadedCount = lastIndex;
            // Delay until the next slot's start time is reached, e.g. 360,000 × 3 − 1,000,000 =
            // 80,000 ms.
            long timeToNextLoad = scrubberStep * scrubLoadedCount - progress;
            // Removing any earlier posting first keeps a single update chain running.
            scrubberBar.removeCallbacks(updateScrubberBar);
            scrubberBar.postDelayed(updateScrubberBar, timeToNextLoad);
        } else {
            Log.w(TAG, "loadScrubImages() failed: scrubLoadedCount >= scrubberImagesCount");
        }
    }

    private void loadScrubImage() {
        if (program == null || scrubLoadedCount >= scrubberImagesCount) return;

        if (getScrubLoader() == null) {
            Log.e(TAG, "loadScrubImage failed: scrubLoader is null");
        } else {
            if (scrubberStep <= 0) {
                scrubberStep = program.getDuration(false) / scrubberImagesCount;
            }
            long programStart = program.getStart().getTime();
            // Start time of the next unloaded slot, e.g. start + 1,080,000 when three slots are
            // loaded; the thumbnail covers one further step.
            long programEnd = programStart + scrubberStep * scrubLoadedCount;
            ImageView imageView = (ImageView) scrubberBar.getChildAt(scrubLoadedCount);
            getScrubLoader().loadThumb(getChannelId(), imageView, programEnd, programEnd + scrubberStep);
        }
        // The count advances even when the loader is null, so that slot is skipped.
        scrubLoadedCount++;
    }

}
