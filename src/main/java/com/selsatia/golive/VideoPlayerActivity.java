/*
 * Shows one channel's live video full screen and lets the user switch channels by vertical swipe,
 * D-pad keys, shaking the device or an external play request. The starting channel comes from
 * saved state or the launch intent. The channel list is then requested, and when it arrives the
 * channel's position is found and a VideoPlayerView is built inside the video container. To
 * switch, the FakePagerView is shown over the container and the current player is released. The
 * pager is scrolled by touch moves or a ValueAnimator, and its page-changed callback builds and
 * initializes a fresh player for the resulting channel. The player is created on resume and
 * released on pause, and each exit path (back, double tap, portrait rotation, compact mode) stores
 * result flags in Settings.
 */
package com.selsatia.golive;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.analytics.GAnalytics;
import com.selsatia.golive.broadcast.FullScreenLivePlayerWindow;
import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.dialog.ErrorDialog;
import com.selsatia.golive.dpad.FullscreenPlayerDpadNavigation;
import com.selsatia.golive.loader.ChannelsInformationUpdateRequester;
import com.selsatia.golive.loader.LogoutAsyncTask;
import com.selsatia.golive.loader.callback.ChannelsInformationUpdatedListener;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.Error;
import com.selsatia.golive.player.VideoPlayer;
import com.selsatia.golive.ui.FakePagerView;
import com.selsatia.golive.ui.player.VideoPlayerView;
import com.selsatia.golive.ui.player.VideoPlayerViewInterface;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.PlayEventHelper;
import com.selsatia.golive.utils.animation.SimpleAnimatorListener;
import com.selsatia.golive.utils.image.ImageDownloadManager;
import com.squareup.seismic.ShakeDetector;

import java.util.ArrayList;
import java.util.Random;

/**
 * Acts as both requester and listener for channel-list updates, so it asks for the list and
 * receives the result itself.
 */
public class VideoPlayerActivity extends BaseContentActivity implements ChannelsInformationUpdatedListener, ChannelsInformationUpdateRequester {
    private static final String TAG = VideoPlayerActivity.class.getName();

    /**
     * EXTRA_CHANNEL is used only in saved instance state; the other keys are written by
     * prepareIntent, and the TV-guide flag is also saved across recreation.
     */
    private static final String EXTRA_CHANNEL_ID = "result_channel_id";
    private static final String EXTRA_CHANNEL = "extra_channel";
    private static final String EXTRA_SHOULD_RESTORE_TV_GUIDE_BY_BACK = "extra_should_restore_tv_guide_by_back";
    private static final String EXTRA_MAYBE_FORCE_LIVE_POINT = "EXTRA_MAYBE_FORCE_LIVE_POINT";

    /**
     * Maximum gap in milliseconds between two tap releases for the second to count as a double
     * tap.
     */
    private static final int DOUBLE_CLICK_TIME_INTERVAL = 300;

    /**
     * Movement in pixels below which a move still counts as a tap; read from ViewConfiguration in
     * onCreate.
     */
    private float touchSlop;
    /**
     * 60dp in pixels, for example 120px at density 2.0; a gesture whose down point is at or above
     * this y has its moves left unconsumed.
     */
    private float topMarginSleepZone;

    private VideoPlayerView playerView;

    /**
     * Index of the current channel in channels; -1 until the list arrives, and findPosition can
     * set it back to -1.
     */
    private int channelPosition = -1;
    /**
     * Passed once to maybeChangeChannel on the first layout after init, then cleared; only the
     * launch intent sets it, never saved state.
     */
    private boolean maybeForceStartCurrentProgram;
    private boolean shouldTvGuideRestoredOnBackClick;
    /**
     * Captured in onPause before the player is released, because release nulls playerView.
     */
    private boolean menuIsVisible;

    private Channel channel;
    private ArrayList<Channel> channels;

    /**
     * Set by scrollFullScreen and cleared only in the pager's onPageChanged, so repeated scroll
     * requests are dropped while a switch is running.
     */
    private boolean blockedByFullscreenScrolling;
    /**
     * Tells the next layout callback to hide the controls at once instead of restoring the menu or
     * scheduling a delayed hide.
     */
    private boolean channelSwitching;

