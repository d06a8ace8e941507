/*
 * Popular events screen: on top of the base list it adds a RadioGroup for choosing the list, menu
 * and home icons, D-pad focus wiring and error reporting. Clicks, refreshes and tab changes go to
 * a PopularEventsPresenter. That presenter loads through a PopularEventsRepository on the loader
 * manager and calls back into updateUi, the tab methods, the progress methods and the error
 * methods. Loaders are destroyed in onPause, and errors are posted through the base error handler,
 * which exists only while the fragment is resumed.
 */
package com.selsatia.golive.fragment.events;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioGroup;

import com.selsatia.golive.App;
import com.selsatia.golive.GuideActivity;
import com.selsatia.golive.MenuManager;
import com.selsatia.golive.OnAuthErrorHandler;
import com.selsatia.golive.R;
import com.selsatia.golive.VideoPlayerActivity;
import com.selsatia.golive.adapter.PastEventsAdapter;
import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.dialog.ErrorDialog;
import com.selsatia.golive.dpad.DpadNavigable;
import com.selsatia.golive.dpad.PopularDpadNavigation;
import com.selsatia.golive.fragment.BaseGuideFragment;
import com.selsatia.golive.fragment.Focusable;
import com.selsatia.golive.fragment.GoToFullscreenControl;
import com.selsatia.golive.loader.LoaderId;
import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.EventItem;

import java.util.ArrayList;
import java.util.Locale;

