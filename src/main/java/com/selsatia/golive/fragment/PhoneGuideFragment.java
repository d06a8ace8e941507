/*
 * Runs the phone version of the channel guide, where checking a row expands it with an inline
 * player and double tap, device rotation or the fullscreen button opens the player activity for
 * that channel. Live channels open VideoPlayerActivity, while a catchup program that is playing at
 * rotation opens CatchupPlayerActivity. The channelId field is shared state: setItemChecked and
 * restoreChannelPosition write it, startPlayChannel falls back to it and
 * channelsInformationUpdated checks whether it is still in the list. isFullscreenMode is set when
 * the activity is launched and cleared on the next onResume, after which restorePlayer scrolls
 * back to the channel the singleton VideoPlayer is playing.
 */
package com.selsatia.golive.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import com.selsatia.golive.App;
import com.selsatia.golive.CatchupPlayerActivity;
import com.selsatia.golive.VideoPlayerActivity;
import com.selsatia.golive.adapter.BaseChannelsAdapter;
import com.selsatia.golive.adapter.VideoChannelsAdapter;
import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.analytics.GAnalytics;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.dialog.ErrorDialog;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.model.LiveMode;
import com.selsatia.golive.player.VideoPlayer;
import com.selsatia.golive.ui.DynamicListView;
import com.selsatia.golive.ui.player.VideoPlayerView;
import com.selsatia.golive.utils.Log;

import java.util.ArrayList;
import java.util.Locale;

public class PhoneGuideFragment extends BaseGuideFragment implements GoToFullscreenControl {
    public static PhoneGuideFragment newInstance() {
        return new PhoneGuideFragment();
    }

    private static final String TAG = PhoneGuideFragment.class.getName();

    /**
     * Id of the checked or restored channel, or -1 after the selection is reset; it stays 0 until
     * one of those paths sets it.
     */
    private int channelId;

    @Override
    public void onResume() {
        super.onResume();

        // The flag is set only by goToFullscreen, so it is true here only when the fragment
        // resumes after the player activity was launched.
        if (isFullscreenMode) {
            // Going back from full screen mode.
            goToPartScreen();
        }

        // Restore the position and expansion state of the currently played channel.
        restorePlayer();
    }

