/*
 * Searches upcoming events through the authorized load path and returns the data layer's response
 * as is. Before returning, it passes the found items to the reminder manager. The worker thread is
 * tracked weakly during the load so that onReset can interrupt it, and the reference is cleared in
 * finally.
 */
package com.selsatia.golive.loader;

import android.content.Context;

import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.LoadDataException;
import com.selsatia.golive.data.model.SearchEventsRequest;
import com.selsatia.golive.data.model.SearchEventsResponse;
import com.selsatia.golive.loader.result.LoadingResult;
import com.selsatia.golive.utils.EpgReminderManager;

import java.lang.ref.WeakReference;

public class SearchFutureEventsLoader extends BaseAuthLoader<SearchEventsResponse> {

    private final SearchEventsRequest request;
    private WeakReference<Thread> backgroundThread = new WeakReference<>(null);

    public SearchFutureEventsLoader(Context context, SearchEventsRequest request) {
        super(context);
        this.request = request;
    }

    @Override
    public LoadingResult<SearchEventsResponse> performAuthorizedLoad() throws LoadDataException {
        backgroundThread = new WeakReference<>(Thread.currentThread());
        try {
            SearchEventsResponse response = DataManager.getInstance(getContext()).searchFutureEvents(request);
            // Runs on the loader thread before the result is delivered. If it throws, no result is
            // returned for this load.
            EpgReminderManager.setReminders(getContext(), response.getItemList());
            return new LoadingResult<>(response);
        } finally {
            backgroundThread = new WeakReference<>(null);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Null means no load is running, or the thread has been collected.
        Thread thread = backgroundThread.get();
        if (thread != null) {
            thread.interrupt();
        }
    }
}
