/*
 * Common AsyncTaskLoader base that forces a new load every time loading starts. It tracks a
 * volatile inProgress flag that other threads can poll through isInProgress.
 */
package com.selsatia.golive.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.selsatia.golive.loader.result.LoadingResult;

public abstract class BaseLoader<D> extends AsyncTaskLoader<LoadingResult<D>> {

    private volatile boolean inProgress = false;

    public BaseLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
        // Only stop, cancel and reset clear the flag; nothing here clears it when a load delivers
        // its result.
        inProgress = true;
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
        inProgress = false;
    }

    @Override
    public void onCanceled(LoadingResult<D> data) {
        super.onCanceled(data);
        inProgress = false;
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        inProgress = false;
    }

    public boolean isInProgress() {
        return inProgress;
    }
}
