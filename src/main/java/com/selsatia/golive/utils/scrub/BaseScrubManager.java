/*
 * Abstract base for the player's scrubber bar. It fills the bar with hidden thumbnail views that
 * split the display width evenly, attaches touch and long-click handling to an overlay view, and
 * drives a three-image zoom window showing one minute and its neighbours. Subclasses map pointer
 * positions to times, progress and clicks. ACTION_DOWN stores the x coordinate, a long click opens
 * the window there, moves reposition it at most every 40 ms, and ACTION_UP either commits progress
 * or simulates a tap on the thumbnail under the finger. The listeners are attached in
 * initScrubberBar and detached in clearScrubberBar.
 */
package com.selsatia.golive.utils.scrub;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.selsatia.golive.R;
import com.selsatia.golive.loader.ScrubLoader;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.Program;
import com.selsatia.golive.ui.player.VideoPlayerView;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.image.ImageDownloadManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class BaseScrubManager {

    private static final String TAG = BaseScrubManager.class.getCanonicalName();

    /**
     * View-tag key under which each zoom image stores the time in milliseconds that it represents.
     */
    public static final int TAG_IMAGE_ZOOM_TIME = R.id.zoom_image_time;

    /**
     * One minute in milliseconds, which is the spacing between the three zoom images.
     */
    protected static final long MINUTE_MILLS = 60000L;

    protected LinearLayout scrubberBar;
    protected RelativeLayout scrubberBarWnd;
    protected SeekBar progressFullscreen;
    protected Context context;
    protected int displayWidth;

    protected int channelId;

    /**
     * Re-read from resources in both initScrubberBar and getScrubImageHeight.
     */
    protected int scrubberImagesCount;

    /**
     * Set on every ACTION_DOWN, because a long-click callback carries no coordinates.
     */
    protected float lastZoomDownX;
    protected long lastZoomWndMinute;

    /**
     * Set by a long click. It is cleared on ACTION_UP only while the player is playing or
     * preparing, so when paused the window stays open across gestures.
     */
    protected boolean wndZoomLongClicked = false;
    /**
     * Records that LIVE put the live icon into the center image, so the next SIMPLE or PRE_LIVE
     * load blacks it out first.
     */
    private boolean liveImageWasSet = false;

    protected ImageView scrubZoomImg1;
    protected ImageView scrubZoomImg2;
    protected ImageView scrubZoomImg3;
    private VideoPlayerView playerView;
    private boolean initialized;
    private View.OnClickListener scrubClickListener;

    /**
     * Takes the views and display width from the player once. Nothing is usable until
     * initScrubberBar runs.
     */
    public BaseScrubManager(VideoPlayerView playerView) {
        this.playerView = playerView;
        this.scrubberBar = playerView.getScrubberBar();
        this.scrubberBarWnd = playerView.getScrubberBarWnd();
        this.progressFullscreen = playerView.getProgressFullscreen();
        this.context = playerView.getContext();
        this.displayWidth = playerView.getDisplayWidth();
        this.setInitialized(false);
    }

    /**
     * Opens the zoom window at the last ACTION_DOWN position, resets lastZoomWndMinute to -1 and
     * loads that point. Returning false reports the long click as not consumed.
     */
    private View.OnLongClickListener scrubberBarLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            wndZoomLongClicked = true;
            scrubberBarWnd.setVisibility(View.VISIBLE);
            scrubberBarWnd.setTranslationX(getSrubberWndX(lastZoomDownX));
            lastZoomWndMinute = -1;
            loadZoomByCoordinateX(getNormalizedPointerX(lastZoomDownX));
            return false;
        }
    };

    private View.OnTouchListener scrubTouchListener = new View.OnTouchListener() {
        // Minimum milliseconds between window moves, also used as the animation duration, so moves
        // chain without piling up.
        private static final int SCRUBBER_WND_ANIMATION_DELAY = 40;
        private long lastAnimationStartTime;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastZoomDownX = event.getX();
                    playerView.maybeShowFullscreenControls(false);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (wndZoomLongClicked && scrubberBar != null &&
                            Calendar.getInstance().getTimeInMillis() - lastAnimationStartTime > SCRUBBER_WND_ANIMATION_DELAY) {
                        lastAnimationStartTime = Calendar.getInstance().getTimeInMillis();
                        float pointerX = event.getX();
                        scrubberBarWnd.animate().translationX(getSrubberWndX(pointerX)).setDuration(
                                SCRUBBER_WND_ANIMATION_DELAY).start();
                        loadZoomByCoordinateX(getNormalizedPointerX(pointerX));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (wndZoomLongClicked) { // long touched in seekbar
                        setProgressByZoomWindow(event.getX());
                        if (playerView.isPlayerPlayingOrPreparing()) { // video is playing
                            // when video is not paused, zoom-window is hidden straight on locking position
                            wndZoomLongClicked = false;
                            hideScrubberZoomWnd();
                        }
                    } else if (scrubberBar.getChildCount() > 0) { // short touched in seekbar
                        // because of click event of a single scrub image are taken by parent,
                        // click event is simulated manually here based on last touched coordinate
                        float pointerX = event.getX();
                        // Maps x to a child slot. For example, width 1000, 8 children and x 430
                        // give 3.44, which becomes index 3. An x at or past the width gives an
                        // index out of range, where getChildAt returns null.
                        int selectedIndex = (int) (pointerX / v.getWidth() * scrubberBar.getChildCount());
                        View view = scrubberBar.getChildAt(selectedIndex);
                        // Thumbnails still GONE have no image yet and ignore taps.
                        if (view != null && view.getVisibility() == View.VISIBLE) {
                            view.performClick();
                        }
                    }
                    // Controls are restored after every release, whichever branch ran.
                    playerView.maybeShowFullscreenControls(true);
                    break;
            }
            // Returning false lets the view's own handling still detect the long click.
            return false;
        }
    };

    protected abstract int getNormalizedPointerX(float pointerX);

    public abstract void loadScrubImages();

    public void hideScrubberZoomWnd() {
        if (scrubberBarWnd.getVisibility() != View.GONE) {
            scrubberBarWnd.setVisibility(View.GONE);
        }
    }

    /**
     * For example, a display width of 1920 with 8 images gives 240 per thumb (integer division),
     * and 240 / (4/3) gives a height of 180.
     */
    public int getScrubImageHeight() {
        scrubberImagesCount = getContext().getResources().getInteger(R.integer.player_scrubber_images_count);
        final float ASPECT_RATIO = 4f / 3f;
        return (int) (getDisplayWidth() / scrubberImagesCount / ASPECT_RATIO);
    }

    /**
     * A null channel leaves channelId at 0. A bar that already has children is cleared, emptied
     * and rebuilt through one recursive call, which then takes the first branch.
     */
    public void initScrubberBar(Channel channel, Program program) {
        if (scrubberBar == null) {
            Log.e(TAG, "initScrubberBar() failed: scrubberBar is null");
            return;
        }

        if (channel != null) {
            channelId = channel.getId();
        } else {
            Log.e(TAG, "channel.getId() failed: channel is null");
            channelId = 0;
        }

        scrubberImagesCount = getContext().getResources().getInteger(R.integer.player_scrubber_images_count);
        scrubClickListener = createScrubClickListener();

        // Integer division leaves any remainder pixels unused, for example 1000 / 6 = 166 with 4
        // px spare.
        int thumbWidth = getDisplayWidth() / scrubberImagesCount;
        int thumbHeight = getScrubImageHeight();
        if (scrubberBar.getChildCount() == 0) { // init scrubber only once
            Context context = getContext();
            // One params object is shared by all thumbnails, and addView replaces the WRAP_CONTENT
            // params set in createScrubImageView.
            LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(thumbWidth, thumbHeight);
            for (int i = 0; i < scrubberImagesCount; i++) {
                ImageView img = createScrubImageView(context, i);
                img.setOnClickListener(scrubClickListener);
                scrubberBar.addView(img, imgParams);
            }
            scrubberBar.invalidate();

            // Touch listeners are attached here, so scrubbing gestures work only after the bar has
            // been built.
            initZoomScrubs(thumbWidth, thumbHeight);

            setInitialized(true);

        } else { // already filled: clear and build again
            clearScrubberBar();
            scrubberBar.removeAllViews();
            initScrubberBar(channel, program);
        }
    }

    protected abstract View.OnClickListener createScrubClickListener();

    /**
     * Helper method which is used for creation of ImageView for scrub, containing all required parameters.
     *
     * @param context context used to create the view
     * @param i index of the scrub, stored as the view tag
     * @return hidden scrub image view
     */
    private ImageView createScrubImageView(Context context, int i) {
        ImageView img = new ImageView(context);
        img.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        img.setAdjustViewBounds(true);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setTag(i);
        // Starts hidden, and the touch handler skips taps on hidden thumbnails.
        img.setVisibility(View.GONE);
        img.setContentDescription("player_scrub");
        return img;
    }

    /**
     * The window is two thumbs wide plus a stroke on each side. For example, width 240, height 180
     * and stroke 4 give 488x188. All three images share one params object.
     */
    private void initZoomScrubs(int width, int height) {
        View seekBarTouchView = playerView.findViewById(R.id.player_scrubber_bar_touch_view);
        seekBarTouchView.setOnLongClickListener(scrubberBarLongClickListener);
        seekBarTouchView.setOnTouchListener(scrubTouchListener);

        int strokeWidth = getContext().getResources().getDimensionPixelSize(R.dimen.scrubber_wnd_stroke);
        RelativeLayout.LayoutParams paramsPreview = new RelativeLayout.LayoutParams(
                (width * 2) + (strokeWidth * 2), height + (strokeWidth * 2));
        scrubberBarWnd.setLayoutParams(paramsPreview);

        scrubZoomImg1 = (ImageView) playerView.findViewById(R.id.wnd_img_1);
        ViewGroup.LayoutParams params = scrubZoomImg1.getLayoutParams();
        params.width = width;
        params.height = height;
        scrubZoomImg1.setLayoutParams(params);
        scrubZoomImg2 = (ImageView) playerView.findViewById(R.id.wnd_img_2);
        scrubZoomImg2.setLayoutParams(params);
        scrubZoomImg3 = (ImageView) playerView.findViewById(R.id.wnd_img_3);
        scrubZoomImg3.setLayoutParams(params);

        // Shifts the neighbour images one thumb width to the left and right of the center image.
        scrubZoomImg1.setTranslationX(-width);
        scrubZoomImg3.setTranslationX(width);

        playerView.initPositionOfFullscreenButtons();
    }

    public void stopScrubLoading() {
        if (getScrubLoader() != null) {
            getScrubLoader().stopScrubLoading();
        }
    }

    /**
     * Stops loading, empties and hides every thumbnail, and detaches the touch listeners. The
     * views stay in the bar, so a later initScrubberBar rebuilds them.
     */
    public void clearScrubberBar() {
        if (scrubberBar == null) {
            Log.e(TAG, "clearScrubberBar failed: scrubberBar is null");
            return;
        }
        stopScrubLoading();

        int scrubCount = scrubberBar.getChildCount();
        for (int i = 0; i < scrubCount; i++) {
            if (scrubberBar.getChildAt(i) instanceof ImageView) {
                ImageView scrub = (ImageView) scrubberBar.getChildAt(i);
                scrub.setImageDrawable(null);
                scrub.setVisibility(View.GONE);
            }
        }

        View seekBarTouchView = playerView.findViewById(R.id.player_scrubber_bar_touch_view);
        seekBarTouchView.setOnLongClickListener(null);
        seekBarTouchView.setOnTouchListener(null);
        setInitialized(false);
    }

    /**
     * Returns x-coordinate for zoom-window which based on x-pointer coordinate
     *
     * @param x pointer x-coordinate
     * @return the x-coordinate which should be used for zoom-window
     */
    protected int getSrubberWndX(float x) {
        // Centers the window on the normalized pointer and clamps it at 0. For example, pointer
        // 100 with a 488 px window gives -144, which becomes 0.
        int result = getNormalizedPointerX(x) - (scrubberBarWnd.getWidth() / 2);
        if (result < 0) {
            result = 0;
        }
        return result;
    }

    protected Context getContext() {
        return context;
    }

    protected abstract void setProgressByZoomWindow(float x);

    protected int getChannelId() {
        return channelId;
    }

    protected abstract void loadZoomByCoordinateX(int coordinateX);

    protected int getDisplayWidth() {
        return displayWidth;
    }

    @Nullable
    protected ScrubLoader getScrubLoader() {
        return playerView.getScrubLoader();
    }

    /**
     * Truncates centerTime to its minute and loads that minute plus the one before and after it
     * into the three zoom images. For example, 10:15:42.500 becomes 10:15:00.000, with neighbours
     * at 10:14 and 10:16.
     */
    protected void loadZoomImages(long centerTime, ZoomType type) {
        ScrubLoader scrubLoader = getScrubLoader();
        if (scrubLoader == null) {
            return;
        }
        int channelId = getChannelId();

        // Only the non-live types restore a center image that LIVE overwrote with the live icon.
        if (type == ZoomType.SIMPLE || type == ZoomType.PRE_LIVE) {
            if (liveImageWasSet) {
                ImageDownloadManager.showLoadingAnimation(scrubZoomImg2);
                liveImageWasSet = false;
            } else {
                ImageDownloadManager.clearLoadingAnimation(scrubZoomImg2);
            }
        }

        Calendar c = GregorianCalendar.getInstance();
        c.setTimeInMillis(centerTime);
        // reset seconds and milliseconds
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long minutesNow = c.getTime().getTime();
        ArrayList<ScrubLoader.ScrubInfo> scrubInfoList = new ArrayList<>(3);
        ScrubLoader.ScrubInfo zoomScrub1 = new ScrubLoader.ScrubInfo(minutesNow - MINUTE_MILLS, scrubZoomImg1, ScrubLoader.ScrubType.ZOOM_BORDER_LEFT);
        scrubInfoList.add(zoomScrub1);
        ScrubLoader.ScrubInfo scrubCenter = new ScrubLoader.ScrubInfo(minutesNow, scrubZoomImg2, ScrubLoader.ScrubType.ZOOM_CENTER);
        scrubInfoList.add(scrubCenter);
        ScrubLoader.ScrubInfo zoomScrub3 = new ScrubLoader.ScrubInfo(minutesNow + MINUTE_MILLS, scrubZoomImg3, ScrubLoader.ScrubType.ZOOM_BORDER_RIGHT);
        scrubInfoList.add(zoomScrub3);

        // Each image is tagged with its time before loading starts, and the live cases below may
        // overwrite these tags.
        for (ScrubLoader.ScrubInfo scrubInfo : scrubInfoList) {
            scrubInfo.preview.setTag(TAG_IMAGE_ZOOM_TIME, scrubInfo.time);
        }
        // The right image shows the live icon and is tagged with the current wall-clock time
        // instead of the next minute.
        if (type == ZoomType.PRE_LIVE) {
            scrubZoomImg3.setImageResource(R.drawable.ic_live);
            zoomScrub3.preview.setTag(TAG_IMAGE_ZOOM_TIME, System.currentTimeMillis());
        } else if (type == ZoomType.LIVE) {
            scrubZoomImg2.setImageResource(R.drawable.ic_live);
            liveImageWasSet = true;
            scrubZoomImg3.setImageResource(android.R.color.black);
            scrubZoomImg2.setTag(TAG_IMAGE_ZOOM_TIME, System.currentTimeMillis());
            scrubZoomImg3.setTag(TAG_IMAGE_ZOOM_TIME, System.currentTimeMillis());
        }
        // All three requests go to the loader, including images already set to the live icon or
        // black above.
        scrubLoader.loadZoomScrubs(channelId, scrubInfoList);
    }

    /**
     * True after the bar is first built, and false again after clearScrubberBar.
     */
    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Chooses how loadZoomImages treats the center and right images around the live point.
     */
    protected enum ZoomType {SIMPLE, PRE_LIVE, LIVE}

}
