/*
 * Base for loaders whose request needs a valid session. loadInBackground runs
 * performAuthorizedLoad. If that fails with NOT_AUTHENTICATED, it refreshes the current token and
 * runs performAuthorizedLoad a second time. Any other error, or a failure of the refresh or of the
 * retry, is reported to crash logging and analytics and returned as a LoadingResult holding the
 * error code.
 */
package com.selsatia.golive.loader;

import android.content.Context;

import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.LoadDataException;
import com.selsatia.golive.loader.result.LoadingResult;
import com.selsatia.golive.utils.Log;

public abstract class BaseAuthLoader<D> extends BaseLoader<D> {

    public BaseAuthLoader(Context context) {
        super(context);
    }

    @Override
    public LoadingResult<D> loadInBackground() {
        try {
            return performAuthorizedLoad();
        } catch (LoadDataException e) {
            if (e.getError() != com.selsatia.golive.model.Error.Codes.NOT_AUTHENTICATED) {
                Log.logCrashlyticsException(e);
                AnalyticsManager.getInstance().sendErrorEvent("Error message - BAS error", e.getError().toString());
                return new LoadingResult<>(e.getError());
            }

            try {
                DataManager.getInstance(getContext()).refreshCurrentToken();
                return performAuthorizedLoad();
            } catch (LoadDataException e1) {
                Log.logCrashlyticsException(e1);
                AnalyticsManager.getInstance().sendErrorEvent("Error message - BAS error", e1.getError().toString());
                return new LoadingResult<>(e1.getError());
            }
        }
    }

    /**
     * May run twice in one load, once before and once after a token refresh, so it must be safe to
     * repeat.
     */
    public abstract LoadingResult<D> performAuthorizedLoad() throws LoadDataException;
}