    private Random randomGenerator = new Random();
    private FakePagerView fakePagerView;
    private FrameLayout videoContainer;
    /**
     * Orientation changes within 1000 ms of this time are ignored.
     */
    private long onResumeTime;
    /**
     * Set when leaving because of a portrait rotation so onPause does not save a menu-restore
     * request; reset on each resume.
     */
    private boolean isScreenRotation;

    private FullscreenPlayerDpadNavigation dpadNavigation;

    /**
     * Fades the pager out over 450 ms. At the end it clears the pager's resources, hides it and
     * restores full alpha, so the next showFakePager starts opaque. showFakePager removes pending
     * posts of this runnable so a new switch is not faded out.
     */
    private Runnable hideFakePagerView = new Runnable() {
        @Override
        public void run() {
            if (fakePagerView.getVisibility() == View.VISIBLE) {
                fakePagerView.animate().alphaBy(0.1f).setDuration(450).alpha(0f).setListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        fakePagerView.clearResources();
                        fakePagerView.setVisibility(View.GONE);
                        fakePagerView.setAlpha(1f);
                    }
                }).start();
            }
        }
    };

    /**
     * Returns false for COMPACT after storing result data and finishing the activity; any other
     * mode returns true.
     */
    private VideoPlayerView.ScreenModeChanger playerScreenModeChanger = new VideoPlayerView.ScreenModeChanger() {
        @Override
        public boolean changeScreenMode(VideoPlayerViewInterface.ScreenMode toScreenMode) {
            if (toScreenMode == VideoPlayerViewInterface.ScreenMode.COMPACT) {
                setResultData();
                finish();
                return false;
            }
            return true;
        }
    };

    /**
     * In error mode a dialog is sent only when the stored fullscreen error count is already at
     * least 1. The increment runs after that check, so it cannot affect this call. The view is
     * then left paused, showing the paused image without a loading spinner. Outside error mode
     * every error is forwarded whenever errorHandlerMsg exists.
     */
    private VideoPlayer.PlayerErrorListener playerErrorListener = new VideoPlayer.PlayerErrorListener() {
        @Override
        public void onPlayerError(@NonNull final Error.Codes errorCode, ErrorDialog.OnErrorDialogListener gotItErrorListener) {
            if (playerView != null && playerView.isInErrorMode()) {
                playerView.releaseRetryingManager();

                Settings settings = Settings.getInstance(VideoPlayerActivity.this);
                int countFullscreenErrorMessage = settings.getCountFullscreenErrorMessage();
                if (countFullscreenErrorMessage >= 1) {
                    if (errorHandlerMsg != null) {
                        // A null listener leaves whatever listener was set before in place.
                        if (gotItErrorListener != null) {
                            errorHandlerMsg.setListener(gotItErrorListener);
                        }
                        errorHandlerMsg.sendErrorMessage(errorCode);
                    }
                }
                settings.incrementErrorMessageDialogCounter();
                playerView.pauseView();
                playerView.setImageResourcePaused();
                playerView.showLoading(false);
            } else {
                if (errorHandlerMsg != null) {
                    if (gotItErrorListener != null) {
                        errorHandlerMsg.setListener(gotItErrorListener);
                    }
                    errorHandlerMsg.sendErrorMessage(errorCode);
                }
            }
        }
    };

    /**
     * steps is how many pages the pager moved, and 0 rebuilds the same channel. The flag is
     * cleared before the empty check, so an empty list cannot leave scrolling blocked. The fade is
     * posted 200 ms after the new player is built.
     */
    private FakePagerView.OnPageChangedListener fakePagerViewListener = new FakePagerView.OnPageChangedListener() {
        @Override
        public void onPageChanged(int steps) {
            blockedByFullscreenScrolling = false;

            if (channels.isEmpty()) {
                return;
            }

            if (steps != 0) {
                // Wraps around both ends of the list; see normalizeNextPosition.
                channelPosition = normalizeNextPosition(channels, channelPosition, steps);
                channel = channels.get(channelPosition);
                Log.d(TAG, "Channel changed to: " + channel.getName());
            }

            createNewVideoView();
            initVideoView();

            fakePagerView.postDelayed(hideFakePagerView, 200);
        }
    };

    private View.OnTouchListener onVideoContainerTouchListener = new View.OnTouchListener() {
        // Gesture state persists across events. touch means the gesture is still a tap, and flying
        // means it has become a pager drag.
        private float x = -1;
        private float y = -1;
        boolean flying;
        boolean touch;
        private long lastClickTime;
        private float fullscreenY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x = event.getX();
                    y = event.getY();
                    // fullscreenY holds the last y fed to the pager, so each move passes only the
                    // change since the previous event.
                    fullscreenY = y;
                    touch = true;
                    break;

                case MotionEvent.ACTION_UP:
                    boolean doubleClick = false;

                    if (touch) {
                        // Example: a release at t=1000 stores 1000, and a second release at t=1250
                        // gives 250 ≤ 300, which is a double tap. lastClickTime is then reset to 0
                        // so a third quick tap starts a new pair.
                        doubleClick = Math.abs(System.currentTimeMillis() - lastClickTime) <= DOUBLE_CLICK_TIME_INTERVAL;

                        if (doubleClick) {
                            AnalyticsManager.getInstance().sendEvent("Full screen - Go to Channels list", "Double tap");
                            onBackPressed();
                            lastClickTime = 0;
                        } else {
                            lastClickTime = System.currentTimeMillis();
                        }
                    }

                    // A double tap neither toggles the controls nor completes a swipe.
                    if (!doubleClick) {
                        if (touch) {
                            if (playerView != null) {
                                playerView.toggleFullscreenControls();
                            }
                        } else if (flying) {
                            // A negative difference means the finger ended lower than where it
                            // went down, which counts as a swipe down. In both cases up() lets the
                            // pager settle and report its page.
                            if ((y - event.getY()) < 0) {
                                AnalyticsManager.getInstance().sendEvent("Full screen - Switch a channel", "Swipe down");
                            } else {
                                AnalyticsManager.getInstance().sendEvent("Full screen - Switch a channel", "Swipe up");
                            }

                            fakePagerView.up();
                        }
                    }

                    // x and y are not reset here; the next ACTION_DOWN overwrites them.
                    flying = false;
                    touch = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // y is the down point, so every move of a gesture that began in the top zone
                    // returns false and is not consumed.
                    if (y <= topMarginSleepZone) {
                        // gestures starting in the top sleep zone are ignored
                        return false;
                    }

                    // Once flying, a gesture stays a drag even if the finger comes back within the
                    // slop. Until then, staying within the slop on both axes keeps it a tap.
                    if (!flying && Math.abs(event.getX() - x) <= touchSlop && Math.abs(event.getY() - y) <= touchSlop) {
                        touch = true;
                    } else {
                        touch = false;
                        flying = true;

                        // Before the channel list arrives, drags are consumed but move nothing.
                        if (channels == null) {
                            return true;
                        }

                        // Showing the pager also releases the current player, so playback stops as
                        // soon as a drag begins.
                        if (fakePagerView.getVisibility() == View.GONE || fakePagerView.isAvailableToScroll()) {
                            showFakePager(channelPosition);
                        }
                        // A positive delta means the finger moved up. Example: fullscreenY 500 and
                        // event y 480 give move(20).
                        fakePagerView.move((int) (fullscreenY - event.getY()));
                        fullscreenY = event.getY();
                    }
                    break;
            }

            return true;
        }
    };

    /**
     * Both flags default to false.
     */
    public static Intent prepareIntent(Context packageContext, int channelId) {
        return prepareIntent(packageContext, channelId, false, false);
    }

    public static Intent prepareIntent(Context packageContext, int channelId, boolean maybeForceStartCurrentProgram) {
        return prepareIntent(packageContext, channelId, maybeForceStartCurrentProgram, false);
    }

    /**
     * The id is resolved through DataManager in onCreate; if that yields null, validateParams
     * closes the activity.
     */
    public static Intent prepareIntent(Context packageContext, int channelId,
                                       boolean maybeForceStartCurrentProgram, boolean shouldTvGuideRestoredOnBackClick) {
        Intent intent = new Intent();
        intent.setClass(packageContext, VideoPlayerActivity.class);
        intent.putExtra(EXTRA_CHANNEL_ID, channelId);
        intent.putExtra(EXTRA_SHOULD_RESTORE_TV_GUIDE_BY_BACK, shouldTvGuideRestoredOnBackClick);
        intent.putExtra(EXTRA_MAYBE_FORCE_LIVE_POINT, maybeForceStartCurrentProgram);
        return intent;
    }

    /**
     * Non-pager children are removed, then a full-size player is inserted at index count-1, before
     * the last child. Example: only the pager remains, so the count is 1 and the player goes in at
     * index 0, beneath the pager. An empty container gives -1, which is clamped to 0.
     */
    private void createNewVideoView() {
        cleanVideoContainer();

        playerView = new VideoPlayerView(this);
        playerView.setKeepScreenOn(true);
        playerView.setId(R.id.video_player);

        ViewGroup.LayoutParams videoViewParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        playerView.setLayoutParams(videoViewParams);

        int childCount = videoContainer.getChildCount() - 1;
        if (childCount < 0) {
            childCount = 0;
        }
        videoContainer.addView(playerView, childCount, videoViewParams);

        if (App.isTvDongle()) {
            // Key events on the progress bar are forwarded to the activity's key handlers so D-pad
            // navigation keeps working while the bar has focus. dpadNavigation exists only on
            // dongles.
            View.OnKeyListener playerKeyListener = new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        return onKeyDown(keyCode, event);
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        return onKeyUp(keyCode, event);
                    }

                    return false;
                }
            };
            dpadNavigation.setPlayerView(playerView);
            playerView.getFsProgressBar().setOnKeyListener(playerKeyListener);
        }
    }

    /**
     * Keeps the FakePagerView and removes every other child of the container.
     */
    private void cleanVideoContainer() {
        for (int i = 0; i < videoContainer.getChildCount(); i++) {
            if (!(videoContainer.getChildAt(i) instanceof FakePagerView)) {
                videoContainer.removeViewAt(i);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate() called with: " +
                "savedInstanceState = [" + savedInstanceState + "]");
        setContentView(R.layout.activity_video_player);

        maybeForceStartCurrentProgram = false;
        // Saved state takes priority over the intent. maybeForceStartCurrentProgram stays false on
        // recreation, so the live point is forced only on a fresh launch.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(EXTRA_CHANNEL)) {
                channel = (Channel) savedInstanceState.getSerializable(EXTRA_CHANNEL);
            } else {
                Log.e(TAG, "onCreate(..): !savedInstanceState.containsKey(EXTRA_CHANNEL)" +
                        ": we have to investigate and to fix");
            }
            shouldTvGuideRestoredOnBackClick =
                    savedInstanceState.getBoolean(EXTRA_SHOULD_RESTORE_TV_GUIDE_BY_BACK, false);
        } else {
            // A missing id extra defaults to 0.
            channel = DataManager.getInstance(this).getChannel(getIntent().getIntExtra(EXTRA_CHANNEL_ID, 0));
            shouldTvGuideRestoredOnBackClick =
                    getIntent().getBooleanExtra(EXTRA_SHOULD_RESTORE_TV_GUIDE_BY_BACK, false);
            maybeForceStartCurrentProgram = getIntent()
                    .getBooleanExtra(EXTRA_MAYBE_FORCE_LIVE_POINT, false);
        }

        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();

        videoContainer = (FrameLayout) findViewById(R.id.channel_video_container);
        videoContainer.setOnTouchListener(onVideoContainerTouchListener);

        fakePagerView = (FakePagerView) findViewById(R.id.fake_page_view);
        fakePagerView.setListener(fakePagerViewListener);

        // The container, its touch listener and the pager are set up before this request because
        // channelsInformationUpdated builds the player into them.
        requestChannelsUpdate(false);

        initShakeDetector(new ShakeDetector.Listener() {
            @Override
            public void hearShake() {
                triggerShakeDetected();
            }
        });

        if (App.isTvDongle()) {
            dpadNavigation = new FullscreenPlayerDpadNavigation();
            dpadNavigation.setVideoPlayerActivity(this);
        }

        topMarginSleepZone = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 60f, getResources().getDisplayMetrics());
        // Runs last; if it finishes the activity, the preceding setup has already happened.
        validateParams(channel);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending thumbnail downloads are cancelled when the activity is destroyed.
        ImageDownloadManager.cancelThumbRequests();
    }

    private void validateParams(Channel channel) {
        if (channel == null) {
            Log.d(TAG, "#validateParams failed: closing activity");

            setResultData();
            finish();
        }
    }

    /**
     * Leaves full screen only for a portrait rotation, only while the system auto-rotate setting
     * is 1, not within one second of resume, and not while an ErrorDialog fragment is shown.
     */
    @Override
    protected void changeScreenOrientation(ScreenOrientation toScreenOrientation) {
        // only react when auto-rotation is enabled on the device
        if (android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) != 1) {
            return;
        }

        if (System.currentTimeMillis() - onResumeTime < 1000) {
            // ignore orientation changes right after resume
            return;
        }

        if (getSupportFragmentManager().findFragmentByTag(ErrorDialog.TAG) != null) {
            return;
        }

        if (toScreenOrientation == ScreenOrientation.PORTRAIT) {
            AnalyticsManager.getInstance().sendEvent("Full screen - Go to Channels list","Device rotate");

            // finish() only schedules the pause, so setting isScreenRotation right after still
            // takes effect before onPause runs.
            playerScreenModeChanger.changeScreenMode(VideoPlayerViewInterface.ScreenMode.COMPACT);
            isScreenRotation = true;
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause() called");

        // Read before stopAndUnbindView, which nulls playerView.
        menuIsVisible = playerView != null && playerView.isFullScreenMenuVisible();

        stopAndUnbindView();

        // The saved request makes the next layout callback reopen the menu; a rotation exit does
        // not save it.
        if (menuIsVisible && !isScreenRotation) {
            Settings.getInstance(this).saveFullScreenMenuNeedRestore(true);
        }

        super.onPause();

        PlayEventHelper.setFullscreenActivityHidden();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (channel != null) {
            outState.putSerializable(EXTRA_CHANNEL, channel);
        } else {
            Log.e(TAG, "onSaveInstanceState(..): channel is null" +
                    " we have to investigate and to fix");
        }

        outState.putBoolean(EXTRA_SHOULD_RESTORE_TV_GUIDE_BY_BACK,
                shouldTvGuideRestoredOnBackClick);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume() called");

        onResumeTime = System.currentTimeMillis();

        // The player released in onPause is rebuilt here when the list is already loaded;
        // otherwise channelsInformationUpdated builds it.
        if (channels != null) {
            createNewVideoView();
            initVideoView();
        }

        // The orientation listener is registered only on phones that are not TV dongles.
        if (getResources().getBoolean(R.bool.device_is_phone) && !App.isTvDongle()) {
            registerOrientationListener();
        }

        checkAndStartCheckVersionLoader(this);

        isScreenRotation = false;

        // External play requests go through the same animated pager path as a shake, using the
        // channel's position in the current list.
        PlayEventHelper.setForegroundFullscreen(new FullScreenLivePlayerWindow() {
            @Override
            public void playByChannelId(int id) {
                Channel channel = DataManager.getInstance(VideoPlayerActivity.this).getChannel(id);
                int position = findPosition(channels, channel);
                playChannelAtPosition(position);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Non-dongle devices use the default key handling.
        if (!App.isTvDongle()) {
            return super.onKeyDown(keyCode, event);
        }

        Log.d(TAG, "onKeyDown. keyCode = " + keyCode + ", event = " + event);

        // D-pad navigation gets the first chance at the key; an uncanceled BACK it does not
        // consume goes to onBackPressed.
        if (dpadNavigation.processOnKeyDownEvent(keyCode, event)) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && !event.isCanceled()) {
            onBackPressed();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!App.isTvDongle()) {
            return super.onKeyUp(keyCode, event);
        }

        Log.d(TAG, "onKeyUp. keyCode = " + keyCode + ", event = " + event);

        // On dongles, D-pad navigation handles key releases first; otherwise default handling
        // applies.
        if (dpadNavigation.processOnKeyUpEvent(keyCode, event)) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * The analytics event is sent even when no switch follows.
     */
    protected void triggerShakeDetected() {
        AnalyticsManager.getInstance().sendEvent("Full screen - Switch a channel", "Shake");

        if (channel == null || channels == null || channels.isEmpty()) {
            return;
        }
        // If the random pick equals the current position, jump half the list ahead. Example: size
        // 10, current 3, pick 3 gives (3+5)%10 = 8. With one channel the result is 0 again, so
        // playChannelAtPosition does nothing.
        int newCh = randomGenerator.nextInt(channels.size());

        if (channelPosition == newCh) {
            newCh = (channelPosition + (channels.size() / 2)) % channels.size();
        }

        playChannelAtPosition(newCh);
    }

    /**
     * The target is channelPosition + direction. Switching stays blocked until the pager reports
     * its page change.
     */
    public void scrollFullScreen(int direction) {
        if (blockedByFullscreenScrolling) {
            return;
        }

        blockedByFullscreenScrolling = true;
        channelSwitching = true;
        playChannelAtPosition(channelPosition + direction);
    }

    /**
     * Does not jump straight to the target. It moves the position one step before the target,
     * coming from the current side, and shows the pager there. It then animates a scroll of three
     * quarters of the container height, so the pager's page change lands on the target. Example:
     * current 2, target 7 sets position 6 and scrolls forward; current 4, target 1 sets position 2
     * and scrolls backward. An equal target does nothing.
     */
    private void playChannelAtPosition(int newChannelPosition) {
        boolean speedUpAnimation;
        if (channelPosition < newChannelPosition) {
            speedUpAnimation = true;
            channelPosition = newChannelPosition - 1;
        } else if (channelPosition > newChannelPosition) {
            speedUpAnimation = false;
            channelPosition = newChannelPosition + 1;
        } else {
            return;
        }
        channel = channels.get(channelPosition);

        // the pager starts one step before the target channel
        showFakePager(channelPosition);

        ValueAnimator animator;
        if (speedUpAnimation) {
            animator = ValueAnimator.ofInt(0, videoContainer.getHeight() * 3 / 4);
        } else {
            animator = ValueAnimator.ofInt(videoContainer.getHeight() * 3 / 4, 0);
        }
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Starts at -1 so the first frame moves by 0; later frames send only the change.
            // Example: a height of 800 animates 0 to 600, sending move(0), then move(150) for a
            // frame at 150, and so on. The reverse direction sends negative deltas.
            int previous_value = -1;
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                if (previous_value < 0) {
                    previous_value = value;
                }
                fakePagerView.move(value - previous_value);
                previous_value = value;
            }
        });
        animator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Releasing the pager at the end lets it settle and fire onPageChanged, which
                // builds the new player.
                fakePagerView.up();
            }
        });
        animator.start();
    }

    @Override
    public void requestChannelsUpdate(boolean updateNow) {
        // Passes this activity as the listener, so the result comes back to
        // channelsInformationUpdated or channelsInformationUpdateError.
        updateChannelsInformation(updateNow, this);
    }

    @Override
    public void channelsInformationUpdated(ArrayList<Channel> channels) {
        // A successful update clears the flag, so a later failure can show its dialog again.
        Settings.getInstance(this).setWasGetChannelsErrorDialogShown(false);

        this.channels = channels;
        if (channel != null) {
            // The channel is matched by id and replaced with the fresh list's object. If it is not
            // in the new list, the activity finishes without calling setResultData.
            channelPosition = findPosition(channels, channel);
            if (channelPosition >= 0 && channelPosition < channels.size()) {
                channel = channels.get(channelPosition);
                if (playerView == null) {
                    createNewVideoView();
                    initVideoView();
                } else {
                    playerView.updateChannel(channel);
                }
            } else {
                finish();
            }
        }
    }

    @Override
    public void channelsInformationUpdateError(final Error.Codes errorCode) {
        // A null code falls through to the dialog branch. Any code other than NOT_AUTHENTICATED
        // shows at most one dialog until an update succeeds.
        if (errorCode != null && errorCode == Error.Codes.NOT_AUTHENTICATED) {
            logout();
        } else {
            if (!Settings.getInstance(this).wasGetChannelsErrorDialogShown()) {
                Settings.getInstance(this).setWasGetChannelsErrorDialogShown(true);
                if (errorHandlerMsg != null) {
                    errorHandlerMsg.sendErrorMessage(errorCode);
                }
            }
        }
    }

    private void logout() {
        new LogoutAsyncTask(this).execute();
    }

    private void stopAndUnbindView() {
        if (playerView != null) {
            // The view is hidden, detached and the field nulled, so later callbacks such as the
            // layout listener skip player work.
            playerView.stopAndUnbindView();

            playerView.setVisibility(View.GONE);
            videoContainer.removeView(playerView);
            playerView = null;
        }
    }

    /**
     * Configures the player for full screen. The layout listener removes itself on its first call,
     * so each init runs it once.
     */
    private void initVideoView() {
        if (playerView != null) {
            playerView.changeScreenMode(VideoPlayerViewInterface.ScreenMode.FULLSCREEN, false);
            playerView.setScrubLoader(this);
            playerView.setChannelsUpdater(this);
            playerView.setScreenModeChanger(playerScreenModeChanger);
            playerView.setErrorListener(playerErrorListener);
        }

        videoContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);

                fakePagerView.setVisibility(View.GONE);
                if (playerView != null) {
                    // The longer side becomes the width. Example: 1080×1920 gives a max of
                    // 1920×1080 whatever the current orientation.
                    int maxWidth = v.getWidth() >= v.getHeight() ? v.getWidth() : v.getHeight();
                    int maxHeight = v.getWidth() >= v.getHeight() ? v.getHeight() : v.getWidth();
                    playerView.setMaxSizes(maxWidth, maxHeight);

                    if (channelSwitching) {
                        channelSwitching = false;
                        playerView.hideFullscreenControlsWithoutAnimation();
                    } else {
                        if (Settings.getInstance(VideoPlayerActivity.this).isFullScreenMenuNeedRestore()) {
                            Settings.getInstance(VideoPlayerActivity.this).saveFullScreenMenuNeedRestore(false);
                            playerView.showFullscreenMenu();
                        } else if (!playerView.isPaused()) {
                            // If view is paused now, then we should shown controls permanently.
                            // task to hide fullscreen controls:
                            playerView.setHideFullscreenControlsDelayedTask();
                        }
                    }
                    playerView.getFsPlayBtn().requestFocus();

                    // Called after layout so the maximum sizes are already set; the force flag is
                    // then cleared so later inits do not force the live point again.
                    playerView.maybeChangeChannel(channel, maybeForceStartCurrentProgram);
                    maybeForceStartCurrentProgram = false;
                }
            }
        });
    }

    /**
     * Compares ids rather than references, so a freshly loaded list with new objects still
     * matches. Returns -1 when the channel is absent; channel must not be null.
     */
    private int findPosition(@NonNull ArrayList<Channel> channels, Channel channel) {
        int size = channels.size();
        for (int i = 0; i < size; i++) {
            if (channel.getId() == channels.get(i).getId()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Wraps the position around the list. Examples with size 10: position 0 and steps -1 give 9;
     * position 3 and steps -5 give -2, then 8; position 8 and steps 3 give 11%10 = 1. Steps of 0
     * return the position unchanged.
     */
    private int normalizeNextPosition(ArrayList<Channel> channels, int channelPosition, int steps) {
        int size = channels.size();

        if (steps < 0) {
            if (channelPosition == 0) {
                channelPosition = size + steps;
            } else {
                channelPosition += steps;
                if (channelPosition < 0) {
                    channelPosition = size + channelPosition;
                }
            }

        } else if (steps > 0 ) {
            channelPosition = (channelPosition + steps) % size;
        }
        return channelPosition;
    }

    @Override
    protected void setOrientation() {
        // do it at onResume
    }

    /**
     * Any pending fade and running animation are cancelled so the pager stays visible. The pager
     * is filled with the list around the given position. The current player is then released, so
     * playback stops while the pager scrolls.
     */
    private void showFakePager(int currentChannelPosition) {
        if (channels == null || channels.isEmpty() || currentChannelPosition < 0) {
            return;
        }

        fakePagerView.removeCallbacks(hideFakePagerView);
        fakePagerView.stopAnimator();
        fakePagerView.animate().cancel();
        fakePagerView.setResources(channels, currentChannelPosition, this);
        fakePagerView.setAlpha(1f);
        fakePagerView.setVisibility(View.VISIBLE);

        GAnalytics.getInstance().blockEventsBeforeStart();
        stopAndUnbindView();

        if (playerView != null) {
            playerView.animate().cancel();
            playerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // The player gets the first chance; if it reports the back press handled, the activity
        // stays.
        if (playerView != null && playerView.handleBackButtonPressed()) {
            return;
        }
        setResultData();
        super.onBackPressed();
    }

    /**
     * The result is passed through Settings rather than intent extras; setResult gets RESULT_OK
     * with an empty intent. The TV-guide error flag is true when no channel was resolved, as when
     * validateParams closes the activity.
     */
    public void setResultData() {
        Settings.getInstance(this).denyVersionCheck(true);
        setResult(RESULT_OK, new Intent());

        GAnalytics.getInstance().blockEventsBeforeStart();
        Settings.getInstance(this).setShouldTvGuideRestoredOnBackClick(
                shouldTvGuideRestoredOnBackClick);
        Settings.getInstance(this).setShouldTvGuideShowError(channel == null);
    }
}
