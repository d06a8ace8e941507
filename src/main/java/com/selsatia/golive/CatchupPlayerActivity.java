/*
 * Plays a catch-up EventItem full screen and sends a result back when the user leaves. onCreate
 * reads the event from the intent extras, turns it into a Channel, and lets saved state override
 * that channel. Each onResume builds a new VideoPlayerView and configures it once the container
 * has been laid out; onPause destroys it again. Leaving through the back key, a double tap or any
 * screen mode other than full screen calls setResultData before the activity finishes. On TV
 * dongles, key events go to the dpad navigation object before default handling, and player errors
 * are checked against the event's expiry first.
 */
package com.selsatia.golive;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.analytics.GAnalytics;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.dialog.ErrorDialog;
import com.selsatia.golive.dpad.FullscreenCatchupPlayerDpadNavigation;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.Error.Codes;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.player.VideoPlayer;
import com.selsatia.golive.ui.player.VideoPlayerView;
import com.selsatia.golive.ui.player.VideoPlayerViewInterface.ScreenMode;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.image.ImageDownloadManager;

/**
 * This activity works only in full screen mode.
 */
public class CatchupPlayerActivity extends BaseContentActivity {

    private static final String TAG = CatchupPlayerActivity.class.getName();

    public static final String ARG_EVENT_ITEM = "event_item";
    public static final String ARG_SHOULD_ROTATION_BEEN_HANDLED = "should_rotation_been_handled";
    public static final String BACK_ANALYTICS_EVENT_ARG = "BACK_ANALYTICS_EVENT_ARG";
    public static final String EXTRA_SHOULD_RESTORE_TV_GUIDE_BY_BACK = "extra_should_restore_tv_guide_by_back";
    /**
     * Key used only for this activity's own saved instance state, never for intent extras.
     */
    private static final String EXTRA_CHANNEL = "extra_channel";
    public static final String DPAD = "dpad";
    /**
     * Created only when App.isTvDongle() is true, and the key handlers use it only in that same
     * branch.
     */
    private FullscreenCatchupPlayerDpadNavigation dpadNavigation;

    private EventItem eventItem;
    private Channel channel;

    /**
     * Set when a portrait rotation closes the player; onPause reads it so that a rotation-driven
     * close does not store the menu-restore flag, and onResume clears it.
     */
    private boolean isScreenRotation;
    private String backAnalyticsEvent;

    private VideoPlayerView playerView;
    private FrameLayout videoContainer;
    private GestureDetector gestureDetector;

    /**
     * Comes from saved state if there is any, otherwise from the intent; setResultData copies it
     * into Settings.
     */
    private boolean shouldTvGuideRestoredOnBackClick;

    /**
     * Start time for the 1000 ms window in changeScreenOrientation during which orientation
     * changes are ignored.
     */
    private long onResumeTime;
    /**
     * Captured in onPause before stopAndUnbindView sets playerView to null.
     */
    private boolean menuIsVisible;

    private boolean isDpadLeftRightLongClicked = false;

