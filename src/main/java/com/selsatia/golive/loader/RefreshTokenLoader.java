/*
 * Refreshes the user's access token after a version check, then reloads the channel list, and
 * reports the outcome as an authorization result. A version status other than VERSION_OK or a
 * missing token ends the load early with an unspecified error. Data layer failures are logged,
 * sent to crash reporting and analytics, and returned as that failure's error.
 */
package com.selsatia.golive.loader;

import android.content.Context;

import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.LoadDataException;
import com.selsatia.golive.loader.result.AuthorizationResult;
import com.selsatia.golive.loader.result.LoadingResult;
import com.selsatia.golive.model.BasToken;
import com.selsatia.golive.model.CheckVersionRequest;
import com.selsatia.golive.model.CheckVersionResponse;
import com.selsatia.golive.utils.Log;

public class RefreshTokenLoader extends BaseLoader<AuthorizationResult> {

    private static final String TAG = RefreshTokenLoader.class.getName();
    private final BasToken basToken;

    public RefreshTokenLoader(Context context, BasToken basToken) {
        super(context);
        this.basToken = basToken;
    }

    @SuppressWarnings("unchecked")
    @Override
    public LoadingResult loadInBackground() {
        try {
            CheckVersionResponse checkVersionResponse;
            CheckVersionRequest checkVersionRequest = new CheckVersionRequest("2.186.5566");
            checkVersionResponse = DataManager.getInstance(getContext()).checkVersion(checkVersionRequest);
            // A null response passes the check. Only a non-null response with another status stops
            // the refresh.
            if (checkVersionResponse != null && checkVersionResponse.status != CheckVersionResponse.Status.VERSION_OK) {
                return new AuthorizationResult(com.selsatia.golive.model.Error.Codes.UNSPECIFIED_ERROR);
            }
            // Checked after the version call, so the version request is sent even when there is no
            // token to refresh.
            if (basToken == null) {
                Log.d(getClass().getName(), "basToken is null, we can not refresh token");
                return new AuthorizationResult(com.selsatia.golive.model.Error.Codes.UNSPECIFIED_ERROR);
            }
            // Only the refresh part of the token is sent. Success is signalled by the absence of
            // an exception.
            DataManager.getInstance(getContext()).refreshToken(basToken.refreshToken);    // get new access token
            // Channels are fetched again with the flag set to true right after the refresh, before
            // success is reported.
            DataManager.getInstance(getContext()).getChannels(true);
            return new AuthorizationResult(true);
        } catch (LoadDataException e) {
            Log.e(TAG, "RefreshTokenLoader.loadInBackground() failed; e = ", e);
            Log.logCrashlyticsException(e);
            AnalyticsManager.getInstance().sendErrorEvent("Error message - BAS error", e.getError().toString());
            return new AuthorizationResult(e.getError());
        }
    }
}
