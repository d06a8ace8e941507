/*
 * Runs the tablet TV guide screen: a small video preview and a vertical pager of channel pages sit
 * beside a channel list, and the three stay on the same channel through setItemChecked,
 * setVerticalPagerPosition and list scrolling. Double-tapping the video grows it to fullscreen
 * with an animator, and double-tapping again shrinks it back. In fullscreen, vertical drags move a
 * FakePagerView overlay of neighbouring channels, and its release shifts the vertical pager. When
 * the pager goes idle, playback restarts on the selected channel. Sizes are measured once on the
 * first layout, and only then are channels requested. The pager itself is built by the first
 * channelsInformationUpdated call, and later calls re-select the channel held in channelId.
 */
package com.selsatia.golive.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.selsatia.golive.App;
import com.selsatia.golive.BaseContentActivity;
import com.selsatia.golive.GuideActivity;
import com.selsatia.golive.MenuManager;
import com.selsatia.golive.R;
import com.selsatia.golive.adapter.BaseChannelsAdapter;
import com.selsatia.golive.adapter.ChannelsPagerAdapter;
import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.analytics.GAnalytics;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.dialog.ErrorDialog;
import com.selsatia.golive.dpad.ChannelListDpadNavigation;
import com.selsatia.golive.dpad.FullscreenChannelListPlayerDpadNavigation;
import com.selsatia.golive.loader.PreviewLoader;
import com.selsatia.golive.loader.ScrubLoader;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.Error.Codes;
import com.selsatia.golive.model.LiveMode;
import com.selsatia.golive.player.VideoPlayer;
import com.selsatia.golive.ui.DynamicListView;
import com.selsatia.golive.ui.FakePagerView;
import com.selsatia.golive.ui.LockTouchView;
import com.selsatia.golive.ui.player.VideoPlayerView;
import com.selsatia.golive.ui.player.VideoPlayerViewInterface;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.animation.SimpleAnimatorListener;
import com.selsatia.golive.utils.animation.TabletToFullScreenAnimator;
import com.selsatia.golive.utils.animation.TabletToPartScreenAnimator;
import com.squareup.seismic.ShakeDetector;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class TabletGuideFragment extends BaseGuideFragment implements GuideActivity.BackButtonHandler, Focusable {
    private static final String TAG = TabletGuideFragment.class.getSimpleName();

    /**
     * Bundle key for whether the player was fullscreen; onViewStateRestored copies it into
     * shouldStartFullScreen, which the first pager build in channelsInformationUpdated consumes
     * once.
     */
    private static final String EXTRA_TAG_IS_ON_FULLSCREEN = "extra_tag_is_on_fullscreen";

    /**
     * On screens at or below 4:3 the compact sizes are multiplied by this, e.g. 1024x768 gives
     * 1.333, which is within the limit, so a 400 px compact width becomes 340.
     */
    public static final float RATIO_NEAR_SQUARE_CORRECTION = 0.85f;
    public static final float RATIO_NEAR_SQUARE_SCREEN = 4f / 3f;
    /**
     * Reset to false on each run of the layout listener and set true only when the near-square
     * correction was applied.
     */
    public static boolean isCorrectionPerformed = false;

    /**
     * Kept static so the static DepthPageTransformer can read it; it stays 500 until the first
     * layout replaces it with the root view's height.
     */
    private static int maxHeight = 500;

    /**
     * Created only on TV dongles; it passes key downs and ups from the channel list and the
     * fullscreen progress bar on to the activity.
     */
    private View.OnKeyListener customOnKeyListener;
    /**
     * Compact-mode position of the video container, taken from the pager's left and top margins;
     * goToPartScreen hands both to the shrink animator so the container returns there.
     */
    private int videoContainerStartX;
    private int videoContainerStartY;

    /**
     * Both D-pad helpers are linked to this fragment and the player only on TV dongles, in
     * onActivityCreated.
     */
    private ChannelListDpadNavigation channelListDpadNavigation = new ChannelListDpadNavigation();
    private FullscreenChannelListPlayerDpadNavigation fullscreenPlayerDpadNavigation =
            new FullscreenChannelListPlayerDpadNavigation();

    private LockTouchView lockView;
    private ChannelsPagerAdapter channelsPagerAdapter;
    private VideoPlayerView playerView;

    /**
     * Carries the delayed player refresh posted by channelsInformationUpdated;
     * clearPlayerViewUpdate drops everything pending on it.
     */
    private Handler updatePlayerViewHandler = new Handler();

    /**
     * Id of the checked channel, written only through setItemChecked; -1 means none. After a data
     * reload it is looked up again, so the selection follows the channel rather than its old
     * index.
     */
    private long channelId = -1;

    public static TabletGuideFragment newInstance() {
        TabletGuideFragment tabletGuideFragment = new TabletGuideFragment();
        return tabletGuideFragment;
    }

    /**
     * Static, so it changes the page transform of every instance, not only the calling one.
     */
    public static void setMaxHeight(int maxHeight) {
        TabletGuideFragment.maxHeight = maxHeight;
    }

    private VerticalViewPager verticalViewPager;

    /**
     * Set from saved state and cleared right after the fullscreen switch it triggers, so later
     * data updates do not switch again.
     */
    private boolean shouldStartFullScreen = false;

    /**
     * Holds the player view; it takes the tap and drag gestures and is resized and moved by the
     * fullscreen and part-screen animators.
     */
    private FrameLayout videoContainer;

    /**
     * Positions run from -1 (one page above) through 0 (current page) to 1 (one page below); pages
     * shrink towards MIN_SCALE as they move away from the centre.
     */
    private static class DepthPageTransformer implements ViewPager.PageTransformer {

        private static final float MIN_SCALE = 0.85f;

        @Override
        public void transformPage(View view, float position) {
            // A page more than 0.9 above the centre is hidden, and so is one beyond a full page
            // below.
            if (position < -0.9f) {
                view.setAlpha(0);
            } else if (position < 0) {
                // Pages above fade out as they leave, e.g. at position -0.5 the alpha is 1 - 0.5 +
                // 0.3 = 0.8.
                view.setAlpha(1 + position + 0.3f);
                // Scale is 1 at the centre and 0.85 at a full page away, e.g. position -0.5 gives
                // 0.85 + 0.5 * 0.15 = 0.925.
                float scale = MIN_SCALE + (1 - Math.abs(position)) * (1 - MIN_SCALE);
                view.setScaleX(scale);
                view.setScaleY(scale);

            } else if (position <= 1) {
                view.setAlpha(1);
                // Pulls incoming pages up by half the gap between maxHeight and the page height,
                // scaled by position; e.g. maxHeight 800, page height 600 and position 0.5 give
                // -0.5 * 0.5 * 200 = -50 px.
                view.setTranslationY(position * -0.5f * Math.abs(maxHeight - view.getHeight()));
                float scale = MIN_SCALE + (1 - Math.abs(position)) * (1 - MIN_SCALE);
                view.setScaleX(scale);
                view.setScaleY(scale);
            } else {
                view.setAlpha(0);
            }
        }
    }

    /**
     * 60 dp in pixels, set in onCreateView; a drag whose first touch lands above this line in the
     * container is not handled.
     */
    private float topMarginSleepZone;

    /**
     * Compact video size; these defaults apply only until the first layout replaces them with
     * measured values.
     */
    private int minWidth = 300;
    private int minHeight = 150;
    private Random randomGenerator = new Random();
    /**
     * Overlay used during fullscreen channel swipes; showFakePager fills and shows it, and
     * hideFakePagerView fades it out after the pager settles.
     */
    private FakePagerView fakePagerView;
    /**
     * Skips the fade when the overlay is already hidden or a fullscreen scroll is still running;
     * otherwise it fades out over 200 ms, then frees its channel resources and hides.
     */
    private Runnable hideFakePagerView = new Runnable() {
        @Override
        public void run() {
            if (fakePagerView.getVisibility() != View.VISIBLE) {
                return;
            }
            if (!blockByFullscreenScrolling) {
                fakePagerView.animate().alphaBy(0.1f).alpha(0).setDuration(200)
                        .setListener(new SimpleAnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                fakePagerView.clearResources();
                                fakePagerView.setVisibility(View.GONE);
                                // Restores full opacity so the next showFakePager starts visible.
                                fakePagerView.setAlpha(1f);
                            }
                        }).start();
            }
        }
    };

    /**
     * Set by goToFullscreen and cleared by goToPartScreen; it decides tap, drag, shake and error
     * behaviour.
     */
    private boolean fullscreenMode = false;

    /**
     * Fullscreen errors on non-BASIC live channels get the dialog path; every other error just
     * puts the player into retry mode without first releasing its retry manager.
     */
    protected VideoPlayer.PlayerErrorListener playerErrorListener = new VideoPlayer.PlayerErrorListener() {
        @Override
        public void onPlayerError(@NonNull Codes code, ErrorDialog.OnErrorDialogListener listener) {
            if (fullscreenMode && playerView.getChannel().getLiveMode() != LiveMode.BASIC) {
                fullscreenErrorHandling(code, listener);
            } else {
                channelListErrorHandling(false);
            }
        }
    };

    /**
     * Wall-clock time of the last onResume; a pager that settles within 1000 ms of it does not
     * restart playback.
     */
    private long onResumeTime;
    /**
     * Turned on by showFakePager and off when the overlay reports a page change or a fullscreen
     * drag is released; while on, scrollFullScreen does nothing and the overlay is neither faded
     * in nor hidden.
     */
    private boolean blockByFullscreenScrolling = false;

    /**
     * touch stays true from ACTION_DOWN until the finger moves, which means any movement in
     * compact mode but more than touchSlop in fullscreen. An ACTION_UP while touch is still true
     * counts as a tap, and two taps within DOUBLE_CLICK_TIME_INTERVAL switch screen mode. A
     * fullscreen drag moves the overlay by each event's delta. In compact mode every event is also
     * fed to the vertical pager, so swiping the video swipes channels.
     */
    private View.OnTouchListener onVideoContainerTouchListener = new View.OnTouchListener() {
        private float firstX;
        private float firstY;
        private float fullscreenY;
        private long lastClickTime;
        boolean touch;

        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            boolean isVideoDoubleTapped = false;
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    firstX = motionEvent.getX();
                    firstY = motionEvent.getY();
                    // fullscreenY follows the previous event's Y so the overlay moves by
                    // increments, not by the total distance.
                    fullscreenY = firstY;
                    touch = true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (touch) {
                        long clickTime = System.currentTimeMillis();
                        // lastClickTime begins at 0, so the very first tap is never counted as the
                        // second half of a double tap.
                        if (Math.abs(clickTime - lastClickTime) <= DOUBLE_CLICK_TIME_INTERVAL) {
                            isVideoDoubleTapped = true;
                        }
                        if (isVideoDoubleTapped) {
                            if (fullscreenMode) {
                                goToPartScreen();
                                AnalyticsManager.getInstance().sendEvent("Full screen - Go to Channels list", "Double tap");
                            } else {
                                AnalyticsManager.getInstance().sendEvent("Tablet TV Guide - Go to Fullscreen", "Double tap");
                                goToFullscreen();
                            }
                            // Clearing it stops a third quick tap from pairing with the second one
                            // and switching mode back.
                            lastClickTime = 0;
                        } else {
                            lastClickTime = clickTime;
                        }
                    }

                    // In fullscreen a single tap toggles the controls; a finished drag instead
                    // lets go of the overlay.
                    if (!isVideoDoubleTapped && fullscreenMode) {
                        if (touch) {
                            playerView.toggleFullscreenControls();
                        } else {
                            // Ending lower than the start (firstY - upY below 0) counts as a
                            // downward swipe, e.g. 300 - 420 = -120.
                            if (firstY - motionEvent.getY() < 0) {
                                //user swiped down
                                AnalyticsManager.getInstance().sendEvent("Full screen - Switch a channel", "Swipe down");
                            } else {
                                AnalyticsManager.getInstance().sendEvent("Full screen - Switch a channel", "Swipe up");
                            }
                            // Releases the overlay as a finger lift would; its page-change
                            // listener then moves the real pager or restores the player.
                            fakePagerView.up();
                            playerView.maybeShowFullscreenControls(true);
                            blockByFullscreenScrolling = false;
                        }
                    }
                    touch = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Returning false here also skips the forwarding to the vertical pager further
                    // down.
                    if (firstY <= topMarginSleepZone) {
                        return false;
                    }

                    if (touch) {
                        // touchSlop is set in onActivityCreated; before that it keeps whatever
                        // value the base class gave it.
                        if (Math.abs(firstX - motionEvent.getX()) > 0 || Math.abs(firstY - motionEvent.getY()) > 0) {
                            //move was handled
                            if (fullscreenMode) {
                                if (Math.abs(firstX - motionEvent.getX()) > touchSlop || Math.abs(firstY - motionEvent.getY()) > touchSlop) {
                                    // it wasn't the click, the move was applied
                                    touch = false;
                                }
                            } else {
                                touch = false;
                            }
                        }
                    } else {
                        // The move that ends the tap does not move the overlay; only the moves
                        // after it do.
                        if (fullscreenMode) {
                            fakePagerView.removeCallbacks(hideFakePagerView);
                            // Any pending hide is cancelled first, so an overlay that is still
                            // fading is re-shown at the current channel instead of vanishing
                            // mid-drag.
                            if (fakePagerView.getVisibility() == View.GONE || fakePagerView.isAvailableToScroll()) {
                                showFakePager(getVerticalPagerPosition());
                            }
                            // Positive for upward finger travel, e.g. fullscreenY 400 and event Y
                            // 380 give move(20).
                            fakePagerView.move((int) (fullscreenY - motionEvent.getY()));
                            fullscreenY = motionEvent.getY();
                        }
                    }
                    break;
            }
            // A failing pager touch is only logged, and the event is still reported as consumed.
            if (!fullscreenMode) {
                try {
                    verticalViewPager.onTouchEvent(motionEvent);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "verticalViewPager.onTouchEvent(event) failed; e = " + e);
                }
            }
            return true;
        }
    };
    /**
     * Left edge of the channel list in compact mode, computed on first layout and given to the
     * part-screen animator so the list returns to it.
     */
    private int channelsListStartX;

    /**
     * Uses rootView, channelsListContainer and the other inherited views, so it relies on the base
     * onCreateView to set them up first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // e.g. at a density of 2.0 the sleep zone is 120 px.
        topMarginSleepZone = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources()
                .getDisplayMetrics());

        lockView = (LockTouchView) rootView.findViewById(R.id.lock_view_pager_view);

        verticalViewPager = (VerticalViewPager) rootView.findViewById(R.id.verticalviewpager);

        videoContainer = (FrameLayout) rootView.findViewById(R.id.channel_video_container);
        videoContainer.setOnTouchListener(onVideoContainerTouchListener);

        playerView = (VideoPlayerView) videoContainer.findViewById(R.id.video_player);
        // Also called from onResume so the listeners are attached again when the fragment comes
        // back.
        initPlayerView();

        fakePagerView = (FakePagerView) rootView.findViewById(R.id.fake_page_view);
        // A non-zero delta moves the real pager by that many pages, and page selection and the
        // idle state then sync the list and playback; a zero delta means the drag was undone.
        fakePagerView.setListener(new FakePagerView.OnPageChangedListener() {
            @Override
            public void onPageChanged(final int positionDelta) {
                // Cleared first so that when the pager settles it can fade the player back in and
                // hide the overlay.
                blockByFullscreenScrolling = false;
                if (positionDelta != 0) {
                    setVerticalPagerPosition(positionDelta);
                } else {
                    //the movement was canceled, need to show previous screen
                    playerView.setVisibility(View.VISIBLE);
                    fakePagerView.setVisibility(View.GONE);
                    playerView.requestFocus();
                }
            }
        });

        // Removed on its first call, so the sizing runs once with real dimensions instead of on
        // every later layout.
        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) verticalViewPager.getLayoutParams();
                // The compact width comes from the pager's declared layout width.
                minWidth = layoutParams.width;

                int currentScreenMaxHeight = rootView.getWidth();

                // One pixel is added to the dimension resource height, which differs between TV
                // dongles and other devices.
                if (App.isTvDongle()) {
                    minHeight = (int) getResources().getDimension(R.dimen.fragment_channel_info_preview_height_tv) + 1;
                } else {
                    minHeight = (int) getResources().getDimension(R.dimen.fragment_channel_info_preview_height) + 1;
                }

                setMaxHeight(rootView.getHeight());

                isCorrectionPerformed = false;
                // e.g. 1280x800 gives 1.6, so nothing changes; 1024x768 gives 1.333, so 400x225
                // becomes 340x191, since the int *= drops the fraction.
                if (((float) rootView.getWidth()) / ((float) rootView.getHeight()) <= RATIO_NEAR_SQUARE_SCREEN) {
                    minWidth *= RATIO_NEAR_SQUARE_CORRECTION;
                    minHeight *= RATIO_NEAR_SQUARE_CORRECTION;
                    isCorrectionPerformed = true;
                }

                // Pager width plus its side margins is where the channel list starts, e.g. 340 +
                // 20 + 20 = 380, leaving a 1024 - 380 = 644 px wide list.
                int startTStamp = minWidth + layoutParams.leftMargin + layoutParams.rightMargin;

                ViewGroup.LayoutParams channelsListParams = channelsListContainer.getLayoutParams();
                channelsListParams.width = rootView.getWidth() - startTStamp;
                channelsListContainer.setLayoutParams(channelsListParams);
                channelsListStartX = startTStamp;
                channelsListContainer.setX(channelsListStartX);

                ViewGroup.LayoutParams videoContainerParams = videoContainer.getLayoutParams();
                // The video container and the pager share the compact width, so the video sits
                // exactly over the pager column.
                videoContainerParams.width = minWidth;
                videoContainerParams.height = minHeight;
                videoContainer.setLayoutParams(videoContainerParams);
                ViewGroup.LayoutParams layoutParams1 = verticalViewPager.getLayoutParams();
                layoutParams1.width = minWidth;
                verticalViewPager.setLayoutParams(layoutParams1);

                videoContainerStartX = layoutParams.leftMargin;
                videoContainer.setX(videoContainerStartX);

                videoContainerStartY = layoutParams.topMargin;
                videoContainer.setY(videoContainerStartY);

                // The root width is passed as the first size. The hosting activity must implement
                // ScrubLoader here, or the cast throws.
                playerView.setMaxSizes(currentScreenMaxHeight, maxHeight);
                playerView.setScrubLoader((ScrubLoader) getActivity());
                // Channels are requested only now, so channelsInformationUpdated builds the pager
                // after every size above is known.
                requestChannelsUpdate(false);
            }
        });

        // Shakes are listened for only when the host is a BaseContentActivity, and each one goes
        // to triggerShakeDetected.
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof BaseContentActivity) {
            BaseContentActivity baseActivity = (BaseContentActivity) activity;
            baseActivity.initShakeDetector(new ShakeDetector.Listener() {
                @Override
                public void hearShake() {
                    TabletGuideFragment.this.triggerShakeDetected();
                }
            });
        }
        return rootView;
    }

    @Override
    public boolean handleBackButtonPressed() {
        // Back is consumed only when the player view takes it; with no player view it falls
        // through to the activity.
        return playerView != null && playerView.handleBackButtonPressed();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        if (activity != null) {
            // touchSlop is the platform's scaled threshold between a tap and a drag, and the touch
            // listener uses it in fullscreen.
            ViewConfiguration vc = ViewConfiguration.get(activity);
            touchSlop = vc.getScaledTouchSlop();
        } else {
            Log.e(TAG, "onActivityCreated() touchSlop failed: activity is null");
        }

        ((GuideActivity) getActivity()).setBackButtonHandler(this);

        // On TV dongles, key events from the channel list and the fullscreen progress bar are
        // handed to the activity's onKeyDown and onKeyUp. Any other key action returns false.
        if (App.isTvDongle()) {
            customOnKeyListener = new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (activity == null) {
                        return false;
                    }
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        return activity.onKeyDown(keyCode, event);
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        return activity.onKeyUp(keyCode, event);
                    }
                    return false;
                }
            };
            channelsListView.setOnKeyListener(customOnKeyListener);
            channelListDpadNavigation.setFragment(this);

            playerView.getFsProgressBar().setOnKeyListener(customOnKeyListener);
            fullscreenPlayerDpadNavigation.setPlayerView(playerView);
            fullscreenPlayerDpadNavigation.setFragment(this);
        }
    }

    /**
     * No extra setup is needed after the list is built on tablets.
     */
    @Override
    protected void afterInitChannelsList(DynamicListView channelsListView, BaseChannelsAdapter channelsAdapter) {

    }

    @Override
    protected void initChannelsList(DynamicListView listView, ArrayList<Channel> channelList) {
        super.initChannelsList(listView, channelList);
        // On TV dongles the adapter draws rows by list focus, so a focus change redraws the list,
        // and the focused row is first stepped one down, clamped to the list.
        if (App.isTvDongle()) {
            channelsListAdapter.setListStateListener(new BaseChannelsAdapter.ListStateListener() {
                @Override
                public boolean hasFocus() {
                    return channelsListView.hasFocus();
                }
            });
            channelsListView.requestFocus();
            channelsListView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    channelsListAdapter.notifyDataSetChanged();
                }
            });
            focusChannelDown();
        }
    }

    private void initPlayerView() {
        playerView.setScreenModeChanger(playerScreenModeChanger);
        playerView.setErrorListener(playerErrorListener);
        playerView.setProgressListener(playerProgressListener);
        playerView.setChannelsUpdater(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Compared with the time the pager next goes idle, to hold back playback restarts for the
        // first second.
        onResumeTime = Calendar.getInstance().getTimeInMillis();
        initPlayerView();
        playerView.maybeShowFullscreenControls(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves whether the player was fullscreen, so a recreated fragment can return to
        // fullscreen once channels arrive.
        outState.putBoolean(EXTRA_TAG_IS_ON_FULLSCREEN, playerView.getScreenMode() == VideoPlayerViewInterface.ScreenMode.FULLSCREEN);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A hidden fragment still refreshes its catchup controls, so they are right when it is
        // shown again.
        if (isHidden()) {
            checkCatchupAndShowControls();
        }

        if (savedInstanceState == null) {
            return;
        }

        setShouldStartFullScreen(savedInstanceState.getBoolean(EXTRA_TAG_IS_ON_FULLSCREEN, false));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Playback resumes only when the fragment becomes visible with channels loaded; the back
        // handler is registered only while visible.
        if (!hidden && channels != null && !channels.isEmpty()) {
            checkCatchupAndShowControls();
            startPlayVideo();
        }
        ((GuideActivity) getActivity()).setBackButtonHandler(hidden ? null : this);
    }

    @Override
    public void requestFocus() {
        // The fullscreen button takes focus while the player is visible; otherwise focus goes to
        // the menu icon.
        if (playerView != null && playerView.getVisibility() == View.VISIBLE) {
            playerView.getMoveToFsBtn().requestFocus();
        } else {
            ivMenu.requestFocus();
        }
    }

    public MenuManager getMenuManager() {
        return ((GuideActivity) getActivity()).getMenuManager();
    }

    @Override
    protected int getDefaultCheckedPosition() {
        return 0;
    }

    /**
     * When progress completes, both the list and the pager adapters are refreshed so their rows
     * and pages redraw.
     */
    @Override
    protected BasePlayerProgressListener createPlayerProgressListener() {
        return new BasePlayerProgressListener() {
            @Override
            public void onCompleted(int progressType) {
                if (channelsListAdapter != null) {
                    channelsListAdapter.notifyDataSetChanged();
                }
                if (channelsPagerAdapter != null) {
                    channelsPagerAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    @Override
    protected BaseChannelsAdapter createChannelsListAdapter(Activity activity, ArrayList<Channel> channels) {
        return new BaseChannelsAdapter(activity, channels);
    }

    /**
     * While a row is dragged the pager is locked. On completion the pager shifts by how far the
     * checked row moved, e.g. checked 3 before and 5 after gives an offset of 2.
     * isCompleteActionWasHandled makes the shift happen once per started reorder, and a cancel
     * marks it handled without shifting.
     */
    @Override
    protected BaseReorderListener createReorderListener() {
        return new BaseReorderListener() {

            private boolean isCompleteActionWasHandled = true;
            private int checkedChannelPosition = 0;

            @Override
            public void onReorderStarted() {
                super.onReorderStarted();
                AnalyticsManager.getInstance().sendEvent("Tablet Channels list - Reorder a channel");
                lockView.setLocked(true);
                isCompleteActionWasHandled = false;
                checkedChannelPosition = channelsListView.getCheckedItemPosition();
            }

            @Override
            public void onReorderCompleted() {
                super.onReorderCompleted();
                lockView.setLocked(false);
                if (!isCompleteActionWasHandled && verticalViewPager != null) {
                    verticalViewPager.setCurrentItemOffset(channelsListView.getCheckedItemPosition() - checkedChannelPosition);
                    channelsPagerAdapter.notifyDataSetChanged();
                }
                isCompleteActionWasHandled = true;
            }

            @Override
            public void onReorderCanceled() {
                isCompleteActionWasHandled = true;
                lockView.setLocked(false);
            }
        };
    }

    @Override
    protected BaseChannelsAdapter.ChannelSelectionListener createChannelListSelectedListener() {
        return new BaseChannelsAdapter.ChannelSelectionListener() {

            @Override
            public void resetSelection() {
                // Position -1 with id -1 also resets channelId.
                setItemChecked(-1, -1);
            }

            @Override
            public void onChannelPlayStartRequest(int position, long channelId) {

            }

            @Override
            public void onChannelSelected(int position, long channelId) {
                // e.g. checked 2 and tapped 5 gives delta 3, so the pager animates three pages on;
                // tapping the checked row does nothing.
                int positionDelta = position - channelsListView.getCheckedItemPosition();
                if (positionDelta != 0) {
                    setItemChecked(position, channelId);
                    setVerticalPagerPosition(positionDelta);
                    channelsListView.smoothScrollToPosition(position, position + 1);
                }
            }
        };
    }

    @Override
    public void onUserGuideHasBeenSeen() {
        // The video stays hidden until the user guide has been seen; this reveals it and plays the
        // first channel, but only while it is still hidden.
        if (channels != null && !channels.isEmpty() && videoContainer.getVisibility() == View.GONE) {
            videoContainer.setVisibility(View.VISIBLE);
            startPlayChannel(channels.get(0));
        }
    }

    @Override
    public void channelsInformationUpdated(ArrayList<Channel> channels) {
        FragmentActivity activity = getActivity();

        // Read before the base call replaces the channel data, so the old checked row is known.
        int checkedItemPosition = channelsListView.getCheckedItemPosition();
        super.channelsInformationUpdated(channels);

        verticalViewPager.setVisibility(View.VISIBLE);
        videoContainer.setVisibility(View.VISIBLE);

        // With a pager already built, the selection is restored. Otherwise the pager is built for
        // the first time, which also handles playback and any saved fullscreen state.
        if (channelsPagerAdapter != null && verticalViewPager.getAdapter() != null) {
            if (!this.channels.isEmpty()) {
                // An index outside the new list falls back to 0, e.g. checked 7 with 5 channels
                // now.
                if (checkedItemPosition >= this.channels.size() || checkedItemPosition < 0) {
                    checkedItemPosition = 0;
                }
                Channel channel;
                // The checked channel's id wins when it is still in the list, so a reordered list
                // keeps the same channel selected.
                int position = channelsListAdapter.findChannelPosition((int) channelId);
                if (position != -1) {
                    checkedItemPosition = position;
                }
                channel = this.channels.get(checkedItemPosition);
                setItemChecked(checkedItemPosition, channel.getId());

                channelsListView.smoothScrollToPosition(checkedItemPosition, checkedItemPosition + 1);

                channelsPagerAdapter.notifyDataSetChanged();
                // The pager index is the adapter's start position plus the channel index, e.g.
                // start 500 and channel 3 give page 503.
                verticalViewPager.setCurrentItem(channelsPagerAdapter.getStartPosition() + checkedItemPosition);

                final Channel finalChannel = channel;
                // The player gets the new channel data after 1 s; if the pager settles first, the
                // restarted playback cancels this refresh.
                updatePlayerViewDelayed(finalChannel);

            } else {
                // An empty list refreshes both adapters and hides the video.
                channelsPagerAdapter.notifyDataSetChanged();
                channelsListAdapter.notifyDataSetChanged();
                videoContainer.setVisibility(View.GONE);
            }
        } else {
            initVerticalPager(verticalViewPager, this.channels);
            checkCatchupAndShowControls();

            if (this.channels != null && !this.channels.isEmpty()) {
                // Playback starts straight away only once the user guide has been seen, or always
                // on TV dongles; otherwise the video stays hidden until onUserGuideHasBeenSeen.
                if (activity != null && (Settings.getInstance(activity).isUserGuideSeen() || App.isTvDongle())) {
                    startPlayVideo();
                } else {
                    videoContainer.setVisibility(View.GONE);
                }
            } else {
                videoContainer.setVisibility(View.GONE);
            }

            // Returns to fullscreen saved before recreation, then clears the flag so later updates
            // do not switch again.
            if (shouldStartFullScreen) {
                goToFullscreen();
                if (playerView != null) {
                    playerView.setHideFullscreenControlsDelayedTask();
                }
                setShouldStartFullScreen(false);
            }
        }
    }

    private void updatePlayerViewDelayed(final Channel finalChannel) {
        updatePlayerViewHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (playerView != null) {
                    playerView.updateChannel(finalChannel);
                }
            }
        }, 1000);
    }

    private void clearPlayerViewUpdate() {
        // A null token removes every pending callback and message on this handler, not just the
        // refresh.
        updatePlayerViewHandler.removeCallbacksAndMessages(null);
    }

    private void setItemChecked(int position, long id) {
        // The single point that keeps channelId in step with the list's checked row.
        channelId = id;
        channelsListView.setItemChecked(position, true);
    }

    private void triggerShakeDetected() {
        // Shakes only matter in fullscreen with at least one channel.
        if (!fullscreenMode || channels.size() == 0) {
            return;
        }

        int newPosition;
        newPosition = randomGenerator.nextInt(channels.size());
        if (newPosition == channelsListView.getCheckedItemPosition()) {
            // A random hit on the current channel jumps half the list instead, e.g. 10 channels,
            // current 4 gives (4 + 5) % 10 = 9; with one channel this is 0 again, and
            // scrollFullScreen then returns at once.
            newPosition = (channelsListView.getCheckedItemPosition() + channels.size() / 2) % channels.size();
        }
        scrollFullScreen(newPosition - channelsListView.getCheckedItemPosition());
    }

    /**
     * Takes a relative channel count. Ignored while a fullscreen scroll is running or when the
     * delta is 0.
     */
    public void scrollFullScreen(int i) {
        if (blockByFullscreenScrolling) {
            return;
        }
        int index = channelsListView.getCheckedItemPosition() + i;
        boolean predecessor; // true when moving towards a later channel
        // The target and delta are each pulled one step back towards the current channel, so the
        // real pager lands one short and the animated overlay shows the final step. e.g. current 2
        // and i = 3 give index 4 and i = 2.
        if (channelsListView.getCheckedItemPosition() < index) {
            index--;
            i--;
            predecessor = true;
        } else if (channelsListView.getCheckedItemPosition() > index) {
            index++;
            i++;
            predecessor = false;
        } else {
            return;
        }
        // The overlay is shown at the adjusted index before the list and pager change, so the
        // player is hidden during the jump.
        showFakePager(index);
        setItemChecked(index, channels.get(index).getId());
        setVerticalPagerPosition(i);
        channelsListView.smoothScrollToPosition(index, index + 1);
        ValueAnimator animator;
        // The overlay is driven three quarters of the container height, forwards for later
        // channels and backwards for earlier ones, e.g. 0 to 300 for a 400 px container.
        if (predecessor) {
            animator = ValueAnimator.ofInt(0, videoContainer.getHeight() * 3 / 4);
        } else {
            animator = ValueAnimator.ofInt(videoContainer.getHeight() * 3 / 4, 0);
        }
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // The -1 start makes the first frame move by 0, so only frame-to-frame differences are
            // applied, e.g. frames 0, 120, 300 move 0, 120, 180.
            int previous_value = -1;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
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
                // Letting go of the overlay at the end ends the scroll just as a finger release
                // would.
                fakePagerView.up();
            }
        });
        animator.start();
    }

    private void startPlayVideo() {
        Channel channel;
        VideoPlayer videoPlayer = VideoPlayer.getInstance(App.getContext());
        boolean isCatchupPlaying = videoPlayer.isCatchupPlaying();
        int startPosition = 0;
        // During catchup the first channel is only selected and nothing plays; otherwise the
        // player's current channel is resumed, falling back to index 0 when it is not in the list.
        if (isCatchupPlaying) {
            selectAndScrollToChannel(startPosition);
        } else {
            startPosition = channelsListAdapter.getPosition(videoPlayer.getChannel());
            if (startPosition < 0) {
                startPosition = 0;
            }
            channel = selectAndScrollToChannel(startPosition);
            startPlayChannel(channel);
        }

        // On TV dongles the focused row follows the started channel.
        if (App.isTvDongle()) {
            channelsListAdapter.setFocusedItem(startPosition);
            channelsListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void startPlayChannel(Channel channel) {
        // The player is initialised and its controls updated before the channel change, and the
        // surface is cleared afterwards.
        if (playerView == null || channel == null) {
            return;
        }
        playerView.initPlayer();
        playerView.updateViewControls();
        playerView.maybeChangeChannel(channel);
        playerView.clearSurface();
    }

    private void startPlaySelectedChannel() {
        // The channel comes from the pager's current page mapped to a channel index.
        int position = getVerticalPagerPosition();

        Channel channel = channels.get(position);
        startPlayChannel(channel);
    }

    /**
     * Checks the row, scrolls the list to it and moves the pager without animation, keeping all
     * three on the same channel.
     */
    private Channel selectAndScrollToChannel(int position) {
        Channel channel = channels.get(position);
        setItemChecked(position, channel.getId());

        channelsListView.smoothScrollToPosition(position, position + 1);
        verticalViewPager.setCurrentItem(channelsPagerAdapter.getStartPosition() + position);
        return channel;
    }

    /**
     * Handed to the pager adapter for the play button shown in catchup state; it shows the video
     * again, points left focus at the fullscreen button and switches the pages to the logo state
     * before playing.
     */
    private View.OnClickListener startPlayChannelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            videoContainer.setVisibility(View.VISIBLE);
            ivMenu.setNextFocusLeftId(R.id.move_to_fullscreen);
            playerView.getMoveToFsBtn().setVisibility(View.VISIBLE);
            channelsListView.setNextFocusLeftId(R.id.move_to_fullscreen);
            channelsPagerAdapter.updateFragmentsViewState(ChannelInformationFragment.SHOW_CHANNEL_LOGO_STATE);
            startPlaySelectedChannel();
        }
    };

    private void initVerticalPager(VerticalViewPager pager, ArrayList<Channel> channelList) {
        if (pager == null || getActivity() == null) {
            Log.e(TAG, "initVerticalPager(..) failed, activity or pager is null");
            return;
        }
        pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Only one page is kept on each side of the current one.
        pager.setOffscreenPageLimit(1);
        channelsPagerAdapter = new ChannelsPagerAdapter(getChildFragmentManager(), channelList, startPlayChannelListener);
        // The adapter is given the player view itself.
        channelsPagerAdapter.setVideoPlayerViewWeakReference(playerView);
        pager.setAdapter(channelsPagerAdapter);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        pager.setPageTransformer(false, new DepthPageTransformer());
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Maps the pager page to a channel index and checks that row only when it differs
                // and is valid; realPosition gives -1 for an empty list.
                int newChannelPosition = realPosition(position);
                if (channelsListView.getCheckedItemPosition() != newChannelPosition && newChannelPosition >= 0) {
                    Channel channel = channelsListAdapter.getItem(newChannelPosition);
                    setItemChecked(newChannelPosition, channel == null ? -1 : channel.getId());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    AnalyticsManager.getInstance().sendEvent("Tablet TV Guide - Go to another channel", "Swipe");
                }
                // When the pager settles after a fullscreen overlay swipe, the player fades in
                // over 250 ms and the overlay is hidden 200 ms later. After a compact swipe the
                // container fades in instead, unless catchup is playing.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (fakePagerView != null && fakePagerView.getVisibility() == View.VISIBLE) {
                        if (!blockByFullscreenScrolling) {
                            playerView.setAlpha(0);
                            playerView.animate().setDuration(250).setInterpolator(new LinearInterpolator()).alphaBy(0.1f).alpha(1)
                                    .setListener(new SimpleAnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                            playerView.setVisibility(View.VISIBLE);
                                            playerView.requestFocus();
                                            // Listeners are taken off the running animator once it
                                            // starts, so later animations on the player do not
                                            // repeat the show and focus steps.
                                            animation.removeAllListeners();
                                        }
                                    }).start();
                            fakePagerView.removeCallbacks(hideFakePagerView);
                            fakePagerView.postDelayed(hideFakePagerView, 200);
                        }
                    } else {
                        if (VideoPlayer.getInstance(App.getContext()).isCatchupPlaying()) {
                            return;
                        }
                        videoContainer.setAlpha(0);
                        videoContainer.setVisibility(View.VISIBLE);
                        playerView.setVisibility(View.VISIBLE);
                        videoContainer.animate().setDuration(250).setInterpolator(new LinearInterpolator()).alphaBy(0.1f).alpha(1).start();
                        fakePagerView.setVisibility(View.GONE);
                    }

                    if (Calendar.getInstance().getTimeInMillis() - onResumeTime < 1000) {
                        // scrolls right after onResume don't restart playback
                        return;
                    }
                    // Settling restarts playback and cancels the delayed player refresh, which the
                    // new playback supersedes.
                    if (!channels.isEmpty()) {
                        if (playerView != null) {
                            playerView.closeDescriptions();
                        }
                        startPlaySelectedChannel();
                        clearPlayerViewUpdate();
                    }
                } else {
                    // While the pager is dragged or settling, events before start are blocked if
                    // the video was visible, and the container is hidden unless the overlay is
                    // covering it.
                    if (videoContainer.getVisibility() == View.VISIBLE) {
                        GAnalytics.getInstance().blockEventsBeforeStart();
                    }
                    if (fakePagerView.getVisibility() != View.VISIBLE) {
                        videoContainer.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    private int getVerticalPagerPosition() {
        // Returns 0 when there is no pager or no channels.
        if (verticalViewPager == null || channels == null || channels.size() <= 0) {
            return 0;
        }
        return realPosition(verticalViewPager.getCurrentItem());
    }

    public void setVerticalPagerPosition(int i) {
        if (verticalViewPager != null) {
            // Moves by a relative count with animation, which fires the page change listener.
            verticalViewPager.setCurrentItem(verticalViewPager.getCurrentItem() + i, true);
        }
    }

    private int realPosition(int position) {
        // e.g. page 503 with 10 channels gives channel 3; an empty list gives -1.
        if (channels.size() > 0) {
            return position % channels.size();
        } else {
            return -1;
        }
    }

    public boolean canOpenMenu() {
        // When the pages show a play button, the menu may open only while that button has focus;
        // otherwise only while the fullscreen button has focus.
        if (ChannelInformationFragment.getFragmentViewState() == ChannelInformationFragment.SHOW_PLAY_BTN_STATE) {
            return ((ChannelInformationFragment) (channelsPagerAdapter.getCurrentItem())).getBtnPlay().hasFocus();
        } else {
            return playerView.getMoveToFsBtn().hasFocus();
        }
    }

    public boolean isListFocused() {
        return channelsListView.hasFocus();
    }

    @Override
    public void openMenu() {

    }

    @Override
    public void closeMenu() {

    }

    public void requestBtnsAreaFocus() {
        // Focuses the play button on the current page in play-button state, and the fullscreen
        // button otherwise.
        if (ChannelInformationFragment.getFragmentViewState() == ChannelInformationFragment.SHOW_PLAY_BTN_STATE) {
            if (channelsPagerAdapter.getCurrentItem() instanceof ChannelInformationFragment) {
                ((ChannelInformationFragment) channelsPagerAdapter.getCurrentItem()).getBtnPlay().requestFocus();
            }
        } else {
            playerView.getMoveToFsBtn().requestFocus();
        }
    }


    /**
     * D-pad confirm: checks the adapter's focused row and moves the pager by the difference, e.g.
     * focused 6 and checked 4 give 2.
     */
    public void selectFocusedChannel() {
        ListAdapter adapter = channelsListView.getAdapter();
        if (adapter == null || !(adapter instanceof BaseChannelsAdapter)) {
            return;
        }
        int newSelectedPosition = ((BaseChannelsAdapter) adapter).getFocusedItem();
        int positionDelta = newSelectedPosition - channelsListView.getCheckedItemPosition();
        if (positionDelta != 0) {
            setItemChecked(newSelectedPosition, adapter.getItemId(newSelectedPosition));
            setVerticalPagerPosition(positionDelta);
            channelsListView.smoothScrollToPosition(newSelectedPosition, newSelectedPosition + 1);
        }
    }

    public boolean focusChannelUp() {
        return changeFocus(-1);
    }

    public boolean focusChannelDown() {
        return changeFocus(1);
    }

    /**
     * Returns true only when the clamped focus actually moved. After that, one row above the
     * focused row is kept visible. e.g. with rows 3 to 9 shown: focus 4 selects 3, focus 9 scrolls
     * 9 to the top, and focus 6 does not scroll.
     */
    private boolean changeFocus(int positionDelta) {
        ListAdapter adapter = channelsListView.getAdapter();
        boolean result = false;
        if (adapter != null && adapter instanceof BaseChannelsAdapter) {
            int selectedPosition;
            BaseChannelsAdapter adapter1 = (BaseChannelsAdapter) adapter;
            selectedPosition = adapter1.getFocusedItem();
            int newPosition = normalizePosition(selectedPosition, positionDelta);
            if (newPosition != selectedPosition) {
                adapter1.setFocusedItem(newPosition);
                adapter1.notifyDataSetChanged();
                result = true;
            }

            int firstVisible = channelsListView.getFirstVisiblePosition();
            int lastVisible = channelsListView.getLastVisiblePosition();
            int selectionPosition = 0;
            // Focus on row 0 leaves selectionPosition equal to newPosition, so no extra selection
            // happens.
            if (newPosition > 0) {
                if (firstVisible + 1 >= newPosition) {
                    selectionPosition = newPosition - 1;
                } else if (lastVisible <= newPosition) {
                    channelsListView.setSelection(newPosition);
                    selectionPosition = newPosition;
                } else {
                    selectionPosition = newPosition;
                }
            }

            if (selectionPosition != newPosition) {
                channelsListView.setSelection(selectionPosition);
            }
        }
        return result;
    }

    /**
     * Clamps to 0 through count - 1, e.g. 9 + 1 with 10 rows stays 9; it returns 0 when there is
     * no adapter or it is empty.
     */
    private int normalizePosition(int position, int channelChangeStep) {
        if (channelsListView == null || channelsListView.getAdapter() == null || channelsListView.getAdapter().getCount() == 0) {
            return 0;
        }
        int max = channelsListView.getAdapter().getCount();
        int newPosition = position + channelChangeStep;
        if (newPosition < 0) {
            return 0;
        }

        if (newPosition >= max) {
            return max - 1;
        }

        return newPosition;
    }

    @Override
    @Nullable
    public View getMoveToFsBtn() {
        // Null until the player view exists.
        if (playerView == null) {
            return null;
        }
        return playerView.getMoveToFsBtn();
    }

    public boolean isFullscreenMode() {
        return fullscreenMode;
    }

    public ChannelListDpadNavigation getChannelListDpadNavigation() {
        return channelListDpadNavigation;
    }

    public FullscreenChannelListPlayerDpadNavigation getFullscreenPlayerDpadNavigation() {
        return fullscreenPlayerDpadNavigation;
    }

    /**
     * By default the fullscreen button is shown and the menu icon's left focus goes to it. While
     * catchup plays, the video is hidden and the pages switch to play-button state, with left
     * focus from the menu and the list routed to the play button.
     */
    private void checkCatchupAndShowControls() {
        ivMenu.setNextFocusLeftId(R.id.move_to_fullscreen);
        playerView.getMoveToFsBtn().setVisibility(View.VISIBLE);

        if (VideoPlayer.getInstance(App.getContext()).isCatchupPlaying()) {
            videoContainer.setVisibility(View.GONE);
            if (channelsListAdapter != null) {
                channelsPagerAdapter.updateFragmentsViewState(ChannelInformationFragment.SHOW_PLAY_BTN_STATE);
                ivMenu.setNextFocusLeftId(R.id.btn_play);
                channelsListView.setNextFocusLeftId(R.id.btn_play);
                playerView.getMoveToFsBtn().setVisibility(View.GONE);
            }
        }
    }

    private void showFakePager(int selectedChannelPosition) {
        fakePagerView.stopAnimator();
        fakePagerView.animate().cancel();
        blockByFullscreenScrolling = true;
        FragmentActivity activity = getActivity();
        fakePagerView.setResources(channels, selectedChannelPosition, (activity != null && activity instanceof PreviewLoader) ? (PreviewLoader) activity : null);
        fakePagerView.setAlpha(1);
        fakePagerView.setVisibility(View.VISIBLE);
        fakePagerView.setFocusable(true);
        fakePagerView.requestFocus();
        playerView.animate().cancel();
        GAnalytics.getInstance().blockEventsBeforeStart();
        playerView.setVisibility(View.GONE);
    }

    public void setShouldStartFullScreen(boolean shouldStartFullScreen) {
        this.shouldStartFullScreen = shouldStartFullScreen;
    }

    @Override
    public void goToFullscreen() {
        super.goToFullscreen();

        // The activity menu is turned off while fullscreen.
        if (getActivity() != null && getActivity() instanceof GuideActivity) {
            ((GuideActivity) getActivity()).getMenuManager().setEnabled(false);
        }

        fullscreenMode = true;

        playerView.changeScreenMode(VideoPlayerViewInterface.ScreenMode.FULLSCREEN, false);
        if (App.isTvDongle()) {
            playerView.requestFocus();

            // On TV dongles the player takes focus at once and its play button 500 ms later.
            playerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playerView.getFsPlayBtn().requestFocus();
                }
            }, 500);
        }

        // The axis with the larger remaining gap is animated, e.g. root 1280x800 and container
        // 400x225 give 880 against 575, so it grows horizontally from 0 to 880. The vertical range
        // also subtracts the navigation bar padding.
        boolean horizontalAnimation =
                Math.abs(rootView.getWidth() - Math.min(videoContainer.getWidth(), rootView.getWidth())) >
                        Math.abs(rootView.getHeight() - videoContainer.getHeight());

        final ValueAnimator animator = ValueAnimator
                .ofInt(0, horizontalAnimation ? rootView.getWidth() - videoContainer.getWidth() : rootView.getHeight()
                        - videoContainer.getHeight() - App.getNavigationBarPadding());
        animator.setDuration(100);
        animator.setInterpolator(new LinearInterpolator());

        animator.addUpdateListener(new TabletToFullScreenAnimator(horizontalAnimation, videoContainer, rootView,
                channelsListContainer));
        animator.start();

        // A null code sends no message in either branch, so this only pauses the player and counts
        // the error if it is already in error mode.
        Settings.getInstance(getActivity()).clearErrorMessageDialogCounter();
        fullscreenErrorHandling(null, null);
    }

    @Override
    public void goToPartScreen() {
        super.goToPartScreen();

        if (getActivity() != null && getActivity() instanceof GuideActivity) {
            ((GuideActivity) getActivity()).getMenuManager().setEnabled(true);
        }

        // Turned off before the player switches back to compact mode.
        fullscreenMode = false;

        playerView.changeScreenMode(VideoPlayerViewInterface.ScreenMode.COMPACT, false);

        // On TV dongles the player's descendants can take focus again, and the fullscreen button
        // takes it.
        if (App.isTvDongle()) {
            playerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            playerView.getMoveToFsBtn().requestFocus();
        }

        // The shrink runs along the axis with the larger gap; equal gaps, e.g. a container filling
        // the root, take the vertical branch from 0 to container height minus minHeight.
        boolean horizontalAnimation =
                Math.abs(rootView.getWidth() - videoContainer.getWidth()) >
                        Math.abs(rootView.getHeight() - videoContainer.getHeight());

        final ValueAnimator animator = ValueAnimator.ofInt(0, horizontalAnimation ? videoContainer.getWidth() - minWidth : videoContainer.getHeight() - minHeight);
        animator.setDuration(120);
        animator.setInterpolator(new LinearInterpolator());

        // Registered both as update listener and as lifecycle listener, so it gets each frame and
        // the end of the animation.
        TabletToPartScreenAnimator partScreenAnimator = new TabletToPartScreenAnimator(horizontalAnimation, videoContainer, channelsListContainer, minWidth, minHeight, videoContainerStartX, videoContainerStartY, channelsListStartX);
        animator.addUpdateListener(partScreenAnimator);
        animator.addListener(partScreenAnimator);
        animator.start();

        // Leaving fullscreen releases the retry manager first, then retries in the compact player.
        channelListErrorHandling(true);
    }

    private void channelListErrorHandling(boolean releaseRetrying) {
        // Does nothing unless the player is in error mode; then it turns on retrying and shows
        // loading.
        if (playerView != null && playerView.isInErrorMode()) {
            if (releaseRetrying) {
                playerView.releaseRetryingManager();
            }
            playerView.activateRetryingMode();
            playerView.showLoading(true);
        }
    }

    /**
     * In error mode the retry manager is released and the player is paused with its paused image
     * and no loading indicator. A message is sent only when the counter is at least 1, a handler
     * exists and a code is given. Outside error mode the message is sent directly.
     */
    private void fullscreenErrorHandling(Codes code, ErrorDialog.OnErrorDialogListener listener) {
        if (playerView != null && playerView.isInErrorMode()) {
            playerView.releaseRetryingManager();
            Settings settings = Settings.getInstance(getActivity());
            // Below 1 no message is sent, but the counter still goes up, so the next fullscreen
            // error shows one.
            if (settings.getCountFullscreenErrorMessage() < 1) {
            } else if (errorHandlerMsg != null) {
                if (listener != null) {
                    errorHandlerMsg.setListener(listener);
                }
                if (code != null) {
                    errorHandlerMsg.sendErrorMessage(code);
                }
            }
            settings.incrementErrorMessageDialogCounter();
            playerView.pauseView();
            playerView.setImageResourcePaused();
            playerView.showLoading(false);
        } else {
            if (errorHandlerMsg != null) {
                if (listener != null) {
                    errorHandlerMsg.setListener(listener);
                }
                if (code != null) {
                    errorHandlerMsg.sendErrorMessage(code);
                }
            }
        }
    }
}
