/*
 * Acts as the passive view of the TV guide screen. It builds a presenter with a loader-backed
 * repository and an EPG provider sized by the channel-count setting. It routes the
 * EpgFrameLayout's load-more, reload and cell-click callbacks to that presenter. The presenter
 * then drives the fragment back by toggling views, scrolling the grid, opening dialogs and
 * starting player activities. Dialogs are posted through a Handler and skipped when the fragment
 * has no fragment manager or has already saved its state. The search screen lives on the child
 * back stack, which the GuideActivity back handler pops before the guide wrapper is shown again.
 */
package com.selsatia.golive.fragment.tvguide;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selsatia.golive.App;
import com.selsatia.golive.CatchupPlayerActivity;
import com.selsatia.golive.GuideActivity;
import com.selsatia.golive.MenuManager;
import com.selsatia.golive.OnAuthErrorHandler;
import com.selsatia.golive.R;
import com.selsatia.golive.VideoPlayerActivity;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.data.model.EpgEventResponse;
import com.selsatia.golive.dialog.ErrorDialog;
import com.selsatia.golive.dialog.tvguide.catchuptimer.CatchupTimerDialog;
import com.selsatia.golive.dialog.tvguide.eventinfo.TvGuideEventInfoDialog;
import com.selsatia.golive.dpad.DpadNavigable;
import com.selsatia.golive.dpad.TvGuideDpadNavigation;
import com.selsatia.golive.fragment.Focusable;
import com.selsatia.golive.fragment.GoToFullscreenControl;
import com.selsatia.golive.fragment.events.SearchEventsFragment;
import com.selsatia.golive.model.Error;
import com.selsatia.golive.ui.epg.EpgAdapter;
import com.selsatia.golive.ui.epg.EpgFrameLayout;
import com.selsatia.golive.ui.epg.EpgLoadMoreProvider;
import com.selsatia.golive.ui.epg.EpgProvider;
import com.selsatia.golive.ui.epg.EpgProviderImpl;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.PlayEventHelper;

