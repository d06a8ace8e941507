/*
 * Loads the list of popular list types through the authorized load path and wraps it in a generic
 * loading result. The worker thread is held in a weak reference only for the length of a load, so
 * onReset can interrupt a request in flight. A weak reference does not keep the thread alive.
 */
package com.selsatia.golive.loader;

import android.content.Context;

import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.LoadDataException;
import com.selsatia.golive.data.model.PopularListTypeResponse;
import com.selsatia.golive.loader.result.LoadingResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PopularListTypeLoader extends BaseAuthLoader<ArrayList<PopularListTypeResponse>> {

    WeakReference<Thread> backgroundThread = new WeakReference<>(null);

    public PopularListTypeLoader(Context context) {
        super(context);
    }

    @Override
    public LoadingResult performAuthorizedLoad() throws LoadDataException {
        // Recorded before the request so that a reset during the call can reach this thread.
        backgroundThread = new WeakReference<>(Thread.currentThread());
        try {
            return new LoadingResult<>(DataManager.getInstance(getContext()).popularListTypes());
        } finally {
            // Cleared in finally, so a later reset does not interrupt a thread that has moved on
            // to other work.
            backgroundThread = new WeakReference<>(null);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Null means no load is in progress or the thread was collected.
        Thread thread = backgroundThread.get();
        if (thread != null) {
            thread.interrupt();
        }
    }
}
