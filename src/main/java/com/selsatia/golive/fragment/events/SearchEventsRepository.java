/*
 * Turns the presenter's load requests into LoaderManager loads, one loader id per tab. Each start
 * method destroys that id's loader, then restarts it with a BaseLoaderCallback wrapping a
 * tab-specific loader and a listener. On success or failure the listener destroys the loader and
 * forwards the result to the presenter. The presenter must be set first, which its constructor
 * does through setPresenter. Requests carry the query, the timestamp formatted as a date string,
 * the page number and the page size.
 */
package com.selsatia.golive.fragment.events;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import com.selsatia.golive.data.model.SearchEventsRequest;
import com.selsatia.golive.data.model.SearchEventsResponse;
import com.selsatia.golive.data.service.ServiceConstants;
import com.selsatia.golive.loader.LoaderId;
import com.selsatia.golive.loader.SearchFutureEventsLoader;
import com.selsatia.golive.loader.SearchOngoingEventsLoader;
import com.selsatia.golive.loader.SearchPastEventsLoader;
import com.selsatia.golive.loader.callback.BaseLoaderCallback;
import com.selsatia.golive.loader.callback.LoaderResponseListener;
import com.selsatia.golive.model.Error;

class SearchEventsRepository implements SearchEventsContract.Repository {

    private SearchEventsPresenter presenter;
    private Context context;
    private LoaderManager loaderManager;

    // ongoing events are not paged
    private final int NOT_DEFINED = -1;

    SearchEventsRepository(Context context, LoaderManager loaderManager) {
        this.context = context;
        this.loaderManager = loaderManager;
    }

    @Override
    public void setPresenter(SearchEventsPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void startLoadPastEvents(String query, long timeStamp, int page, int elementsOnPageCount) {
        // Destroying before restarting drops any load still running under this id, so only the
        // newest past-events request reports back.
        loaderManager.destroyLoader(LoaderId.SEARCH_PAST_EVENTS_ID);
        // Final so the listener can hand the presenter this request's page number, which decides
        // between replacing and appending.
        final SearchEventsRequest requestObject = getSearchEventsRequest(query, timeStamp, page, elementsOnPageCount);
        loaderManager.restartLoader(LoaderId.SEARCH_PAST_EVENTS_ID,
                null,
                new BaseLoaderCallback<SearchEventsResponse>(new SearchPastEventsLoader(context, requestObject),
                        new LoaderResponseListener<SearchEventsResponse>() {
                            @Override
                            public void onSuccess(SearchEventsResponse response) {
                                // The finished loader is removed so it is not kept around to
                                // report its result again.
                                destroyLoader(LoaderId.SEARCH_PAST_EVENTS_ID);
                                presenter.onPastEventsLoaded(requestObject, response);
                            }

                            @Override
                            public void onFailed(Error.Codes errorCode) {
                                destroyLoader(LoaderId.SEARCH_PAST_EVENTS_ID);
                                presenter.onLoadListError(errorCode);
                            }
                        })
        );
    }

    @Override
    public void startLoadFutureEvents(String query, long timeStamp, int page, int elementsOnPageCount) {
        loaderManager.destroyLoader(LoaderId.SEARCH_FUTURE_EVENTS_ID);

        final SearchEventsRequest requestObject = getSearchEventsRequest(query, timeStamp, page, elementsOnPageCount);
        loaderManager.restartLoader(LoaderId.SEARCH_FUTURE_EVENTS_ID,
                null,
                new BaseLoaderCallback<SearchEventsResponse>(new SearchFutureEventsLoader(context, requestObject),
                        new LoaderResponseListener<SearchEventsResponse>() {
                            @Override
                            public void onSuccess(SearchEventsResponse response) {
                                destroyLoader(LoaderId.SEARCH_FUTURE_EVENTS_ID);
                                presenter.onFutureEventsLoaded(requestObject, response);
                            }

                            @Override
                            public void onFailed(Error.Codes errorCode) {
                                destroyLoader(LoaderId.SEARCH_FUTURE_EVENTS_ID);
                                presenter.onLoadListError(errorCode);
                            }
                        })
        );
    }

    @Override
    public void startLoadOngoingEvents(String query, long timeStamp) {
        loaderManager.destroyLoader(LoaderId.SEARCH_ONGOING_EVENTS_ID);

        // Ongoing requests pass -1 for both page and page size.
        final SearchEventsRequest requestObject = getSearchEventsRequest(query, timeStamp, NOT_DEFINED, NOT_DEFINED);
        loaderManager.restartLoader(LoaderId.SEARCH_ONGOING_EVENTS_ID,
                null,
                new BaseLoaderCallback<SearchEventsResponse>(new SearchOngoingEventsLoader(context, requestObject),
                        new LoaderResponseListener<SearchEventsResponse>() {
                            @Override
                            public void onSuccess(SearchEventsResponse response) {
                                destroyLoader(LoaderId.SEARCH_ONGOING_EVENTS_ID);
                                presenter.onOngoingEventsLoaded(response);
                            }

                            @Override
                            public void onFailed(Error.Codes errorCode) {
                                destroyLoader(LoaderId.SEARCH_ONGOING_EVENTS_ID);
                                presenter.onLoadListError(errorCode);
                            }
                        })
        );
    }

    private void destroyLoader(int id) {
        loaderManager.destroyLoader(id);
    }

    SearchEventsRequest getSearchEventsRequest(String query, long timeStamp, int pageNumber, int elementsOnPageCount) {
        // The millisecond timestamp is sent as a formatted date string, not as a number.
        final String date = ServiceConstants.OUTPUT_DATE_FORMATTER.get().format(timeStamp);
        return new SearchEventsRequest(query, date, pageNumber, elementsOnPageCount);
    }
}
