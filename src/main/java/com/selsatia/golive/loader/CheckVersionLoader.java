/*
 * Sends a version-check request through DataManager on a background thread and wraps the answer in
 * a CheckVersionResult. It extends BaseLoader directly, so it makes no token-refresh retry. A
 * LoadDataException is logged with its stack trace, reported to crash logging and analytics, and
 * returned as a LoadingResult holding the error code.
 */
package com.selsatia.golive.loader;

import android.content.Context;

import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.LoadDataException;
import com.selsatia.golive.loader.result.CheckVersionResult;
import com.selsatia.golive.loader.result.LoadingResult;
import com.selsatia.golive.model.CheckVersionRequest;
import com.selsatia.golive.utils.Log;

public class CheckVersionLoader extends BaseLoader<CheckVersionResult> {

    private final static String TAG = CheckVersionLoader.class.getCanonicalName();

    private final CheckVersionRequest request;

    public CheckVersionLoader(Context context, CheckVersionRequest request) {
        super(context);
        this.request = request;
    }

    @Override
    public LoadingResult loadInBackground() {
        try {
            return new CheckVersionResult(DataManager.getInstance(getContext()).checkVersion(request));
        } catch (LoadDataException e) {
            Log.e(TAG, "CheckVersionLoader.loadInBackground() failed; e = ", e);
            Log.logCrashlyticsException(e);
            AnalyticsManager.getInstance().sendErrorEvent("Error message - BAS error", e.getError().toString());
            return new LoadingResult<>(e.getError());
        }
    }
}
