/*
 * Runs the event search screen, where a typed query is searched and the results are shown in one
 * of three lists (finished, ongoing, upcoming) picked with a radio group. The fragment is a
 * passive view: it builds a SearchEventsPresenter in onCreate, forwards user input to it
 * (submitted queries, tab changes, item clicks, scroll paging, pull to refresh) and exposes the
 * view-contract methods the presenter calls back to show progress, descriptions, adapters and
 * dialogs. The query and selected list type are saved in the instance-state bundle and handed back
 * to the presenter in the next onCreate. While the fragment is started, the GuideActivity menu is
 * disabled, and on stop the parent fragment is asked to refresh its own UI.
 */
package com.selsatia.golive.fragment.events;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.selsatia.golive.GuideActivity;
import com.selsatia.golive.OnAuthErrorHandler;
import com.selsatia.golive.R;
import com.selsatia.golive.VideoPlayerActivity;
import com.selsatia.golive.adapter.OngoingEventsAdapter;
import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.data.model.EpgEventResponse;
import com.selsatia.golive.dialog.ErrorDialog;
import com.selsatia.golive.dialog.tvguide.eventinfo.TvGuideEventInfoDialog;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;
import com.selsatia.golive.ui.listener.EndlessScrollListener;
import com.selsatia.golive.utils.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Serves both as the presenter's view and as the callback of the event info dialog it opens on its
 * child fragment manager, so reminder changes made in that dialog arrive here and are passed on.
 */
public class SearchEventsFragment extends BaseEventsFragment implements SearchEventsContract.View, TvGuideEventInfoDialog.TvGuideEventInfoDialogCallback {

    private static final String TAG = "SearchEventsFragment";
    /**
     * The saved list type is stored as the enum's toString and matched back case-insensitively in
     * onCreate.
     */
    private static final String SEARCH_TEXT_BUNDLE_KEY = "search_text_key";
    private static final String LIST_TYPE_BUNDLE_KEY = "search_list_type_key";
    private SearchEventsPresenter presenter;
    private SearchView searchView;
    private RadioGroup rgSearchListChooser;
    private View listFooterItem;
    private View btnBack;
    /**
     * Set from the parent fragment in onCreate; it receives updateUi when this fragment stops and
     * the EPG reminder updates forwarded from the info dialog.
     */
    private TvGuideEventInfoDialog.TvGuideEventInfoDialogCallback updateEpgCallback;

    private final int SCROLL_LOAD_MORE_VISIBLE_THRESHOLD = 2;

    /**
     * Asks the presenter for the next page using the page number this listener tracks; the
     * presenter restarts the count through resetListScrollListener and can pause paging through
     * setScrollListenerEnabled.
     */
    private EndlessScrollListener scrollListener = new EndlessScrollListener(SCROLL_LOAD_MORE_VISIBLE_THRESHOLD, 1) {
        @Override
        public void onLoadMore(int page, int totalItemsCount) {
            presenter.loadMore(page);
        }
    };

