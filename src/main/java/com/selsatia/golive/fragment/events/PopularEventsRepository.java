/*
 * Runs the presenter's data requests through a LoaderManager and returns each result to the
 * presenter. Each load first destroys the loader under its fixed id and then restarts it, so a new
 * loader runs instead of any earlier one or its data. List type results reach the presenter
 * through an anonymous listener, and event results through this class acting as the
 * PopularEventsListener. setPresenter must be called before any result arrives, because every
 * callback calls the presenter.
 */
package com.selsatia.golive.fragment.events;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import com.selsatia.golive.data.Settings;
import com.selsatia.golive.data.model.PopularListTypeResponse;
import com.selsatia.golive.loader.LoaderId;
import com.selsatia.golive.loader.PopularListTypeLoader;
import com.selsatia.golive.loader.callback.BaseLoaderCallback;
import com.selsatia.golive.loader.callback.GetPopularEventsCallback;
import com.selsatia.golive.loader.callback.LoaderResponseListener;
import com.selsatia.golive.loader.callback.PopularEventsListener;
import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.utils.Log;

import java.util.ArrayList;

public class PopularEventsRepository implements
        PopularEventsContract.Repository, PopularEventsListener {

    private static final String TAG = PopularEventsRepository.class.getSimpleName();
    private Context context;
    private LoaderManager loaderManager;
    private PopularEventsPresenter presenter;

    public PopularEventsRepository(Context context, LoaderManager loaderManager) {
        this.context = context;
        this.loaderManager = loaderManager;
    }

    @Override
    public void setPresenter(PopularEventsPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void loadListTypes(final Settings settings) {
        loaderManager.destroyLoader(LoaderId.POPULAR_LIST_TYPES_LOADER_ID);
        loaderManager.restartLoader(LoaderId.POPULAR_LIST_TYPES_LOADER_ID, null,
                new BaseLoaderCallback<>(new PopularListTypeLoader(context),
                        new LoaderResponseListener<ArrayList<PopularListTypeResponse>>() {
                            @Override
                            public void onSuccess(ArrayList<PopularListTypeResponse> listTypes) {
                                listTypesLoaded(listTypes, settings);
                            }

                            @Override
                            public void onFailed(Error.Codes errorCode) {
                                listTypesLoadingError(errorCode);
                            }
                        }));
    }

    @Override
    public void loadPopularList(PopularListType popularListType) {
        loaderManager.destroyLoader(LoaderId.POPULAR_LOADER_ID);
        loaderManager.restartLoader(LoaderId.POPULAR_LOADER_ID, null,
                new GetPopularEventsCallback(context, popularListType.toString(), this));
    }

    @Override
    public void onGetPopularEvents(ArrayList<EventItem> eventItems, String checkedTag) {
        // The events loader is destroyed once its result is delivered; checkedTag is passed on
        // unchanged.
        loaderManager.destroyLoader(LoaderId.POPULAR_LOADER_ID);
        presenter.onPopularEventsLoaded(eventItems, checkedTag);
    }

    @Override
    public void onGetPopularEventsError(Error.Codes errorCode, String checkedTag) {
        loaderManager.destroyLoader(LoaderId.POPULAR_LOADER_ID);
        presenter.onPopularEventsLoadingError(errorCode, checkedTag);
    }

    void listTypesLoaded(ArrayList<PopularListTypeResponse> listTypes, Settings settings) {
        Log.d(TAG, "#listTypesLoaded: " + listTypes.size());
        loaderManager.destroyLoader(LoaderId.POPULAR_LOADER_ID);
        presenter.listTypesLoaded(listTypes, settings);
    }

    void listTypesLoadingError(Error.Codes errorCode) {
        Log.e(TAG, "#listTypesLoadingError: " + errorCode);
        loaderManager.destroyLoader(LoaderId.POPULAR_LOADER_ID);
        presenter.listTypesLoadingError(errorCode);
    }

}
