/*
 * Lets an activity receive the raw version-check result delivered by CheckVersionCallback.
 */
package com.selsatia.golive.loader.callback;

import com.selsatia.golive.loader.result.LoadingResult;

public interface CheckVersionInterface {
    void onCheckVersionResponse(LoadingResult responseData);
}