    /**
     * Maps left, center and right buttons to FINISHED, ONGOING and UPCOMING; checkTab does the
     * reverse mapping, so both switches must change together.
     */
    private RadioGroup.OnCheckedChangeListener onListChangedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.rbtn_search_left:
                    presenter.changeChecked(SearchListType.FINISHED);
                    break;
                case R.id.rbtn_search_center:
                    presenter.changeChecked(SearchListType.ONGOING);
                    break;
                case R.id.rbtn_search_right:
                    presenter.changeChecked(SearchListType.UPCOMING);
                    break;
            }
        }
    };

    /**
     * Returning false for a null item leaves the long press unconsumed; the progress footer row is
     * one such case, since it was added with no data.
     */
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            view.setSelected(true);
            eventsListView.clearChoices();
            EventItem eventItem = (EventItem) eventsListView.getAdapter().getItem(position);
            if (null == eventItem) {
                return false;
            } else {
                presenter.onItemLongClick(eventItem);
                return true;
            }
        }
    };

    public static SearchEventsFragment newInstance(){
        Bundle args = new Bundle();
        SearchEventsFragment fragment = new SearchEventsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter must exist before the restore calls below and before any view callback, so
        // it is built first, with a repository bound to this fragment's loader manager.
        presenter = new SearchEventsPresenter(this, new SearchEventsRepository(getContext(), getLoaderManager()));
        updateEpgCallback = (TvGuideEventInfoDialog.TvGuideEventInfoDialogCallback) getParentFragment();
        // An unknown or null saved type matches no branch and leaves the presenter's own default
        // list type in place.
        if (null != savedInstanceState) {
            if (savedInstanceState.containsKey(LIST_TYPE_BUNDLE_KEY)) {
                String state = savedInstanceState.getString(LIST_TYPE_BUNDLE_KEY);
                if (null != state)
                    if (state.equalsIgnoreCase(SearchListType.FINISHED.toString())) {
                        presenter.setListType(SearchListType.FINISHED);
                    } else if (state.equalsIgnoreCase(SearchListType.UPCOMING.toString())) {
                        presenter.setListType(SearchListType.UPCOMING);
                    } else if (state.equalsIgnoreCase(SearchListType.ONGOING.toString())) {
                        presenter.setListType(SearchListType.ONGOING);
                    }
            }

            if (savedInstanceState.containsKey(SEARCH_TEXT_BUNDLE_KEY)) {
                // The saved text may be null and is passed through unchanged.
                String state = savedInstanceState.getString(SEARCH_TEXT_BUNDLE_KEY);
                presenter.setSearchText(state);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        LayoutInflater li = LayoutInflater.from(getContext());
        // The progress footer is inflated once and kept, so showListFooterProgress and
        // hideListFooterProgress only toggle its visibility.
        listFooterItem = li.inflate(R.layout.footer_list_progress_item, null);
        eventsListView.setOnScrollListener(scrollListener);
        eventsListView.addFooterView(listFooterItem);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.onViewCreated(getContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SEARCH_TEXT_BUNDLE_KEY, presenter.getSearchText());
        // Written as the enum's toString so the equalsIgnoreCase checks in onCreate can match it.
        outState.putString(LIST_TYPE_BUNDLE_KEY, presenter.getListType().toString());
    }

    @Override
    public void onStart() {
        super.onStart();
        // disable the menu while search is shown
        ((GuideActivity) getActivity()).getMenuManager().setEnabled(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The presenter is stopped first; the parent's updateUi is posted to the handler so it
        // runs after this stop callback has returned.
        presenter.onStop();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                updateEpgCallback.updateUi();
            }
        });
        // enable the menu again
        ((GuideActivity) getActivity()).getMenuManager().setEnabled(true);
    }

    @Override
    public void removeViewSelection() {
        eventsListView.clearChoices();
    }

    @NonNull
    @Override
    protected AdapterView.OnItemClickListener getOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Guards against a click arriving before the list or its adapter is set.
                if (null != eventsListView && null != eventsListView.getAdapter()) {
                    view.setSelected(true);
                    eventsListView.clearChoices();
                    EventItem eventItem = (EventItem) eventsListView.getAdapter().getItem(position);
                    if(null == eventItem) return;
                    // Only an event still unexpired at the current time is opened; otherwise an
                    // analytics event is sent and the EVENT_NO_LONGER_AVAILABLE dialog is shown,
                    // which showErrorDialog posts once more, so the dialog appears two posts after
                    // the click.
                    if (eventItem.isUnexpired(System.currentTimeMillis())) {
                        presenter.onItemClick(getContext(), eventItem);
                    } else {
                        if (null != errorHandlerMsg) {
                            errorHandlerMsg.post(new Runnable() {
                                @Override
                                public void run() {
                                    AnalyticsManager.getInstance().sendEvent("Catchup - Go to Full screen",
                                            "The event is no longer available");
                                    showErrorDialog(com.selsatia.golive.model.Error.Codes.EVENT_NO_LONGER_AVAILABLE);
                                }
                            });
                        }
                    }
                }
            }
        };
    }

    @NonNull
    @Override
    protected SwipeRefreshLayout.OnRefreshListener getOnRefreshListener() {
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh reloads the current list through the presenter; progress is
                // shown and hidden by the presenter via showProgress and hideProgress.
                presenter.refreshList();
            }
        };
    }

    @NonNull
    @Override
    protected String getBackCatchupActivityAnalyticsEvent() {
        return "Catchup Full screen - Go to Search list";
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_search;
    }

    @Override
    protected void initUI(View view) {
        super.initUI(view);
        // Long presses go through the same null-item check as clicks and reach the presenter's
        // onItemLongClick.
        eventsListView.setOnItemLongClickListener(onItemLongClickListener);
        rgSearchListChooser = (RadioGroup) view.findViewById(R.id.rgroup_search);
        // The tab listener is attached only after checkCurrentTab, so a tab checked during that
        // call does not call back into changeChecked.
        presenter.checkCurrentTab();
        rgSearchListChooser.setOnCheckedChangeListener(onListChangedListener);
        searchView = (SearchView) view.findViewById(R.id.search_field);
        initSearchView();
        btnBack = view.findViewById(R.id.search_back_btn);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                // Focus leaves the search field before the activity handles the back press.
                searchView.clearFocus();
                activity.onBackPressed();
            }
        });
    }

    private void initSearchView() {
        // Expands the search field at once instead of showing only its icon.
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Per-listener memory of the last text, starting empty, used only to spot
            // multi-character changes.
            private String previousText = "";

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Only a submitted query starts a search; text changes below never call the
                // presenter.
                presenter.startSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                int prevLength = previousText.length();
                int newLength = newText.length();
                // a change of more than one character is treated as the clear button
                if (Math.abs(newLength - prevLength) > 1) {
                    AnalyticsManager.getInstance().sendEvent("Catchup - Search", "Clear button");
                }
                previousText = newText;
                return true;
            }
        });

        // Returning true tells SearchView the close was handled, which keeps it from clearing and
        // collapsing the field.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return true;
            }
        });
    }

    @Override
    public void goToLiveFullscreen(int channelId, Settings settings) {
        FragmentActivity activity = getActivity();
        // With no activity attached nothing is started and only an error is logged.
        if (null != activity) {
            Intent intent = VideoPlayerActivity.prepareIntent(activity, channelId, true);
            // The given settings are updated before the player activity starts.
            settings.denyVersionCheck(true);
            settings.clearErrorMessageDialogCounter();
            getActivity().startActivity(intent);
        } else {
            Log.e(TAG, "start Live Playback Activity failed: activity is null");
        }
    }

    @Override
    public void goToCatchupFullscreen(EventItem event, Settings settings) {
        Intent intent = goToFullscreenIntent(getContext(), event);
        AnalyticsManager.getInstance().sendEvent("Catchup - Go to Full screen", "Open fullscreen");
        // The dialog counter is cleared on the Settings instance obtained from the activity before
        // the fullscreen player opens.
        Settings.getInstance(getActivity()).clearErrorMessageDialogCounter();
        startActivity(intent);
    }

    @Override
    public Parcelable getListState() {
        // Returns the ListView's own saved state, such as its scroll position, so the presenter
        // can restore it later through setListState.
        return eventsListView.onSaveInstanceState();
    }

    @Override
    public void setListState(Parcelable parcelable) {
        eventsListView.onRestoreInstanceState(parcelable);
    }

    @Override
    public void resetListScrollListener(int totalCount, int startPageNumber) {
        scrollListener.reset(totalCount, startPageNumber);
    }

    @Override
    public void setScrollListenerEnabled(boolean enabled) {
        scrollListener.setEnabled(enabled);
    }

    @Override
    public void checkTab(SearchListType type) {
        switch (type) {
            case FINISHED:
                rgSearchListChooser.check(R.id.rbtn_search_left);
                break;
            case ONGOING:
                rgSearchListChooser.check(R.id.rbtn_search_center);
                break;
            case UPCOMING:
                rgSearchListChooser.check(R.id.rbtn_search_right);
                break;
        }
    }

    @Override
    public void setQuery(String savedSearchStr) {
        searchView.setQuery(savedSearchStr, false);
    }

    @Override
    public void enableRefreshView(boolean enable) {
        swipeRefreshLayout.setEnabled(enable);
    }

    @Override
    public void showProgress() {
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void hideProgress() {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void showListFooterProgress() {
        listFooterItem.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideListFooterProgress() {
        listFooterItem.setVisibility(View.GONE);
    }

    @Override
    public void clearSearchFocus() {
        searchView.clearFocus();
    }

    @Override
    public void requestTabFocus() {
        View root = getView();
        if(null != root){
            // Moves focus from the list to the button of the currently checked tab, used when
            // D-pad back leaves the list.
            View checkedBtn = root.findViewById(rgSearchListChooser.getCheckedRadioButtonId());
            checkedBtn.requestFocus();
        }
    }


    /**
     * Nothing to refresh in this view; the method exists only to satisfy the dialog callback.
     */
    @Override
    public void updateUi() {
        // none
    }

    @Override
    public void showThatQueryNotValidMessage() {
        // Shown in the description line when the presenter judges the query not valid for a
        // search.
        eventsDescription.setText(R.string.error_msg_add_more_for_search);
    }

    @Override
    public void setListAdapter(ArrayAdapter<EventItem> adapter) {
        eventsListView.setAdapter(adapter);
    }

    @Override
    public void setListDescription(String state, int eventsCount) {
        // The resource template receives the event count and the state text in that order,
        // formatted with Locale.US.
        String msg = String.format(Locale.US, getString(R.string.search_description_success), eventsCount, state);
        eventsDescription.setText(msg);
    }

    @Override
    public void cleanListDescription() {
        eventsDescription.setText(null);
    }

    @Override
    public void showErrorDialog(final com.selsatia.golive.model.Error.Codes error) {
        // With no handler, nothing is shown. NOT_AUTHENTICATED never opens a dialog and is passed
        // to the activity's onAuthError; any other code shows an ErrorDialog tagged with this
        // class name.
        if (null != errorHandlerMsg) {
            errorHandlerMsg.post(new Runnable() {
                @Override
                public void run() {
                    if (error == com.selsatia.golive.model.Error.Codes.NOT_AUTHENTICATED) {
                        ((OnAuthErrorHandler) getActivity()).onAuthError();
                        return;
                    }
                    // The fragment may have been detached, or its state saved, by the time the
                    // posted task runs.
                    if (getFragmentManager() == null || isStateSaved()) {
                        return;
                    }
                    ErrorDialog.newInstance(error).show(getFragmentManager(), SearchEventsFragment.class.getName());
                }
            });
        }
    }

    @Override
    public void showEventInfoDialog(@NonNull EpgItemChannel channelItem, @NonNull EpgItemProgram programItem,
                                    @NonNull EpgEventResponse epgEvent, int type, boolean isUsePreviewLoader) {
        // Shown on the child fragment manager, so the dialog's callbacks come back to this
        // fragment.
        TvGuideEventInfoDialog.newInstance(channelItem, programItem, epgEvent, type, isUsePreviewLoader)
                .show(getChildFragmentManager(), TAG);
    }

    @Override
    public void updateProgramReminder(EpgItemChannel channel, EpgItemProgram program) {
        // A reminder change from the info dialog is applied to the search results through the
        // presenter.
        presenter.updateEventReminder(channel, program);
    }

    @Override
    public void updateEpgReminder(@NonNull EpgItemChannel channelItem, @NonNull EpgItemProgram programItem) {
        // The same reminder change is also passed up to the parent fragment so its EPG view can
        // match it.
        updateEpgCallback.updateProgramReminder(channelItem, programItem);
    }

    @Override
    public void updateItemViewReminder(int epgEventPosition, EventItem eventItem) {
        // Only a row currently on screen is changed; for an off-screen position or null item
        // nothing happens.
        View view = getViewByPosition(epgEventPosition, eventsListView);
        if (null == eventItem || null == view) return;
        View reminder = view.findViewById(R.id.search_item_alarm);

        if (null == reminder) return;
        // The show or hide animation starts before the visibility is set.
        if (eventItem.isHasReminder()) {
            reminder.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.show_reminder));
            reminder.setVisibility(View.VISIBLE);
        } else {
            reminder.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.hide_reminder));
            reminder.setVisibility(View.GONE);
        }
    }

    @Override
    public OngoingEventsAdapter createOngoingAdapter(ArrayList<EventItem> playables) {
        return new OngoingEventsAdapter(getContext(), playables, (GuideActivity) getActivity());
    }

    /**
     * Turns an adapter position into an on-screen child index. Example: first visible 10 with 5
     * children covers 10 to 14, so position 12 gives child 2 and position 15 gives null.
     */
    private View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return null;
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Returns true to consume D-pad back only when the list itself has focus, moving focus to the
     * tab; otherwise false so the caller handles back.
     */
    public boolean onKeyDpadBackPressed() {
        if (eventsListView.isFocused()) {
            requestTabFocus();
            return true;
        }
        return false;
    }

    public boolean onKeyDpadCenterUp() {
        // Looks up the SearchView's inner text field; when it has focus, D-pad center opens the
        // keyboard and the key is consumed.
        View v = searchView.findViewById(R.id.search_src_text);
        if (v.hasFocus()) {
            showSoftInputUnchecked();
            return true;
        }
        return false;
    }

    // shows the soft keyboard through the hidden InputMethodManager method via reflection
    private void showSoftInputUnchecked() {
        // The method is looked up on the runtime class with an int flag and ResultReceiver and
        // called with flag 0 and no receiver; a missing method or a failed call is only logged,
        // and the keyboard then does not appear.
        InputMethodManager imm = (InputMethodManager) searchView.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            Method method = null;
            try {
                method = imm.getClass().getMethod("showSoftInputUnchecked", int.class, ResultReceiver.class);
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "showSoftInputUnchecked() failed; Keyboard doesn't appear.e: ", e);
            }
            if (method != null) {
                try {
                    method.invoke(imm, 0, null);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "showSoftInputUnchecked() failed; Keyboard doesn't appear.e: ", e);
                } catch (InvocationTargetException e) {
                    Log.e(TAG, "showSoftInputUnchecked() failed; Keyboard doesn't appear.e: ", e);
                }
            }
        }
    }
}
