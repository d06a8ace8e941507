/*
 * Sends the user's choice about usage statistics to the service on a background thread. On
 * success, it records in settings that the choice has been sent. Failures are reported to crash
 * logging and analytics and returned as the error carried by the exception.
 */
package com.selsatia.golive.loader;

import android.content.Context;

import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.LoadDataException;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.loader.result.LoadingResult;
import com.selsatia.golive.model.UsingStatisticsRequest;
import com.selsatia.golive.utils.Log;

/**
 * The type parameter is not tied to any payload, since both results carry only an error code.
 */
public class SendUsageStatisticsLoader<D> extends BaseLoader<D> {

    private static final String TAG = "SendUsageStatisticsLoader";

    private boolean isSendUsageStatistics;

    public SendUsageStatisticsLoader(Context context, boolean isSendUsageStatistics) {
        super(context);
        this.isSendUsageStatistics = isSendUsageStatistics;
    }

    @Override
    public LoadingResult<D> loadInBackground() {
        try {
            DataManager.getInstance(getContext())
                    .sendUsingStatistics(new UsingStatisticsRequest(isSendUsageStatistics));
            // Set only after the request succeeds, so a failed send leaves the flag unchanged.
            Settings.getInstance(getContext()).setIsSentUsageStatistics(true);
            // An error code of NONE marks success.
            return new LoadingResult<>(com.selsatia.golive.model.Error.Codes.NONE);
        } catch (LoadDataException e) {
            Log.logCrashlyticsException(e);
            AnalyticsManager.getInstance().sendErrorEvent("Error message - BAS error", e.getError().toString());
            Log.w(TAG, "#loadInBackground() failed; e = " + e);
            return new LoadingResult<>(e.getError());
        }
    }
}
