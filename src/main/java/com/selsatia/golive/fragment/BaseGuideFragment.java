/*
 * Abstract fragment that shows the channel guide: a reorderable channel list, a cast button, a
 * menu button and a user-guide overlay; subclasses supply the adapter, listeners and default
 * selection. Channel data arrives from the hosting activity, which acts as the
 * ChannelsInformationUpdater. The first delivery builds the adapter through initChannelsList, and
 * later deliveries only redraw the rows on screen. While the fragment is resumed, a ticker redraws
 * every second the rows whose progress ProgressBarsManager reports as changed. The user guide is
 * told when the fragment is paused, hidden or fullscreen, and each of these reasons is reported
 * separately.
 */
package com.selsatia.golive.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.MediaRouteButton;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.selsatia.golive.App;
import com.selsatia.golive.GuideActivity;
import com.selsatia.golive.MenuManager;
import com.selsatia.golive.R;
import com.selsatia.golive.adapter.BaseChannelsAdapter;
import com.selsatia.golive.data.FeatureConfig;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.dialog.UserGuideDialog;
import com.selsatia.golive.loader.ChannelsInformationUpdateRequester;
import com.selsatia.golive.loader.ChannelsInformationUpdater;
import com.selsatia.golive.loader.PreviewLoader;
import com.selsatia.golive.loader.SaveChannelsPositions;
import com.selsatia.golive.loader.callback.ChannelsInformationUpdatedListener;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.Error;
import com.selsatia.golive.player.VideoPlayer;
import com.selsatia.golive.ui.DynamicListView;
import com.selsatia.golive.ui.player.VideoPlayerView;
import com.selsatia.golive.ui.player.VideoPlayerViewInterface;
import com.selsatia.golive.ui.userguide.ChannelListUserGuide;
import com.selsatia.golive.utils.BasErrorHandler;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.PlayServicesUtil;
import com.special.ResideMenu.ResideMenu;

import java.util.ArrayList;

/**
 * The base Guide Fragment for Guide Activity.
 */