public class PopularEventsFragment extends BaseEventsFragment
    implements PopularEventsContract.View, GoToFullscreenControl, Focusable {
    private static final String TAG = PopularEventsFragment.class.getName();

    /**
     * Separate from the base class's private presenter, which still handles saved state.
     */
    private PopularEventsPresenter presenter;

    private RadioGroup rgPopularListChooser;
    private View ivMenu, ivHome;

    private PopularDpadNavigation dpadNavigation;

    public static PopularEventsFragment newInstance() {
        return new PopularEventsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new PopularEventsPresenter(this,
                new PopularEventsRepository(App.getContext(),
                        getLoaderManager()));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base call inflates the layout, runs initUI through the override and restores saved
        // state before list types are requested.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        initUI(view);
        presenter.loadListTypes(Settings.getInstance(getActivity()));

        // Created after the views, so getDpadNavigation returns null until the view is built.
        dpadNavigation = new PopularDpadNavigation(this);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Destroying both loaders means results still in flight are not delivered to a paused
        // fragment.
        getLoaderManager().destroyLoader(LoaderId.POPULAR_LOADER_ID);
        getLoaderManager().destroyLoader(LoaderId.POPULAR_LIST_TYPES_LOADER_ID);
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.removeViewSelection();
    }

    @Override
    @NonNull
    protected AdapterView.OnItemClickListener getOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                if (eventsListView == null || eventsListView.getAdapter() == null) {
                    return;
                }

                // The row is marked selected and the list's checked choice is cleared; the
                // presenter then gets the item, the checked tab id and the settings to decide what
                // to open.
                view.setSelected(true);
                eventsListView.clearChoices();

                EventItem item = (EventItem) eventsListView.getAdapter().getItem(position);
                presenter.handleItemClick(item, rgPopularListChooser.getCheckedRadioButtonId(),
                        Settings.getInstance(App.getContext()));
            }
        };
    }

    @Override
    public void removeViewSelection() {
        if (eventsListView != null && eventsListView.getAdapter() != null) {
            // Rows are redrawn after clearing choices so no row keeps its checked look; the cast
            // holds because every adapter this code installs is a PastEventsAdapter.
            eventsListView.clearChoices();
            ((PastEventsAdapter)eventsListView.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void goToFullScreen(final EventItem item) {
        startActivity(goToFullscreenIntent(getContext(), item));
    }

    @Override
    public void goToLiveFullscreen(final int channelId, final Settings settings) {
        Intent intent = VideoPlayerActivity.prepareIntent(getActivity(), channelId);
        settings.denyVersionCheck(true);
        settings.clearErrorMessageDialogCounter();
        getActivity().startActivity(intent);
    }

    @Override
    public void showErrorDialog(final Error.Codes error) {
        errorHandlerMsg.post(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached, or its state saved, by the time the posted
                // task runs.
                if (getFragmentManager() == null || isStateSaved()) {
                    return;
                }

                // The dialog is tagged with this class's name in the fragment manager.
                ErrorDialog.newInstance(error).show(
                        getFragmentManager(), PopularEventsFragment.class.getName()
                );
            }
        });
    }

    @Override
    @NonNull
    protected SwipeRefreshLayout.OnRefreshListener getOnRefreshListener() {
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The tab id comes from stored Settings, defaulting to the left button, not from
                // the RadioGroup's current check.
                int checked = Settings.getInstance(getActivity()).getPopularEventsRadioBtnId(R.id.rbtn_popular_left);
                presenter.refreshPopularList(checked);
            }
        };
    }

    @Override
    public void showProgressView() {
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void hideProgressView() {
        swipeRefreshLayout.setRefreshing(false);
    }

    private RadioGroup.OnCheckedChangeListener onListChangedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // getActivity is called when the tab changes, not when this field is initialised at
            // construction.
            presenter.changeChecked(checkedId, Settings.getInstance(getActivity()));
        }
    };

    public void hideBothTabs() {
        rgPopularListChooser.setVisibility(View.GONE);
        // With the tabs gone, focus links go straight between the list and the menu and home
        // icons.
        eventsListView.setNextFocusUpId(R.id.events_img_open_menu);
        ivMenu.setNextFocusDownId(R.id.search_list);
        ivHome.setNextFocusDownId(R.id.search_list);
    }

    public void showBothTabs(@IdRes int type) {
        rgPopularListChooser.setVisibility(View.VISIBLE);
        // The listener is attached after check, so on the first call the initial check does not
        // reach presenter.changeChecked; on later calls it does.
        rgPopularListChooser.check(type);
        rgPopularListChooser.setOnCheckedChangeListener(onListChangedListener);
    }

    @Override
    public void updateUi(final ArrayList<EventItem> items, final String description) {
        // Stored before the detach check so a later save still holds the newest items.
        super.items = items;
        if (getActivity() == null || eventsDescription == null) {
            return;
        }

        // An existing adapter is refilled in place. Only a new adapter moves focus to the first
        // row, and getChildAt(0) is null if no rows are laid out yet.
        if (eventsListView.getAdapter() != null && eventsListView.getAdapter() instanceof PastEventsAdapter) {
            PastEventsAdapter adapter = (PastEventsAdapter)eventsListView.getAdapter();
            adapter.clear();
            adapter.addAll(items);
            adapter.notifyDataSetChanged();
        } else {
            PastEventsAdapter adapter = new PastEventsAdapter(getActivity(), items);
            eventsListView.setAdapter(adapter);

            if (!items.isEmpty()) {
                View view = eventsListView.getChildAt(0);
                if (view != null) {
                    view.requestFocus();
                }
            }
        }

        // The visible text is the item count formatted into the success string with the US locale
        // (twelve items give 12). The description argument goes only to the list's content
        // description.
        String descriptionText = String.format(Locale.US, getString(R.string.popular_description_success), items.size());
        eventsDescription.setText(descriptionText);
        eventsListView.setContentDescription(description);
    }

    public void handleLoadingError(final Error.Codes error) {
        // Errors arriving while paused, when the handler is null, are dropped.
        if (errorHandlerMsg == null) {
            return;
        }

        errorHandlerMsg.post(new Runnable() {
            @Override
            public void run() {
                // An unauthenticated error goes to the activity's auth handler when it has one;
                // any other error becomes a dialog, posted again through showErrorDialog.
                if (error == Error.Codes.NOT_AUTHENTICATED &&
                        getActivity() instanceof OnAuthErrorHandler) {
                    ((OnAuthErrorHandler)getActivity()).onAuthError();
                } else {
                    showErrorDialog(error);
                }
            }
        });
    }

    @Override
    protected void initUI(final View view) {
        super.initUI(view);

        int padding = App.getNavigationBarPadding();
        // Bottom padding by the navigation bar height applies only when that height is positive.
        if (padding > 0) {
            view.setPadding(0, 0, 0, padding);
        }

        rgPopularListChooser = view.findViewById(R.id.rgroup_popular);
        ivMenu = view.findViewById(R.id.events_img_open_menu);
        ivHome = view.findViewById(R.id.events_img_home);

        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                GuideActivity activity = (GuideActivity) getActivity();
                MenuManager menuManager = activity.getMenuManager();
                if (menuManager != null) {
                    // The flag is set only when a menu manager exists, right before the menu
                    // opens.
                    Settings.getInstance(getContext()).getUserGuideSettings().setSlideMenuOpenedByClick(true);
                    menuManager.openMenu();
                }
            }
        });

        ivHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                FragmentActivity activity = getActivity();
                // The analytics event is sent before the activity switches fragments.
                AnalyticsManager.getInstance().sendEvent("Popular - Go to Channels list - Open");
                ((GuideActivity)activity).showFragment(BaseGuideFragment.class);
            }
        });
    }

    @Override
    @NonNull
    protected String getBackCatchupActivityAnalyticsEvent() {
        switch (rgPopularListChooser.getCheckedRadioButtonId()) {
            case R.id.rbtn_popular_left:
                return "Catchup Full screen - Go to Most viewed list";
            case R.id.rbtn_popular_right:
                return "Catchup Full screen - Go to Latest list";
            // With no button checked the id is -1 and falls here, reporting the same event as the
            // left button.
            default:
                return "Catchup Full screen - Go to Most viewed list";
        }
    }

    @Override
    public void gotoFullscreenByDeviceRotation() {
        presenter.gotoFullscreenByDeviceRotation();
    }

    public MenuManager getMenuManager() {
        return ((GuideActivity)getActivity()).getMenuManager();
    }

    public boolean canOpenMenu() {
        // True only when the menu icon or the list holds focus.
        return ivMenu.hasFocus() || eventsListView.hasFocus();
    }

    public DpadNavigable getDpadNavigation() {
        return dpadNavigation;
    }

    @Override
    public void requestFocus() {
        ivMenu.requestFocus();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_popular;
    }
}
