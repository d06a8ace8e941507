/*
 * Declares how the search-events screen's presenter talks to its data source and its view. The
 * Repository starts paged loads of future and past events by query plus an ongoing-events load,
 * and the View exposes what the presenter may do to the screen: progress, tabs, list adapter and
 * scroll state, dialogs and navigation to fullscreen.
 */
package com.selsatia.golive.fragment.events;

import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;

import com.selsatia.golive.adapter.OngoingEventsAdapter;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.data.model.EpgEventResponse;
import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.mvp.MvpRepository;
import com.selsatia.golive.mvp.MvpView;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;

import java.util.ArrayList;

public interface SearchEventsContract {
    interface Repository extends MvpRepository<SearchEventsPresenter> {

        /**
         * Loads the given page of up to elementsOnPageCount events that match query, starting from
         * timeStamp. Past events use the same parameters.
         */
        void startLoadFutureEvents(@NonNull String query, long timeStamp, int page, int elementsOnPageCount);
        void startLoadPastEvents(@NonNull String query, long timeStamp, int page, int elementsOnPageCount);
        /**
         * Ongoing events take a filter and the current time in milliseconds, with no page
         * arguments.
         */
        void startLoadOngoingEvents(@NonNull String filter, long nowMills);
    }

    interface View extends MvpView {
        void requestTabFocus();

        /**
         * The list state is a Parcelable, so it can be kept in a Bundle and handed back through
         * setListState.
         */
        Parcelable getListState();

        void showThatQueryNotValidMessage();

        void setQuery(@NonNull String query);

        void setListState(Parcelable listState);

        void hideProgress();

        void setListAdapter(ArrayAdapter<EventItem> adapter);

        void setListDescription(String description, int color);

        /**
         * Live fullscreen is selected by an int position, while catch-up takes the event item
         * itself.
         */
        void goToLiveFullscreen(int position, Settings settings);

        void goToCatchupFullscreen(@NonNull EventItem eventItem, Settings settings);

        void updateItemViewReminder(int position, @NonNull EventItem eventItem);

        void showProgress();

        void checkTab(SearchListType listType);

        void removeViewSelection();

        void enableRefreshView(boolean enabled);

        void hideListFooterProgress();

        void showListFooterProgress();

        void clearSearchFocus();

        void cleanListDescription();

        /**
         * Takes a total count and a starting page number, the same kind of paging values the
         * repository loads use.
         */
        void resetListScrollListener(int totalCount, int startPageNumber);

        void setScrollListenerEnabled(boolean enabled);

        void showErrorDialog(Error.Codes message);

        /**
         * type and isUsePreviewLoader are passed through to the dialog together with the event's
         * channel and program.
         */
        void showEventInfoDialog(@NonNull EpgItemChannel channel, @NonNull EpgItemProgram program,
                                 @NonNull EpgEventResponse eventResponse, int type,
                                 boolean isUsePreviewLoader);

        /**
         * The view builds the ongoing-events adapter from the given events; the result can then be
         * passed to setListAdapter.
         */
        OngoingEventsAdapter createOngoingAdapter(final ArrayList<EventItem> events);

        void updateEpgReminder(@NonNull EpgItemChannel channel,
                               @NonNull EpgItemProgram program);
    }
}
