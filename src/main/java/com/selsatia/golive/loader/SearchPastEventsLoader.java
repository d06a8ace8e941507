/*
 * Searches past events through the authorized load path and wraps the data layer's response in a
 * generic loading result. During a load, the worker thread is held weakly so that onReset can
 * interrupt it. A finally block clears the reference after the call returns or throws.
 */
package com.selsatia.golive.loader;

import android.content.Context;

import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.LoadDataException;
import com.selsatia.golive.data.model.SearchEventsRequest;
import com.selsatia.golive.data.model.SearchEventsResponse;
import com.selsatia.golive.loader.result.LoadingResult;

import java.lang.ref.WeakReference;

public class SearchPastEventsLoader extends BaseAuthLoader<SearchEventsResponse> {

    private final SearchEventsRequest request;
    private WeakReference<Thread> backgroundThread = new WeakReference<>(null);

    public SearchPastEventsLoader(Context context, SearchEventsRequest request) {
        super(context);
        this.request = request;
    }

    @Override
    public LoadingResult<SearchEventsResponse> performAuthorizedLoad() throws LoadDataException {
        backgroundThread = new WeakReference<>(Thread.currentThread());
        try {
            // The request built by the caller is passed unchanged to the data layer, and no
            // further filtering is done here.
            return new LoadingResult<>(DataManager.getInstance(getContext()).searchPastEvents(request));
        } finally {
            backgroundThread = new WeakReference<>(null);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Null when no load is running or the thread was collected.
        Thread thread = backgroundThread.get();
        if (thread != null) {
            thread.interrupt();
        }
    }
}