public class TvGuideFragment extends Fragment implements TvGuideContract.TvGuideView,
        GuideActivity.BackButtonHandler, TvGuideEventInfoDialog.TvGuideEventInfoDialogCallback,
        GoToFullscreenControl, Focusable {

    /**
     * Argument flag. When it is true on first creation, onCreateView reads the channel, program
     * and event response from the same arguments through PlayEventHelper and asks the presenter to
     * open the catch-up timer dialog.
     */
    public static final String KEY_ARG_IS_SHOW_EVENT_DIALOG_TIMER = "KEY_ARG_IS_SHOW_EVENT_DIALOG_TIMER";

    private static final String TAG = TvGuideFragment.class.getName();
    /**
     * Saved-state key for whether epgWrap was VISIBLE. onViewStateRestored maps false back to
     * INVISIBLE, not GONE.
     */
    private static final String STATE_KEY_EPG_WRAP_IS_VISIBLE = "state_key_epg_wrap_is_visible";

    private TvGuidePresenter presenter;

    private EpgFrameLayout epgFrameLayout;
    private ProgressBar pb;

    private View blockView;
    private View resideMenuIgnoreView;

    /**
     * Bound to the looper of the thread that constructs the fragment. The dialog methods post onto
     * it, so each dialog is created after the current call has returned.
     */
    private Handler handler = new Handler();
    private ImageView btnMenu;

    // after each view recreation must be restored to it`s view's previous state
    private ViewGroup epgWrap;

    /**
     * Set before the dialog is actually shown, so isErrorDialogExist reports true during the
     * posted delay. The dialog's dismiss listener clears it, or the posted task when it cannot show
     * the dialog.
     */
    private boolean isErrorDialogShowing = false;
    /**
     * Recreated in every onCreateView and handed out through getDpadNavigation.
     */
    private TvGuideDpadNavigation dpadNavigation;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The repository gets the application context and this fragment's LoaderManager. The
        // presenter is built here, before onCreateView, because onCreateView may already call it.
        super.onCreate(savedInstanceState);
        TvGuideRepository repository = new TvGuideRepository(App.getContext(), getLoaderManager());
        presenter = new TvGuidePresenter(this, repository,
                new EpgProviderImpl(
                        Settings.getInstance(getContext())
                                .getChannelCount())
        );
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tv_guide, container, false);
        // Only a positive padding is applied. Setting it replaces the root's left, top and right
        // padding with 0.
        int bottomPadding = App.getNavigationBarPadding();
        if (bottomPadding > 0) {
            rootView.setPadding(0, 0, 0, bottomPadding);
        }

        initViews(rootView);
        dpadNavigation = new TvGuideDpadNavigation(this);

        // Runs only on first creation, so a fragment restored from saved state does not ask for
        // the timer dialog again.
        if (savedInstanceState == null && getArguments() != null) {
            if (getArguments().getBoolean(KEY_ARG_IS_SHOW_EVENT_DIALOG_TIMER)) {
                EpgItemChannel channel = PlayEventHelper.getChannel(getArguments());
                EpgItemProgram program = PlayEventHelper.getProgram(getArguments());
                EpgEventResponse eventResponse =
                        PlayEventHelper.getEventResponse(getArguments());
                presenter.launchWithCatchupTimerDialog(channel, program, eventResponse);
            }
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after initViews and the dpad navigation exist, so the presenter can call back into
        // any view method.
        presenter.onViewCreated();
    }

    @Override
    public void onResume() {
        super.onResume();

        presenter.onResume();
        // The cast assumes a GuideActivity host; any other host throws ClassCastException. The
        // back handler is registered again on every resume.
        GuideActivity activity = (GuideActivity) getActivity();
        activity.setBackButtonHandler(this);
    }

    @Override
    public void onPause() {
        // The presenter is paused before the superclass's onPause runs.
        presenter.onPause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads epgWrap, so it relies on the view having been created.
        outState.putBoolean(STATE_KEY_EPG_WRAP_IS_VISIBLE, epgWrap.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            epgWrap.setVisibility(savedInstanceState.getBoolean(STATE_KEY_EPG_WRAP_IS_VISIBLE)
                    ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void initViews(View root) {
        epgFrameLayout = root.findViewById(R.id.epg_frame_layout);
        epgWrap = root.findViewById(R.id.epg_wrap);
        pb = root.findViewById(R.id.player_loading);
        blockView = root.findViewById(R.id.block_view);
        // Returning true consumes every touch, so while showBlockUiView has it visible, touches
        // stop at this view.
        blockView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        resideMenuIgnoreView = root.findViewById(R.id.reside_menu_ignore_view);
        root.findViewById(R.id.epg_tv_guide_title_tv).setContentDescription("tv_guide");
        btnMenu = root.findViewById(R.id.events_img_open_menu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings settings = Settings.getInstance(getContext());
                // Records in the user guide settings that the side menu was opened by a click,
                // before the presenter handles the click.
                settings.getUserGuideSettings().setSlideMenuOpenedByClick(true);
                TvGuideFragment.this.presenter.onOpenSideMenuBtnClick();
            }
        });

        root.findViewById(R.id.epg_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onSearchBtnClick();
            }
        });
    }

    public MenuManager getMenuManager() {
        return ((GuideActivity) getActivity()).getMenuManager();
    }

    /**
     * True only while the menu button holds focus; requestFocus gives it that focus.
     */
    public boolean canOpenMenu() {
        return btnMenu.hasFocus();
    }

    public DpadNavigable getDpadNavigation() {
        return dpadNavigation;
    }

    @Override
    public void showSearchFragment() {
        // Each call adds a new SearchEventsFragment into search_wrap with its own child back stack
        // entry; handleBackButtonPressed pops these entries.
        Fragment fragment = Fragment.instantiate(getActivity(),
                SearchEventsFragment.class.getName());
        getChildFragmentManager().beginTransaction()
                .add(R.id.search_wrap, fragment, SearchEventsFragment.class.getName())
                .addToBackStack(SearchEventsFragment.class.getName())
                .commit();
    }

    @Override
    public void hideTvGuide() {
        // INVISIBLE keeps the wrapper's layout space. It becomes VISIBLE again when the child back
        // stack empties, or from saved state.
        epgWrap.setVisibility(View.INVISIBLE);
    }

    @Override
    public void initEpgView(EpgProvider provider) {
        epgFrameLayout.setEpgProvider(provider);
        // Load-more decisions and requests are both delegated to the presenter, which holds the
        // paging state.
        EpgLoadMoreProvider loadMoreProvider = new EpgLoadMoreProvider() {
            @Override
            public void maybeLoadMore(int position) {
                presenter.onLoadMore(position);
            }

            @Override
            public boolean canLoadMore() {
                return presenter.canLoadMore();
            }
        };
        epgFrameLayout.setEpgLoadMoreProvider(loadMoreProvider);
        epgFrameLayout.setReloadEpgListener(new EpgFrameLayout.ReloadEpgListener() {
            @Override
            public void reload(int reason) {
                presenter.reloadEpg(reason);
            }
        });
        epgFrameLayout.setOnEpgCellClickListener(new EpgAdapter.OnEpgCellClickListener() {
            @Override
            public void onClick(@NonNull EpgItemChannel channel,
                                @Nullable EpgItemProgram program,
                                @NonNull EpgItemProgram.ProgramType type) {
                presenter.onEpgCellClick(channel, program, type);
            }

            @Override
           public void onLongClick(@NonNull EpgItemChannel channel,
                               @NonNull EpgItemProgram program,
                               @NonNull EpgItemProgram.ProgramType type,
                               boolean eventClickable) {
                presenter.onEpgCellLongClick(channel, program, type, eventClickable);
            }
        });
        // Called last, after the provider and every listener are set on the layout.
        epgFrameLayout.initRecyclerView();
    }

    @Override
    public void notifyDataSetChanged() {
        epgFrameLayout.notifyDataSetChanged();
    }

    @Override
    public void setDefaultZoomLevel() {
        epgFrameLayout.setDefaultZoomLevel();
    }

    @Override
    public void updateEpgView() {
        // The presenter's generic update request maps onto the layout's channels-added handling.
        epgFrameLayout.onEpgChannelsAdded();
    }

    @Override
    public void showProgressView() {
        pb.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressView() {
        pb.setVisibility(View.GONE);
    }

    @Override
    public void hideRefreshIndicator() {
        // Stops the pull-to-refresh spinner only if the layout has a swipe layout and it is
        // currently refreshing; otherwise it does nothing.
        if ((epgFrameLayout.getSwipeRefreshLayout() != null)
                && (epgFrameLayout.getSwipeRefreshLayout().isRefreshing())) {
            epgFrameLayout.getSwipeRefreshLayout().setRefreshing(false);
        }
    }

    @Override
    public void showBlockUiView() {
        blockView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBlockUiView() {
        blockView.setVisibility(View.GONE);
    }

    @Override
    public void disableSideMenuGestureForProgramArea(boolean disable) {
        FragmentActivity activity = getActivity();
        // instanceof is false for null as well, so the null check is covered twice. Either case
        // logs a warning and leaves the menu unchanged.
        if (activity == null || !(activity instanceof GuideActivity)) {
            Log.w(TAG, "Activity is null or is not the instance of GuideActivity");
            return;
        }
        GuideActivity guideActivity = (GuideActivity) activity;
        MenuManager menuManager = guideActivity.getMenuManager();
        // Adding resideMenuIgnoreView to the menu manager's ignored views is what turns off the
        // side-menu gesture over the program area. Removing it turns the gesture back on.
        if (disable) {
            menuManager.addIgnoredView(resideMenuIgnoreView);
        } else {
            menuManager.removeIgnoredView(resideMenuIgnoreView);
        }
    }

    @Override
    public void openSideMenu() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof GuideActivity) {
            MenuManager menuManager = ((GuideActivity) activity).getMenuManager();
            // A host without a menu manager opens nothing and logs nothing.
            if (menuManager != null) {
                menuManager.openMenu();
            }
        }
    }

    @Override
    public void showCatchupTimer(@NonNull final EpgItemChannel channel,
                                 @NonNull final EpgItemProgram program,
                                 @NonNull final EpgEventResponse eventResponse) {

        // Posted like showErrorDialog, but it sets no flag, so isErrorDialogExist does not report
        // this dialog.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // As in showErrorDialog, a detached or saved fragment shows no dialog.
                if (getFragmentManager() == null || isStateSaved()) {
                    return;
                }
                CatchupTimerDialog.newInstance(channel, program, eventResponse).show(getFragmentManager(),
                        TAG);
            }
        });

    }

    @Override
    public void goToFullscreen(@NonNull Parcelable event, Settings settings) {
        // instanceof also fails for a null activity, so this single check covers both a missing
        // host and a host of another type.
        if (!(getActivity() instanceof GuideActivity)) {
            Log.e(TAG, "#goToFullscreen -> Activity is null");
            return;
        }
        // The event Parcelable travels under "event_item". The error-message dialog counter in
        // settings is cleared before the player starts.
        Intent startIntent = new Intent(App.getContext(), CatchupPlayerActivity.class);
        startIntent.putExtra("event_item", event);
        startIntent.putExtra("should_rotation_been_handled", true);
        settings.clearErrorMessageDialogCounter();
        getActivity().startActivity(startIntent);
    }

    @Override
    public void showErrorDialog(final Error.Codes error) {
        // Set synchronously, so a presenter that checks isErrorDialogExist right after this call
        // sees true even though the dialog is still pending.
        isErrorDialogShowing = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached, or its state saved, by the time the posted
                // task runs; the dialog is then not shown.
                if (getFragmentManager() == null || isStateSaved()) {
                    isErrorDialogShowing = false;
                    return;
                }
                ErrorDialog errorDialog = ErrorDialog.newInstance(error);
                errorDialog.setErrorDialogDismissListener(new ErrorDialog.OnErrorDialogDismissListener() {
                    @Override
                    public void onDismiss() {
                        isErrorDialogShowing = false;
                    }
                });
                // Shown through the parent fragment manager, whereas the event info dialog uses
                // the child fragment manager.
                errorDialog.show(getFragmentManager(), ErrorDialog.TAG);
            }
        });
    }

    @Override
    public void showAuthError() {
        // If the host cannot handle auth errors, the fragment logs an IllegalStateException and
        // falls back to a NOT_AUTHENTICATED error dialog.
        if (getActivity() instanceof OnAuthErrorHandler) {
            ((OnAuthErrorHandler) getActivity()).onAuthError();
        } else {
            Exception exception = new IllegalStateException(TAG
                    + "#showAuthError(Error.Codes.NOT_AUTHENTICATED) " +
                    "handling is broken, check your code");
            Log.logCrashlyticsException(exception);
            showErrorDialog(Error.Codes.NOT_AUTHENTICATED);
        }
    }

    @Override
    public boolean isErrorDialogExist() {
        return isErrorDialogShowing;
    }

    @Override
    public void goToLiveFullscreen(int channelId, Settings settings, boolean showPinDialog) {
        FragmentActivity activity = getActivity();
        if (activity instanceof GuideActivity) {
            Intent startIntent = VideoPlayerActivity.prepareIntent(activity, channelId,
                    showPinDialog);
            settings.denyVersionCheck(true);
            settings.clearErrorMessageDialogCounter();
            getActivity().startActivity(startIntent);
        } else {
            Log.e(TAG, "start Live Playback Activity failed: activity is not instanceof " +
                    "GuideActivity or eventItem is null");
        }
    }

    @Override
    public void showEventInfoDialog(@NonNull final EpgItemChannel channel,
                                    @NonNull final EpgItemProgram program,
                                    @NonNull final EpgEventResponse eventResponse,
                                    final int dialogType) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // As in showErrorDialog, a detached or saved fragment shows no dialog.
                if (getFragmentManager() == null || isStateSaved()) {
                    return;
                }
                TvGuideEventInfoDialog infoDialog = TvGuideEventInfoDialog
                        .newInstance(channel, program, eventResponse, dialogType);
                // Uses the child fragment manager, unlike the error and catch-up timer dialogs.
                infoDialog.show(getChildFragmentManager(), TvGuideEventInfoDialog.TAG);
            }
        });
    }

    @Override
    public void scrollToLivePoint() {
        // The live point is the current wall-clock time in milliseconds.
        epgFrameLayout.scrollToTime(System.currentTimeMillis());
    }

    @Override
    public void scrollToTime(long time) {
        epgFrameLayout.scrollToTime(time);
    }

    @Override
    public long getTimeAtCurrentPositionMs() {
        return epgFrameLayout.getTimeAtCurrentPositionMs();
    }

    @Override
    public long getStartEpgTime() {
        return epgFrameLayout.getEpgStartTime();
    }

    @Override
    public void scrollToTop() {
        epgFrameLayout.scrollToTop();
    }

    @Override
    public boolean handleBackButtonPressed() {
        // A detached fragment returns false and leaves the back press to the activity.
        if (!isAdded()) {
            return false;
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        boolean isFragmentExistInBackStack = fragmentManager.getBackStackEntryCount() > 0;
        if (isFragmentExistInBackStack) {
            // The pop is immediate, so the count read next already reflects it. For example, with
            // two search entries the first back press leaves a count of 1 and the guide stays
            // hidden. The second press leaves 0, and epgWrap becomes visible.
            fragmentManager.popBackStackImmediate();
            if (fragmentManager.getBackStackEntryCount() == 0) {
                epgWrap.setVisibility(View.VISIBLE);
            }
            return true;
        }

        return false;
    }

    /**
     * Event-info dialog callbacks and the rotation control are forwarded unchanged to the
     * presenter.
     */
    @Override
    public void updateProgramReminder(EpgItemChannel channel, EpgItemProgram program) {
        presenter.updateProgramReminder(channel, program);
    }

    @Override
    public void updateUi() {
        presenter.updateUi();
    }

    @Override
    public void gotoFullscreenByDeviceRotation() {
        presenter.gotoFullscreenByDeviceRotation();
    }

    @Override
    public void requestFocus() {
        // Focusing the menu button is also what makes canOpenMenu return true.
        btnMenu.requestFocus();
    }

    /**
     * Casts the host to GuideActivity without a check, unlike the other activity lookups here.
     */
    @Override
    public void setUpdateEpgCacheTimer(int expireTimeFromCacheInSeconds) {
        ((GuideActivity)getActivity()).setUpdateEpgCacheTimer(expireTimeFromCacheInSeconds);
    }

    public boolean isEpgProgramItemFocused() {
        return epgFrameLayout.isEpgProgramItemFocused();
    }

    /**
     * Asks the recycler view to give focus to its jump-to-now control.
     */
    public void requestFocusForJumpToNowView() {
        epgFrameLayout.getRecyclerView().requestJumpToNowViewFocus();
    }
}
