/*
 * Adapts an already-built BaseLoader to the LoaderManager callback interface and routes each
 * finished LoadingResult to a LoaderResponseListener, either as data or as an error code.
 */
package com.selsatia.golive.loader.callback;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.selsatia.golive.loader.BaseLoader;
import com.selsatia.golive.loader.result.LoadingResult;
import com.selsatia.golive.model.Error;
import com.selsatia.golive.utils.Log;

public class BaseLoaderCallback<D> implements LoaderManager.LoaderCallbacks<LoadingResult<D>> {

    private static final String TAG = "BaseLoaderCallback";

    BaseLoader<D> loader;

    LoaderResponseListener<D> responseListener;

    public BaseLoaderCallback(BaseLoader<D> loader, LoaderResponseListener<D> responseListener) {
        this.loader = loader;
        this.responseListener = responseListener;
    }

    @Override
    public Loader<LoadingResult<D>> onCreateLoader(int id, Bundle args) {
        // The loader given at construction is returned whatever the id or bundle, so each instance
        // of this callback serves exactly one loader.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<LoadingResult<D>> loader, LoadingResult<D> loadingResult) {
        if (responseListener == null) {
            Log.e(TAG, "#onLoadFinished() failed: listener is null");
            return;
        }

        // A null result is reported as UNSPECIFIED_ERROR rather than dropped, so a set listener
        // always hears back once the load finishes.
        if (loadingResult == null) {
            Log.e(TAG, "#onLoadFinished() failed: data is null");
            responseListener.onFailed(Error.Codes.UNSPECIFIED_ERROR);
            return;
        }

        if (loadingResult.isSuccessful()) {
            responseListener.onSuccess(loadingResult.getData());
        } else {
            responseListener.onFailed(loadingResult.getError());
        }
    }

    @Override
    public void onLoaderReset(Loader<LoadingResult<D>> loader) {

    }
}
