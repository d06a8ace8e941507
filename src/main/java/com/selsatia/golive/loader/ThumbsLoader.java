/*
 * Fetches a set number of thumbs for a channel between two times and returns them as a thumbs
 * result. A LoadDataException is logged and turned into a thumbs result that carries the error.
 * During the load, the worker thread is held weakly so that onReset can interrupt the request, and
 * the reference is cleared in finally.
 */
package com.selsatia.golive.loader;

import android.content.Context;

import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.LoadDataException;
import com.selsatia.golive.loader.result.LoadingResult;
import com.selsatia.golive.loader.result.ThumbsResult;
import com.selsatia.golive.utils.Log;

import java.lang.ref.WeakReference;

public class ThumbsLoader extends BaseLoader<ThumbsResult> {

    private final int channelId;
    private final int count;
    private final long startDate;
    private final long endDate;
    WeakReference<Thread> backgroundThread = new WeakReference<>(null);

    public ThumbsLoader(Context context, int channelId, int count, long startDate, long endDate) {
        super(context);
        this.channelId = channelId;
        this.count = count;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public LoadingResult loadInBackground() {
        backgroundThread = new WeakReference<>(Thread.currentThread());
        try {
            // Count and time range go to the data layer unchanged, with no checks here on count or
            // on the order of the two times.
            return new ThumbsResult(DataManager.getInstance(getContext()).getThumbs(channelId, count, startDate, endDate));
        } catch (LoadDataException e) {
            Log.e(ThumbsLoader.class.getName(), "thumbs loading failed: " + e);
            return new ThumbsResult(e.getError());
        } finally {
            backgroundThread = new WeakReference<>(null);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        Thread thread = backgroundThread.get();
        if (thread != null) {
            thread.interrupt();
        }
    }
}
