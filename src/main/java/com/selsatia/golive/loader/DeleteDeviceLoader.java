/*
 * Deletes one service device through DataManager on a background thread. A successful delete
 * carries no data: the result holds null with error code NONE. A LoadDataException is reported to
 * crash logging and analytics, logged as a warning, and returned as a LoadingResult with the error
 * code. The class extends BaseLoader directly, so there is no token-refresh retry.
 */
package com.selsatia.golive.loader;

import android.content.Context;

import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.LoadDataException;
import com.selsatia.golive.loader.result.LoadingResult;
import com.selsatia.golive.model.ServiceDevice;
import com.selsatia.golive.utils.Log;

public class DeleteDeviceLoader extends BaseLoader<Void> {

    private static final String TAG = "DeleteDeviceLoader";

    private ServiceDevice deviceToDelete;

    public DeleteDeviceLoader(Context context, ServiceDevice deviceToDelete) {
        super(context);
        this.deviceToDelete = deviceToDelete;
    }

    @Override
    public LoadingResult<Void> loadInBackground() {
        try {
            DataManager.getInstance(getContext()).deleteDevice(deviceToDelete);
            return new LoadingResult<>(null, com.selsatia.golive.model.Error.Codes.NONE);
        } catch (LoadDataException e) {
            Log.logCrashlyticsException(e);
            AnalyticsManager.getInstance().sendErrorEvent("Error message - BAS error", e.getError().toString());
            Log.w(TAG, "#loadInBackground() failed; e = " + e);
            return new LoadingResult<>(e.getError());
        }
    }
}
