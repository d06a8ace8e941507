/*
 * Loads the popular events of one type through the authorized load path and wraps them in a
 * popular events result. While a load runs, its worker thread is held weakly so that resetting the
 * loader can interrupt it. The finally block clears the reference whether the load returns or
 * throws.
 */
package com.selsatia.golive.loader;

import android.content.Context;

import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.LoadDataException;
import com.selsatia.golive.loader.result.LoadingResult;
import com.selsatia.golive.loader.result.PopularEventsResult;
import com.selsatia.golive.model.EventItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PopularEventsLoader extends BaseAuthLoader<ArrayList<EventItem>> {

    /**
     * Points at the thread running performAuthorizedLoad, and at nothing otherwise.
     */
    WeakReference<Thread> backgroundThread = new WeakReference<>(null);
    private String popularType;

    public PopularEventsLoader(Context context, String popularType) {
        super(context);
        this.popularType = popularType;
    }

    @Override
    public LoadingResult performAuthorizedLoad() throws LoadDataException {
        backgroundThread = new WeakReference<>(Thread.currentThread());
        try {
            // The type passed to the constructor is sent unchanged to the data layer's popular
            // events query.
            return new PopularEventsResult(DataManager.getInstance(getContext()).popularEvents(popularType));
        } finally {
            backgroundThread = new WeakReference<>(null);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Null when no load is running, so there is nothing to interrupt.
        Thread thread = backgroundThread.get();
        if (thread != null) {
            thread.interrupt();
        }
    }
}
