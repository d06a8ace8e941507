/*
 * Creates a CheckVersionLoader for a fixed request and passes its result to the owning activity,
 * but only when that activity implements CheckVersionInterface; otherwise the result is dropped.
 */
package com.selsatia.golive.loader.callback;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.selsatia.golive.loader.CheckVersionLoader;
import com.selsatia.golive.loader.result.LoadingResult;
import com.selsatia.golive.model.CheckVersionRequest;

public class CheckVersionCallback implements LoaderManager.LoaderCallbacks<LoadingResult> {

    private FragmentActivity activity;

    public CheckVersionCallback(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public Loader<LoadingResult> onCreateLoader(int i, Bundle bundle) {
        CheckVersionRequest request = new CheckVersionRequest("2.186.5566");
        // The cast through raw Loader is unchecked; it lets the loader be returned under this
        // callback's raw LoadingResult type.
        return (Loader<LoadingResult>) (Loader) new CheckVersionLoader(activity, request);
    }

    @Override
    public void onLoadFinished(Loader<LoadingResult> loader, LoadingResult response) {
        // The result, which may be null, is passed on unchanged, so the activity has to handle
        // success, failure and null itself.
        if (activity != null && activity instanceof CheckVersionInterface) {
            ((CheckVersionInterface) activity).onCheckVersionResponse(response);
        }
    }

    @Override
    public void onLoaderReset(Loader<LoadingResult> loader) {

    }
}
