package com.selsatia.golive.loader.callback;

import com.selsatia.golive.model.Error;

/**
 * Listener for loaders responses.
 */
public interface LoaderResponseListener<D> {
    /**
     * BaseLoaderCallback calls exactly one of these two methods for each finished load.
     */
    void onSuccess(D data);

    void onFailed(Error.Codes error);
}