public abstract class BaseGuideFragment extends Fragment
        implements ChannelsInformationUpdatedListener, ChannelsInformationUpdateRequester,
        UserGuideDialog.OnUserGuideHasBeenSeenListener, ResideMenu.OnMenuListener {

    private static final String TAG = BaseGuideFragment.class.getSimpleName();

    protected static final float AUTO_SCALE_VIDEO_VIEW_FACTOR = 2F / 3F;
    protected static final int DOUBLE_CLICK_TIME_INTERVAL = 300;

    /**
     * Bundle key for the hidden flag: onSaveInstanceState writes it, and onCreate reads it so that
     * a recreated fragment is hidden again.
     */
    private static final String TAG_FRAGMENT_STATE_HIDDEN = "fragment_hidden";

    protected LinearLayout channelsListContainer;
    protected DynamicListView channelsListView;
    protected BaseChannelsAdapter channelsListAdapter;

    protected View ivMenu;

    protected ChannelsInformationUpdater channelsInformationUpdater;

    private OnStartChannelReorderListener onStartChannelReorderListener;

    protected VideoPlayerView.ProgressListener playerProgressListener;

    protected GoToFullscreenListener goToFullscreenListener;

    protected ProgressBarsManager manager;
    /**
     * The last list delivered to channelsInformationUpdated; it stays null until the first
     * delivery.
     */
    protected ArrayList<Channel> channels;
    protected float touchSlop;
    protected View rootView;
    /**
     * True from onPause until the next onResume; callers read it through isPaused().
     */
    protected boolean isPaused;
    /**
     * Created in each onResume and cleared in onPause, so update errors that arrive while paused
     * show no dialog.
     */
    protected BasErrorHandler errorHandlerMsg;
    private View promptAnchorView;

    protected ChannelListUserGuide userGuide;

    private View channelsLoadingView;

    public interface GoToFullscreenListener {
        void goToFullscreen();
    }

    /**
     * Turns the player's screen-mode requests into fullscreen or part-screen calls; any other mode
     * does nothing but is still reported as handled by returning true.
     */
    protected VideoPlayerView.ScreenModeChanger playerScreenModeChanger = new VideoPlayerView.ScreenModeChanger() {
        @Override
        public boolean changeScreenMode(VideoPlayerViewInterface.ScreenMode mode) {
            if (mode == VideoPlayerViewInterface.ScreenMode.FULLSCREEN) {
                goToFullscreen();
            } else if (mode == VideoPlayerViewInterface.ScreenMode.COMPACT){
                goToPartScreen();
            }

            return true;
        }
    };

    /**
     * Once a second, asks the manager for the IDs of rows whose progress changed and redraws those
     * rows. getViewForID yields null for a row that is off screen, so if tick returns [3, 7] and
     * only row 3 is visible, only row 3 is redrawn.
     */
    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (manager != null) {

                ArrayList<Integer> idList = manager.tick();

                int size = idList.size();
                for (int i = 0; i < size; i++) {
                    View view = channelsListView.getViewForID(idList.get(i));
                    if (view != null && channelsListAdapter != null) {
                        channelsListAdapter.updateView(view);
                    }
                }
            }

            if (channelsListView != null) {
                // Reposting itself is what makes the ticker repeat; the removeCallbacks call in
                // onPause is the only thing that stops it.
                channelsListView.postDelayed(this, 1000);
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Activity activity = getActivity();
        // Only an activity that implements ChannelsInformationUpdater is used; with any other
        // host, requestChannelsUpdate does nothing.
        if (activity instanceof ChannelsInformationUpdater) {
            this.channelsInformationUpdater = (ChannelsInformationUpdater) activity;
        }
        if (App.isTvDongle()) {
            rootView = inflater.inflate(R.layout.fragment_guide_tv,
                    container,
                    false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_guide,
                    container,
                    false);
        }
        // Bottom padding keeps the guide content from being drawn under the navigation bar.
        final int bottomPadding = App.getNavigationBarPadding();
        if (bottomPadding > 0) {
            rootView.setPadding(0, 0, 0, bottomPadding);
        }
        channelsLoadingView = rootView.findViewById(R.id.channels_loading);
        channelsListContainer = (LinearLayout)rootView.findViewById(R.id.channels_list_container);
        channelsListView = (DynamicListView) rootView.findViewById(R.id.list_channels);
        channelsListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // Made before any channel list exists; initChannelsList later hands it to the adapter, and
        // the ticker polls it.
        manager = new ProgressBarsManager();

        playerProgressListener = createPlayerProgressListener();

        promptAnchorView = rootView.findViewById(R.id.prompt_anchor_view);

        initCastButton(rootView);

        ivMenu = rootView.findViewById(R.id.iv_open_menu);
        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Casts the host to GuideActivity, so this click handler expects to live in that
                // activity.
                MenuManager menuManager = ((GuideActivity) getActivity()).getMenuManager();
                if(menuManager != null) {
                    // Records in the user-guide settings that the menu was opened by a click.
                    Settings.getInstance(getContext()).getUserGuideSettings().setSlideMenuOpenedByClick(true);
                    menuManager.openMenu();
                }
            }
        });

        userGuide = new ChannelListUserGuide(this);
        // Restores the guide's state from the bundle; onSaveInstanceState writes that state back
        // through userGuide.destroy.
        userGuide.create(savedInstanceState);

        // Tried only on first creation, not each time the view is rebuilt from saved state.
        if (savedInstanceState == null) {
            maybeShowRateAppDialog();
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getBoolean(TAG_FRAGMENT_STATE_HIDDEN, false)) {
            // Re-applies the hidden state saved before recreation, since it is not otherwise
            // restored here.
            getFragmentManager().beginTransaction().hide(this).commit();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A retained instance keeps fields such as channels and manager across configuration
        // changes, while onCreateView still runs again and rebuilds the views.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        ((GuideActivity)getActivity()).getMenuManager().addMenuListener(this);
        if (channelsListView != null) {
            // Starts the ticker one second after resume; onPause removes it, so it runs only while
            // the fragment is resumed.
            channelsListView.postDelayed(ticker, 1000);
        }

        errorHandlerMsg = new BasErrorHandler(getActivity());
        // Undoes the paused mode that onPause set; the guide tracks each off-screen reason
        // separately.
        userGuide.comeToScreen(ChannelListUserGuide.MODE_FRAGMENT_PAUSED);
    }

    @Override
    public void onPause() {
        super.onPause();

        isPaused = true;
        ((GuideActivity)getActivity()).getMenuManager().removeMenuListener(this);
        if (channelsListView != null) {
            channelsListView.removeCallbacks(ticker);
        }
        if (errorHandlerMsg != null) {
            errorHandlerMsg.clearContext();
            errorHandlerMsg = null;
        }
        userGuide.goOutOfScreen(ChannelListUserGuide.MODE_FRAGMENT_PAUSED);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            userGuide.goOutOfScreen(ChannelListUserGuide.MODE_FRAGMENT_HIDDEN);
        } else {
            userGuide.comeToScreen(ChannelListUserGuide.MODE_FRAGMENT_HIDDEN);
        }

    }

    @Override
    public void onDestroyView() {
        // Cleared so that requests arriving after the view is gone do nothing.
        channelsInformationUpdater = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(TAG_FRAGMENT_STATE_HIDDEN, isHidden());
        // Writes the guide's state into outState for userGuide.create to restore.
        userGuide.destroy(outState);
    }

    public void setOnStartChannelReorderListener(OnStartChannelReorderListener onStartChannelReorderListener) {
        this.onStartChannelReorderListener = onStartChannelReorderListener;
    }

    @Override
    public void onUserGuideHasBeenSeen() {
    }

    /**
     * full screen mode
     */
    public void goToFullscreen() {
        if (goToFullscreenListener != null) {
            goToFullscreenListener.goToFullscreen();
        }
        // Hides the guide for fullscreen; goToPartScreen undoes this with the same mode.
        userGuide.goOutOfScreen(ChannelListUserGuide.MODE_FULLSCREEN);
    }

    /**
     * small screen mode
     */
    public void goToPartScreen() {
        userGuide.comeToScreen(ChannelListUserGuide.MODE_FULLSCREEN);
    }

    protected abstract BasePlayerProgressListener createPlayerProgressListener();

    protected abstract BaseChannelsAdapter createChannelsListAdapter(Activity activity, ArrayList<Channel> channels);

    protected abstract void afterInitChannelsList(DynamicListView listView, BaseChannelsAdapter adapter);

    protected abstract void startPlayChannel(Channel channel);

    protected abstract BaseReorderListener createReorderListener();

    protected abstract BaseChannelsAdapter.ChannelSelectionListener createChannelListSelectedListener();

    protected abstract int getDefaultCheckedPosition();

    @Nullable
    public abstract View getMoveToFsBtn();

    // ChannelsInformationUpdateRequester

    @Override
    public void requestChannelsUpdate(boolean ignoreUpdatePeriod) {
        if (channelsInformationUpdater != null) {
            channelsInformationUpdater.updateChannelsInformation(ignoreUpdatePeriod, this);
        }
    }

    // ChannelsInformationUpdatedListener

    @Override
    public void channelsInformationUpdated(ArrayList<Channel> channels) {
        // Replaces the reference with the new list; the list is not copied.
        this.channels = channels;

        Activity activity = getActivity();
        if (activity != null) {
            // A successful update clears the flag, so the next failure may show its error dialog
            // again.
            Settings.getInstance(activity).setWasGetChannelsErrorDialogShown(false);
        }
        // The first delivery, or one where the list has no adapter yet, builds the list; later
        // deliveries only redraw the visible rows through the existing adapter.
        if (channelsListAdapter != null && channelsListView.getAdapter() != null) {
            updateChannelsList(channelsListView, this.channels);
        } else {
            initChannelsList(channelsListView, this.channels);
        }
        // Hidden after every delivery, even when initChannelsList returns early because there is
        // no activity.
        channelsLoadingView.setVisibility(View.GONE);
    }

    @Override
    public void channelsInformationUpdateError(Error.Codes errorCode) {
        Activity activity = getActivity();
        // NOT_AUTHENTICATED logs the user out. Any other code, including null, shows at most one
        // error dialog until a successful update resets the flag, and only while resumed, because
        // errorHandlerMsg is null otherwise.
        if (errorCode != null && errorCode == Error.Codes.NOT_AUTHENTICATED) {
            logout();
        } else {
            if (activity != null && !Settings.getInstance(activity).wasGetChannelsErrorDialogShown()
                    && errorHandlerMsg != null) {
                Settings.getInstance(activity).setWasGetChannelsErrorDialogShown(true);
                errorHandlerMsg.sendErrorMessage(errorCode);
            }
        }

        if (activity == null) {
            Log.e(getClass().getName(), "channelsInformationUpdateError(..) failed, activity is null");
        }
    }

    public View getPromptAnchorView() {
        return promptAnchorView;
    }

    public interface OnStartChannelReorderListener {
        void onStartReorder();
    }

    public void setGoToFullscreenListener(GoToFullscreenListener goToFullscreenListener) {
        this.goToFullscreenListener = goToFullscreenListener;
    }

    /**
     * Wires the cast button. Its touch listener lets only ACTION_UP through to the button when the
     * Play Services check passes; returning true on a failed check consumes the tap so the route
     * dialog does not open, and all other actions pass through unchanged.
     */
    private void initCastButton(View rootView) {
        MediaRouteButton routeBtn = (MediaRouteButton) rootView.findViewById(R.id.btn_player_cast);
        routeBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                final int action = event.getAction();
                if ( action != MotionEvent.ACTION_UP ){
                    return false;
                }

                Activity activity = getActivity();
                if( activity == null){
                    Log.e( TAG, "routeBtnOnTouchListener: activity is null" );
                    return false;
                }

                if ( PlayServicesUtil.checkGooglePlayServices( getActivity() )){
                    Log.d( TAG, "PlayServicesUtil.checkGooglePlayServices SUCCESS!" );
                    return false;
                } else {
                    Log.e( TAG, "PlayServicesUtil.checkGooglePlayServices ERROR!" );
                    return true;
                }

            }
        });
        // Casting is offered only when the feature is enabled and the app is not running on a TV
        // dongle. The button is then registered with the shared player and enabled only if the
        // player already has a channel; otherwise it is hidden.
        if (FeatureConfig.isFeatureCastEnabled() && !App.isTvDongle()) {
            VideoPlayer player = VideoPlayer.getInstance(App.getContext());
            player.setGlobalCastBtn(routeBtn);
            if (player.getChannel() == null) {
                player.setGlobalCastBtnEnabled(false);
            } else {
                player.setGlobalCastBtnEnabled(true);
            }
        }
        else{
            routeBtn.setVisibility(View.GONE);
        }
    }

    private void maybeShowRateAppDialog() {
    }

    public boolean isPaused(){
        return isPaused;
    }


    /**
     * Builds the list in a fixed order: create the adapter, give it the progress manager, preview
     * loader and updater, attach it to the list, then check the default row, set the listeners,
     * give the adapter the list, and finally call the subclass hook. Without an activity it logs
     * and leaves the list without an adapter.
     */
    protected void initChannelsList(DynamicListView listView, ArrayList<Channel> channels) {
        Activity activity = getActivity();
        if (activity == null) {
            Log.e(getClass().getName(), "initChannelsList(..) failed, activity is null");
            return;
        }
        channelsListAdapter = createChannelsListAdapter(activity, channels);
        channelsListAdapter.setProgressBarManager(manager);

        if (activity instanceof PreviewLoader) {
            channelsListAdapter.setPreviewLoaderReference((PreviewLoader) activity);
        }

        channelsListAdapter.setChannelsUpdater(this);
        listView.setAdapter(channelsListAdapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // Runs after setAdapter, so the default position refers to a row of the attached adapter.
        listView.setItemChecked(getDefaultCheckedPosition(), true);

        listView.setReorderListener(createReorderListener());
        channelsListAdapter.setSelectedListener(createChannelListSelectedListener());
        channelsListAdapter.setListView(listView);

        afterInitChannelsList(listView, channelsListAdapter);
    }

    protected void updateChannelsList(DynamicListView listView, ArrayList<Channel> channels) {
        // getChildCount counts only the rows currently on screen, so just those rows are refreshed
        // from the adapter's data.
        int lastVisible = listView.getChildCount();
        for (int i = 0; i < lastVisible; i++) {
            View visibleChild = listView.getChildAt(i);
            if (visibleChild != null && channelsListAdapter != null) {
                channelsListAdapter.updateView(visibleChild);
            }
        }
    }

    abstract class BasePlayerProgressListener implements VideoPlayerView.ProgressListener {
    }

    private void logout() {
        // Logs out only through a GuideActivity host; with no host or any other activity, nothing
        // happens.
        if (getActivity() != null && getActivity() instanceof GuideActivity) {
            ((GuideActivity) getActivity()).logout();
        }
    }

    /**
     * Shared reorder handling: a start is forwarded to the registered listener, if any, and a
     * completed reorder saves channel positions in the background and marks the channels as
     * reordered.
     */
    protected abstract class BaseReorderListener implements DynamicListView.OnReorderListener {

        @Override
        public void onReorderStarted() {
            if (onStartChannelReorderListener != null) {
                onStartChannelReorderListener.onStartReorder();
            }
        }

        @Override
        public void onReorderCompleted() {
            Activity activity = getActivity();
            if (activity != null) {
                // The (Void) null cast passes one null argument instead of a null varargs array,
                // and the thread-pool executor lets the save run in parallel with other tasks.
                new SaveChannelsPositions(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

                Settings.getInstance(activity).setReorderedChannelsFlag(true);
            }
        }
    }

}