    /**
     * Restores the position of the channel being played live, or collapses
     * the expanded item of the channel list if no live channel is played.
     */
    private void restorePlayer() {
        // Restore channel position if there is a channel being played.
        final VideoPlayer PLAYER = VideoPlayer.getInstance(App.getContext());

        // Only a live (non-catchup) channel gets its row scrolled back into place; otherwise any
        // expanded row is collapsed.
        if ((PLAYER.getChannel() != null) && (PLAYER.getChannel().getLiveMode() != LiveMode.CATCHUP)) {
            restoreChannelPosition(PLAYER.getChannel().getId());
        } else {
            // Restore player to the expanded=none state if no live channel is played.
            if (channelsListAdapter != null)
                channelsListAdapter.clearExpanded();
            else
                Log.w(TAG, "#restorePlayer() failed: channelsListAdapter is not initialized yet");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        requestChannelsUpdate(false);
        ViewConfiguration vc = ViewConfiguration.get(getActivity());
        // The double tap listener cancels a tap once the finger moves further than this scaled
        // system slop.
        this.touchSlop = vc.getScaledTouchSlop();
    }

    @Override
    public void goToFullscreen() {
        super.goToFullscreen();

        // This is the expanded row; it defaults to INVALID_POSITION (-1), so nothing opens until a
        // row has been checked.
        final int POS = channelsListView.getCheckedItemPosition();

        if ((POS >= 0) && (channelsListAdapter != null)) {
            isFullscreenMode = true;

            Settings.getInstance(getActivity()).denyVersionCheck(true);

            startPlayChannel(channelsListAdapter.getItem(POS));
        } else {
            Log.w(TAG, "#goToFullscreen: position < 0 || channelsListAdapter == null");
        }

        // The dialog counter is cleared even when no activity was started.
        Settings.getInstance(getActivity()).clearErrorMessageDialogCounter();
    }

    /**
     * Builds the catchup player intent with the event as a parcelable extra and clears the error
     * counter, as the live path does in goToFullscreen.
     */
    private void goToCatchupFullScreen(Parcelable eventItem) {
        Intent intent = new Intent(App.getContext(), CatchupPlayerActivity.class);

        intent.putExtra("event_item", eventItem);
        intent.putExtra("should_rotation_been_handled", true);

        Settings.getInstance(App.getContext()).clearErrorMessageDialogCounter();

        getActivity().startActivity(intent);
    }

    /**
     * Scroll to checked item
     */
    public void scrollToCheckItem() {

        if (channelsListView != null) {
            final int pos = channelsListView.getCheckedItemPosition();
            // The bound of pos + 1 asks the list to show the checked row without scrolling the
            // following row out of view; with nothing checked pos is -1.
            channelsListView.smoothScrollToPosition(pos, pos + 1);
        }
    }

    @Override
    public void goToPartScreen() {
        super.goToPartScreen();
        isFullscreenMode = false;
    }

    @Override
    protected void startPlayChannel(Channel channel) {
        GAnalytics.getInstance().blockEventsBeforeStart();

        // The cast relies on createChannelsListAdapter always making a VideoChannelsAdapter; the
        // inline view is stopped and unbound before the activity takes over playback.
        VideoPlayerView playerView = ((VideoChannelsAdapter) channelsListAdapter).getPlayerView();

        if (playerView != null) {
            playerView.stopAndUnbindView();
        }
        // The activity is opened for the given channel, or for the stored channelId when no
        // channel is given.
        startActivity(VideoPlayerActivity.prepareIntent(getActivity(),
                channel != null ? channel.getId() : channelId));
    }

    @Override
    protected int getDefaultCheckedPosition() {
        // No row starts checked, so the list opens with no inline player expanded.
        return ListView.INVALID_POSITION;
    }

    @Override
    protected BasePlayerProgressListener createPlayerProgressListener() {
        return new BasePlayerProgressListener() {
            @Override
            public void onCompleted(int position) {
                // When playback completes, only the row at that position is refreshed, and only
                // once the adapter exists.
                if (channelsListAdapter != null) {
                    final VideoChannelsAdapter adapter = (VideoChannelsAdapter) channelsListAdapter;
                    adapter.updateActiveView(position);
                }
            }
        };
    }

    @Override
    protected BaseChannelsAdapter createChannelsListAdapter(Activity activity,
                                                            ArrayList<Channel> channels) {
        return new VideoChannelsAdapter(activity, channels);
    }

    @Override
    protected BaseReorderListener createReorderListener() {
        return new BaseReorderListener() {
            @Override
            public void onReorderStarted() {
                super.onReorderStarted();
                AnalyticsManager.getInstance().sendEvent("Phone Channels list - Reorder a channel");
            }

            @Override
            public void onReorderCompleted() {
                super.onReorderCompleted();

                // After a drag, every row gets its tags rewritten with its new index, including
                // rows that are off screen.
                for (int i = 0; i < channelsListAdapter.getCount(); i++) {
                    View view = getViewByPosition(i, channelsListView);
                    channelsListAdapter.updateTags(view, i);
                }
            }

            // Returns the visible child for the position, or a newly created view otherwise.
            View getViewByPosition(int pos, ListView listView) {
                final int firstListItemPosition = listView.getFirstVisiblePosition();
                // Example: first visible position 10 with 8 children gives last 17; pos 12 maps to
                // child 2, while pos 30 gets a newly created view.
                final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

                if (pos < firstListItemPosition || pos > lastListItemPosition) {
                    return listView.getAdapter().getView(pos, null, listView);
                } else {
                    final int childIndex = pos - firstListItemPosition;
                    return listView.getChildAt(childIndex);
                }
            }

            @Override
            public void onReorderCanceled() {
            }
        };
    }

    @Override
    protected void afterInitChannelsList(DynamicListView listView,
                                         BaseChannelsAdapter channelsListAdapter) {
        VideoChannelsAdapter adapter = (VideoChannelsAdapter) channelsListAdapter;
        // Hands the fragment's listeners to the adapter so errors, progress and screen mode
        // changes from the inline player reach this fragment.
        adapter.setPlayerListeners(playerProgressListener, playerErrorListener, playerScreenModeChanger);
        adapter.setPlayerTouchListener(onVideoPlayerDoubleClickListener);
    }

    /**
     * Detects a double tap on the inline player: a tap is a DOWN followed by an UP with no move
     * beyond touchSlop, and two taps within DOUBLE_CLICK_TIME_INTERVAL ms open fullscreen.
     * Returning true consumes every event so the view keeps getting the rest of the gesture.
     */
    private View.OnTouchListener onVideoPlayerDoubleClickListener = new View.OnTouchListener() {
        private long lastClickTime;

        boolean touch = false;
        private float x, y;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x = event.getX();
                    y = event.getY();
                    touch = true;
                    break;

                case MotionEvent.ACTION_UP:
                    if (touch) {
                        // Math.abs also accepts a gap that is negative because the wall clock
                        // moved backwards.
                        final long DIFF = System.currentTimeMillis() - lastClickTime;

                        if (Math.abs(DIFF) <= DOUBLE_CLICK_TIME_INTERVAL) {
                            AnalyticsManager.getInstance().sendEvent("Phone Channels list - Go to Fullscreen", "Double tap");

                            goToFullscreen();

                            // Resetting to 0 makes a third quick tap count as the first tap of a
                            // new pair instead of triggering fullscreen again.
                            lastClickTime = 0L;
                        } else {
                            lastClickTime = System.currentTimeMillis();
                        }
                    }

                    touch = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if ((Math.abs(event.getX() - x) > touchSlop) ||
                            (Math.abs(event.getY() - y) > touchSlop)) {
                        touch = false;
                    }

                    break;
            }

            return true;
        }
    };

    @Nullable
    @Override
    public View getMoveToFsBtn() {
        // Returns the light fullscreen button of the inline player view, or null when there is no
        // adapter or no bound player view.
        return (channelsListAdapter != null)
                && (((VideoChannelsAdapter) channelsListAdapter).getPlayerView() != null)
                ? ((VideoChannelsAdapter) channelsListAdapter).getPlayerView().getMoveToFsBtnLight()
                : null;
    }

    protected VideoPlayer.PlayerErrorListener playerErrorListener = new VideoPlayer.PlayerErrorListener() {
        @Override
        public void onPlayerError(@NonNull com.selsatia.golive.model.Error.Codes code,
                                  ErrorDialog.OnErrorDialogListener listener) {
            // The error code and dialog listener are ignored; the guide only switches the inline
            // view into retrying mode.
            guideScreenErrorHandling(false);
        }
    };

    /**
     * Acts only when the inline view is already in error mode; withRelease first releases the
     * retry manager, and the one caller here passes false.
     */
    private void guideScreenErrorHandling(boolean withRelease) {
        VideoPlayerView playerView = channelsListAdapter instanceof VideoChannelsAdapter
                ? ((VideoChannelsAdapter) channelsListAdapter).getPlayerView() : null;

        if ((playerView != null) && playerView.isInErrorMode()) {
            if (withRelease) {
                playerView.releaseRetryingManager();
            }
            playerView.activateRetryingMode();
            playerView.showLoading(true);
        }
    }


    /**
     * If the channel's row is not the selected one, waits 300 ms and scrolls to it. A visible row
     * gets its program progress set right away, while for an off-screen row a one-shot scroll
     * listener sets it once scrolling stops, after position * 20 ms more (row 15 waits 300 ms). A
     * row that is already selected gets its progress set at once.
     */
    private void restoreChannelPosition(final int channelId) {
        Log.d(TAG, String.format(Locale.US, "#restoreChannelPosition(channelId = %d)", channelId));

        if ((channelsListAdapter != null) && (channelsListView != null)) {
            final int position = channelsListAdapter.findChannelPosition(channelId);

            if (position != channelsListView.getSelectedItemPosition()) {
                this.channelId = channelId;

                channelsListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Check if Item is Visible
                        if (isListItemVisible(channelsListView, position)) {
                            channelsListView.smoothScrollToPosition(position, position + 1);
                            ((VideoChannelsAdapter) channelsListAdapter).setProgramProgress(channelId);

                        } else {

                            channelsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(AbsListView absListView, int i) {
                                    if (i == SCROLL_STATE_IDLE) {

                                        // Clear your onScrollListener
                                        channelsListView.setOnScrollListener(null);

                                        // set progress bars delayed
                                        channelsListView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((VideoChannelsAdapter) channelsListAdapter).setProgramProgress(channelId);
                                            }
                                        }, position * 20);

                                    }
                                }

                                @Override
                                public void onScroll(AbsListView absListView, int i, int i1, int i2) {

                                }
                            });

                            channelsListView.smoothScrollToPosition(position, position + 1);
                        }

                    }
                }, 300);
            } else {
                ((VideoChannelsAdapter) channelsListAdapter).setProgramProgress(channelId);
            }
        } else {
            Log.e(TAG, "channelsListAdapter||channelsListView == null, #restoreChannelPosition(channelId) failed, progress has not been restored");
        }

    }

    public boolean isListItemVisible(@NonNull ListView list, int position) {
        // Positions outside the adapter range are never visible.
        if ((position < 0) || (position >= list.getCount())) return false;

        final int iFirstVisibleItem = list.getFirstVisiblePosition();
        final int iLastVisibleItem = list.getLastVisiblePosition();

        // Before layout the last visible position is below the first (for example 0 and -1), and
        // the row is treated as visible, so the immediate path is used.
        return ((iLastVisibleItem < iFirstVisibleItem) // List has no visible rows yet
                || ((position >= iFirstVisibleItem) && (position <= iLastVisibleItem)));
    }

    /*
     * Resets the expanded state if the checked channel is no longer in the list,
     * otherwise updates the player. Restores the player if the list had not been
     * initialized yet.
     */
    @Override
    public void channelsInformationUpdated(ArrayList<Channel> channels) {
        Log.d(TAG, "channelsInformationUpdated(..)");

        // A restore is needed only when no adapter existed before this update; otherwise the
        // stored channel decides between collapsing the row and refreshing the inline player.
        boolean needRestoreChannel = true;

        if (channelsListAdapter != null) {
            if (channelsListAdapter.findChannelPosition(channelId) == -1) {
                channelsListAdapter.clearExpanded();
            } else {
                ((VideoChannelsAdapter) channelsListAdapter).updatePlayerInformation(channels);
            }

            needRestoreChannel = false;
        }


        // The base class handles the update between the check above and the restore below, which
        // reads channelsListAdapter.
        super.channelsInformationUpdated(channels);

        if (!needRestoreChannel) return;

        restorePlayer();
    }

    @Override
    protected BaseChannelsAdapter.ChannelSelectionListener createChannelListSelectedListener() {
        return new BaseChannelsAdapter.ChannelSelectionListener() {
            // A nonzero difference means a different row was chosen; tapping the row that is
            // already checked only scrolls to it.
            private int selectionPositionDiff;

            @Override
            public void resetSelection() {
                AnalyticsManager.getInstance().sendEvent("Phone Channels list - Expand", "Hide a channel");

                // Position -1 unchecks every row, and channelId -1 is stored as the current
                // channel.
                setItemChecked(-1, -1);
            }

            @Override
            public void onChannelSelected(int newChannelSelectedPosition, long l) {
                selectionPositionDiff = newChannelSelectedPosition - channelsListView.getCheckedItemPosition();

                if (selectionPositionDiff != 0) {
                    AnalyticsManager.getInstance().sendEvent("Phone Channels list - Expand", "Expand a channel");

                    Channel channel = channelsListAdapter.getItem(newChannelSelectedPosition);
                    // A missing channel stores -1 while the row is still checked.
                    setItemChecked(newChannelSelectedPosition, channel == null ? -1 : channel.getId());
                }

                channelsListView.smoothScrollToPosition(newChannelSelectedPosition, newChannelSelectedPosition + 1);
            }

            @Override
            public void onChannelPlayStartRequest(int position, long l) {
                startPlayChannel(channelsListAdapter.getItem(position));
            }
        };
    }

    private void setItemChecked(final int position, int channelId) {
        // The id is stored even when the list has no adapter yet, so startPlayChannel can still
        // fall back to it.
        this.channelId = channelId;

        if (channelsListView.getAdapter() != null) {
            channelsListView.setItemChecked(position, true);
        }
    }

    @Override
    public void gotoFullscreenByDeviceRotation() {
        final VideoPlayer player = VideoPlayer.getInstance(App.getContext());
        final Channel channel = player.getChannel();

        if (channel == null) {
            Log.e(TAG, "#gotoFullscreenByDeviceRotation() failed: player.channel is null");
        } else {
            scrollToCheckItem();

            // The 200 ms delay lets the scroll to the checked row start before a catchup or live
            // fullscreen player is chosen.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (player.isCatchupPlaying()) {
                        EventItem eventItem = EventItem.getFromChannel(channel);

                        if (eventItem != null) {
                            goToCatchupFullScreen(eventItem);
                        } else {
                            // A catchup channel that yields no event item opens nothing and is
                            // only reported as an exception.
                            Log.logCrashlyticsException(new IllegalArgumentException("#gotoFullscreenByDeviceRotation() " +
                                    "failed: EventItem.getFromChannel(channel) returned null; check the code!"));
                        }
                    } else {
                        PhoneGuideFragment.this.goToFullscreen();
                    }

                    AnalyticsManager.getInstance().sendEvent("Phone Channels list - Go to Fullscreen", "Rotate phone");
                }
            }, 200);
        }
    }

    @Override
    public void openMenu() {
        // do nothing in this class
    }

    @Override
    public void closeMenu() {
        // do nothing in this class
    }

    /**
     * True from the moment goToFullscreen launches the player activity until goToPartScreen runs
     * on the next resume.
     */
    private boolean isFullscreenMode = false;
}