    @Nullable
    private static EventItem getEventItem(Bundle args){
        // Returns null when the key is absent, which leaves channel unset and skips player
        // creation in onResume.
        if(args.containsKey(ARG_EVENT_ITEM)){
            return args.getParcelable(ARG_EVENT_ITEM);
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.catchup_player_activity_layout);
        videoContainer = (FrameLayout) findViewById(R.id.catchup_activity_container);
        gestureDetector = new GestureDetector(this, new GestureListener());
        videoContainer.setOnTouchListener(onVideoContainerTouchListener);

        Bundle args = getIntent().getExtras();
        eventItem = getEventItem(args);
        backAnalyticsEvent = getBackAnalyticsEvent(getIntent().getExtras());

        // The channel is derived from the event first so that a saved channel can replace it
        // below.
        if (eventItem != null) {
            channel = eventItem.translateToChannel();
        }
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(EXTRA_CHANNEL)) {
                channel = (Channel) savedInstanceState.getSerializable(EXTRA_CHANNEL);
            }
            // A recreated activity keeps the flag from its saved state, while a first launch reads
            // the intent; both default to false.
            shouldTvGuideRestoredOnBackClick = savedInstanceState.getBoolean(EXTRA_SHOULD_RESTORE_TV_GUIDE_BY_BACK, false);
        } else {
            shouldTvGuideRestoredOnBackClick = getIntent().getBooleanExtra(EXTRA_SHOULD_RESTORE_TV_GUIDE_BY_BACK, false);
        }
        if (App.isTvDongle()) {
            dpadNavigation = new FullscreenCatchupPlayerDpadNavigation();
            dpadNavigation.setVideoPlayerActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any thumbnail downloads still pending when the activity goes away.
        ImageDownloadManager.cancelThumbRequests();
    }

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        if (!App.isTvDongle()) {
            return super.onKeyDown(keyCode, event);
        }
        Log.d(TAG, "onKeyDown. keyCode = " + keyCode + ", event = " + event);
        // The dpad navigation gets the first chance at each key; when it consumes a key, no
        // further handling runs.
        boolean result = dpadNavigation.processOnKeyDownEvent(keyCode, event);
        if (result) {
            return true;
        }
        // Back is handled on key down, and only if the event was not canceled, so it goes through
        // onBackPressed and its result handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && !event.isCanceled()) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, final KeyEvent event) {
        if (!App.isTvDongle()) {
            return super.onKeyUp(keyCode, event);
        }
        Log.d(TAG, "onKeyUp. keyCode = " + keyCode + ", event = " + event);
        boolean result = dpadNavigation.processOnKeyUpEvent(keyCode, event);
        if (result) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        onResumeTime = System.currentTimeMillis();

        // The player view is rebuilt on every resume because onPause destroys it; without a
        // channel no player is shown.
        if (channel != null) {
            createNewMediaPlayer();
            initVideoView();
        }

        // The orientation listener is registered only on phones that are not TV dongles.
        if (getResources().getBoolean(R.bool.device_is_phone) && !App.isTvDongle()) {
            registerOrientationListener();
        }

        isScreenRotation = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        menuIsVisible = playerView != null && playerView.isFullScreenMenuVisible();
        Settings.getInstance(this).denyVersionCheck(true);
        stopAndUnbindView();
        // The restore flag is saved only when the menu was open and the pause was not caused by
        // the portrait-rotation exit.
        if (menuIsVisible && !isScreenRotation) {
            Settings.getInstance(this).saveFullScreenMenuNeedRestore(true);
        }
    }

    @Override
    protected void changeScreenOrientation(ScreenOrientation orientation) {
        // Does nothing unless the system auto-rotate setting is on (value 1).
        if (android.provider.Settings.System.getInt(this.getContentResolver(),
                android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) != 1) {
            return;
        }
        // Ignores rotations that arrive too soon after resume: one reported 400 ms after onResume
        // is dropped, one at 1500 ms passes.
        if ((System.currentTimeMillis() - onResumeTime) < 1000l) {
            return;
        }
        if (getSupportFragmentManager().findFragmentByTag(ErrorDialog.TAG) != null) {
            return;
        }

        Bundle args = getIntent().getExtras();
        // Rotation handling is opt-in: the caller must set ARG_SHOULD_ROTATION_BEEN_HANDLED to
        // true in the intent.
        if (args == null || !getIntent().getBooleanExtra(ARG_SHOULD_ROTATION_BEEN_HANDLED, false)) {
            Log.d(TAG, "changeScreenOrientation skipped: ARG_SHOULD_ROTATION_BEEN_HANDLED = false");
            return;
        }

        // Only portrait is acted on; switching to COMPACT goes through playerScreenModeChanger,
        // which finishes the activity.
        if (orientation == ScreenOrientation.PORTRAIT) {
            isScreenRotation = true;
            playerScreenModeChanger.changeScreenMode(ScreenMode.COMPACT);
        }
    }

    /**
     * Empty override, so this activity applies no orientation of its own.
     */
    @Override
    protected void setOrientation(){

    }

    /**
     * Returns an empty string when the key is absent; the value is used as the analytics event
     * name for the back and double-tap events.
     */
    private static String getBackAnalyticsEvent(Bundle args){
        if(args.containsKey(BACK_ANALYTICS_EVENT_ARG)){
            return args.getString(BACK_ANALYTICS_EVENT_ARG);
        }
        return "";
    }

    /**
     * Any requested mode other than FULLSCREEN closes the activity with a result and returns
     * false; FULLSCREEN returns true.
     */
    private VideoPlayerView.ScreenModeChanger playerScreenModeChanger = new VideoPlayerView.ScreenModeChanger() {
        @Override
        public boolean changeScreenMode(ScreenMode screenMode) {
            if (screenMode != ScreenMode.FULLSCREEN) {
                setResultData();
                finish();
                return false;
            }

            return true;
        }
    };

    /**
     * Returns false and posts an error dialog only when the event has expired at the current time
     * and errorHandlerMsg exists; pressing OK finishes the activity. If errorHandlerMsg is null,
     * it returns true even for an expired event.
     */
    private boolean checkExpiryDate() {
        if (eventItem != null && !eventItem.isUnexpired(System.currentTimeMillis()) && errorHandlerMsg != null) {
            errorHandlerMsg.post(new Runnable() {
                @Override
                public void run() {
                    final ErrorDialog dialog = ErrorDialog.newInstance(Codes.EVENT_NO_LONGER_AVAILABLE);
                    dialog.setErrorDialogListener(new ErrorDialog.OnErrorDialogListener() {
                        @Override
                        public void onOkClick(Codes errorCode) {
                            finish();
                        }
                    });
                    dialog.show(getSupportFragmentManager(), CatchupPlayerActivity.class.getName());
                }
            });
            return false;
        }

        return true;
    }

    private void createNewMediaPlayer() {
        playerView = new VideoPlayerView(CatchupPlayerActivity.this);
        // Keeps the screen on while the player view is attached.
        playerView.setKeepScreenOn(true);
        playerView.setId(R.id.video_player);
        ViewGroup.LayoutParams contentParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        playerView.setLayoutParams(contentParams);
        int videoPos = videoContainer.getChildCount() - 1;
        videoPos = videoPos < 0 ? 0 : videoPos;
        // Clears any views left in the container before the new player view is added.
        videoContainer.removeAllViews();
        videoContainer.addView(playerView, videoPos, contentParams);

        // On dongles, keys that reach the focused progress bar are forwarded to this activity's
        // onKeyDown and onKeyUp so dpad navigation still sees them; other key actions are not
        // consumed.
        if (App.isTvDongle()) {
            View.OnKeyListener keyListener = new View.OnKeyListener() {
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
            // The navigation object must be given each new view, because the previous one was
            // discarded in onPause.
            dpadNavigation.setPlayerView(playerView);
            playerView.getFsProgressBar().setOnKeyListener(keyListener);
        }
    }


    @SuppressLint("NewApi")
    private void initVideoView() {

        if (playerView != null) {
            playerView.changeScreenMode(ScreenMode.FULLSCREEN, false);

            playerView.setBackButton(onBackClickListener);
            playerView.setErrorListener(playerErrorListener);
            playerView.setScrubLoader(this);
            playerView.setScreenModeChanger(playerScreenModeChanger);
        }

        // Sizes are only known after layout; the listener removes itself, so it runs once for each
        // initVideoView call, and a new one is added on each resume.
        videoContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                if (playerView != null) {

                    // maxW takes the larger side and maxH the smaller, whatever the current
                    // orientation: a 1080x1920 container gives maxW 1920 and maxH 1080.
                    int maxW = v.getWidth() >= v.getHeight() ? v.getWidth() : v.getHeight();
                    int maxH = v.getWidth() >= v.getHeight() ? v.getHeight() : v.getWidth();
                    playerView.setMaxSizes(maxW, maxH);
                    // The restore flag is cleared before the menu is shown, so only one resume
                    // restores it; otherwise, a playing video schedules its controls to hide.
                    if (Settings.getInstance(CatchupPlayerActivity.this).isFullScreenMenuNeedRestore()) {
                        Settings.getInstance(CatchupPlayerActivity.this).saveFullScreenMenuNeedRestore(false);
                        playerView.showFullscreenMenu();
                    } else if (!playerView.isPaused()) {
                        playerView.setHideFullscreenControlsDelayedTask();
                    }
                    playerView.getFsPlayBtn().requestFocus();
                    // The channel is handed to the player last, after sizes, menu state and focus
                    // are set up.
                    playerView.maybeChangeChannel(channel);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The player view may consume back itself; otherwise the result is set before the default
        // back handling finishes the activity.
        if (playerView != null && playerView.handleBackButtonPressed()) {
            return;
        }
        setResultData();
        super.onBackPressed();
    }

    private VideoPlayer.PlayerErrorListener playerErrorListener =
            new VideoPlayer.PlayerErrorListener() {

                @Override
                public void onPlayerError(@NonNull Codes errorCode,
                                          ErrorDialog.OnErrorDialogListener listener) {
                    // For an expired event, the expiry dialog replaces all other error handling.
                    if (!checkExpiryDate()) {
                        return;
                    }
                    // Errors are ignored unless the player view reports that it is in error mode.
                    if (playerView == null || !playerView.isInErrorMode()) {
                        return;
                    }
                    playerView.releaseRetryingManager();


                    Settings preferences = Settings.getInstance(CatchupPlayerActivity.this);
                    // The threshold means the first error only increments the counter: with a
                    // count of 0 no message is sent and the count becomes 1, and later errors send
                    // messages.
                    boolean eulaShown = preferences.getCountFullscreenErrorMessage() >= 1;

                    if (eulaShown) {
                        if(errorHandlerMsg != null) {
                            if (listener != null) {
                                errorHandlerMsg.setListener(listener);
                            }
                            errorHandlerMsg.sendErrorMessage(errorCode);
                        }
                    }
                    preferences.incrementErrorMessageDialogCounter();
                    // Whether or not a message was sent, playback is paused, the paused image is
                    // shown and the loading indicator is hidden.
                    playerView.pauseView();
                    playerView.setImageResourcePaused();
                    playerView.showLoading(false);
                }
            };

    /**
     * Every exit path in this class calls this method: back, double tap and a switch to a
     * non-fullscreen mode.
     */
    private void setResultData() {
        Settings.getInstance(this).denyVersionCheck(true);
        setResult(RESULT_OK, new Intent());
        GAnalytics.getInstance().blockEventsBeforeStart();
        Settings.getInstance(this).setShouldTvGuideRestoredOnBackClick(shouldTvGuideRestoredOnBackClick);
    }

    private View.OnTouchListener onVideoContainerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // All touches on the video container go to the gesture detector.
            return gestureDetector.onTouchEvent(event);
        }
    };


    private void stopAndUnbindView() {
        Log.d(TAG, "#stopAndUnbindView()");
        if (playerView != null) {
            playerView.stopAndUnbindView();
            playerView.setVisibility(View.GONE);
            videoContainer.removeView(playerView);
            // Setting the field to null lets later callbacks and onPause tell that no player
            // exists.
            playerView = null;
        }
    }

    private View.OnClickListener onBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsManager.getInstance().sendEvent(backAnalyticsEvent, "Back button");
            // Switching to COMPACT goes through playerScreenModeChanger, which sets the result and
            // finishes the activity.
            playerView.changeScreenMode(ScreenMode.COMPACT, true);
        }
    };

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down lets the detector go on to report taps and double taps.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            AnalyticsManager.getInstance().sendEvent(backAnalyticsEvent, "Double tap");
            setResultData();
            finish();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A single tap shows or hides the full-screen controls when a player exists.
            if (playerView != null) {
                playerView.toggleFullscreenControls();
            }
            return true;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The channel and flag saved here are read back in onCreate when the activity is
        // recreated.
        if (channel != null) {
            outState.putSerializable(EXTRA_CHANNEL, channel);
        }
        outState.putBoolean(EXTRA_SHOULD_RESTORE_TV_GUIDE_BY_BACK, shouldTvGuideRestoredOnBackClick);
    }

}
