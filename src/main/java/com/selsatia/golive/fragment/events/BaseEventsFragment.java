/*
 * Base screen for event lists: it inflates a subclass-chosen layout, wires a ListView and a
 * pull-to-refresh layout, and keeps the loaded EventItem list in items. A BaseEventsPresenter
 * created in onCreate saves the description text and items into the Bundle. In onCreateView it
 * restores them through setListItems and setDescription. Subclasses supply the layout, the row
 * click and refresh listeners, and the analytics string that goToFullscreenIntent packs for the
 * catch-up player. The error handler exists only between onResume and onPause.
 */
package com.selsatia.golive.fragment.events;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatia.golive.CatchupPlayerActivity;
import com.selsatia.golive.R;
import com.selsatia.golive.adapter.PastEventsAdapter;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.utils.BasErrorHandler;

import java.util.ArrayList;

public abstract class BaseEventsFragment extends Fragment implements BaseEventsView {

    protected ListView eventsListView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected TextView eventsDescription;
    /**
     * Rebuilt empty in each onCreateView and filled from saved state; subclasses may replace it,
     * and whatever it holds at onSaveInstanceState is what gets saved.
     */
    protected ArrayList<EventItem> items;

    public static final String LIST_BUNDLE_KEY = "items_key";
    public static final String DESCRIPTION_BUNDLE_KEY = "description_key";

    private BaseEventsPresenter presenter;

    /**
     * Created in each onResume, then cleared and set to null in onPause, so it is null while the
     * fragment is paused.
     */
    protected BasErrorHandler errorHandlerMsg;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new BaseEventsPresenter(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes(), container, false);
        // initUI runs before items is created and state is restored, so the list view already
        // exists when the presenter calls setListItems during restore.
        initUI(view);
        items = new ArrayList<>();

        presenter.restoreInstanceState(savedInstanceState, items);

        return view;
    }

    @LayoutRes
    protected abstract int getLayoutRes();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        presenter.saveInstanceState(outState, eventsDescription, items);
    }

    @Override
    public void onResume() {
        super.onResume();
        errorHandlerMsg = new BasErrorHandler(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (errorHandlerMsg != null) {
            errorHandlerMsg.clearContext();
            errorHandlerMsg = null;
        }
    }

    @Override
    public void setListItems(ArrayList<EventItem> listItems) {
        // Each call installs a new adapter over the given list rather than updating the old one.
        PastEventsAdapter adapter = new PastEventsAdapter(getActivity(), listItems);
        eventsListView.setAdapter(adapter);
    }

    @Override
    public void setDescription(String description) {
        eventsDescription.setText(description);
    }

    protected void initUI(View view) {
        eventsListView = view.findViewById(R.id.search_list);
        eventsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        eventsListView.setItemsCanFocus(true);
        eventsListView.setOnItemClickListener(getOnItemClickListener());
        // Keeps a D-pad selection on screen: a row at or above the first visible position, or at
        // or below the last, is selected again so the list scrolls to it. With rows 3 to 8
        // visible, selecting 3 or 8 calls setSelection, while selecting 5 changes nothing.
        eventsListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {
                int first = parent.getFirstVisiblePosition();
                int last = parent.getLastVisiblePosition();
                if (first >= position) {
                    parent.setSelection(position);
                } else if (last <= position) {
                    parent.setSelection(position);
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });
        eventsDescription = view.findViewById(R.id.events_description);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.events_refresh_arrow_color_1,
                R.color.events_refresh_arrow_color_2,
                R.color.events_refresh_arrow_color_3,
                R.color.events_refresh_arrow_color_4
        );
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.events_refresh_indicator_background);
        swipeRefreshLayout.setOnRefreshListener(getOnRefreshListener());
        // The spinner's end offset is the theme's action bar height in pixels, so it stops that
        // far below the top; the start offset is 0.
        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true);
        swipeRefreshLayout.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(typedValue.resourceId));
    }

    @NonNull
    protected abstract String getBackCatchupActivityAnalyticsEvent();

    @NonNull
    protected abstract AdapterView.OnItemClickListener getOnItemClickListener();

    @NonNull
    protected abstract SwipeRefreshLayout.OnRefreshListener getOnRefreshListener();

    /**
     * Handles simple go to full screen scenario with catchup activity
     * Should be used in {@link AdapterView.OnItemClickListener} if there is
     * no additional logic required
     */
    protected Intent goToFullscreenIntent(final Context context, @NonNull final Parcelable item) {
        // The analytics string is read when the intent is built, so a subclass that derives it
        // from UI state reports that state at click time.
        Intent intent = new Intent(context, CatchupPlayerActivity.class);
        intent.putExtra("event_item", item);
        intent.putExtra("should_rotation_been_handled", true);
        intent.putExtra("BACK_ANALYTICS_EVENT_ARG", getBackCatchupActivityAnalyticsEvent());
        return intent;
    }
}
