/*
 * Creates a PopularEventsLoader for one popular type and forwards the loaded event list, or its
 * error code, to a PopularEventsListener together with that type. Context and listener are held
 * through weak references, so this callback does not keep them alive. If the context has been
 * collected, no loader is built. If the listener has been collected, the result is logged and
 * dropped.
 */
package com.selsatia.golive.loader.callback;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.selsatia.golive.loader.PopularEventsLoader;
import com.selsatia.golive.loader.result.LoadingResult;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.utils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GetPopularEventsCallback implements LoaderManager.LoaderCallbacks<LoadingResult<ArrayList<EventItem>>> {
    private static final String TAG = "GetPopularEventsCallback";

    private final WeakReference<Context> contextRef;

    private final WeakReference<PopularEventsListener> listener;

    /**
     * Sent back with every result so that one listener serving several types can tell the results
     * apart.
     */
    private final String popularType;

    public GetPopularEventsCallback(Context context, String popularType, PopularEventsListener listener) {
        this.listener = new WeakReference<>(listener);
        this.contextRef = new WeakReference<>(context);
        this.popularType = popularType;
    }

    @Override
    public Loader<LoadingResult<ArrayList<EventItem>>> onCreateLoader(int id, Bundle args) {
        Context context = contextRef.get();
        if (context != null) {
            return new PopularEventsLoader(context, popularType);
        } else {
            Log.e(TAG, TAG + ".onCreateLoader() failed: context is null");
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<LoadingResult<ArrayList<EventItem>>> loader, LoadingResult<ArrayList<EventItem>> loadResult) {
        if (loadResult == null) {
            // A null result is dropped silently: the listener gets neither a success nor an error
            // call.
            return;
        }

        PopularEventsListener listener = this.listener.get();
        if (listener != null) {
            if (loadResult.isSuccessful()) {
                listener.onGetPopularEvents(loadResult.getData(), popularType);
            } else {
                listener.onGetPopularEventsError(loadResult.getError(), popularType);
            }
        } else {
            Log.e(TAG, TAG + ".onLoadFinished() failed: listener is null");
        }
    }

    @Override
    public void onLoaderReset(Loader<LoadingResult<ArrayList<EventItem>>> loader) {
    }
}
