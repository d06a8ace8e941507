/*
 * Logs the given user in on a background thread and then prepares the session. After login it
 * fetches the license server URL, registers this device under its player device id, sends the
 * usage-statistics choice once, and loads the channels with a forced update. A LoadDataException
 * from any step ends the sequence at that step. The error is reported to crash logging and
 * analytics and returned as an AuthorizationResult holding the error code; success returns
 * AuthorizationResult(true).
 */
package com.selsatia.golive.loader;

import android.content.Context;

import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.LoadDataException;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.loader.result.AuthorizationResult;
import com.selsatia.golive.loader.result.LoadingResult;
import com.selsatia.golive.model.Device;
import com.selsatia.golive.model.SendUsageStatistics;
import com.selsatia.golive.model.User;
import com.selsatia.golive.model.UsingStatisticsRequest;
import com.selsatia.golive.player.PlayerFactory;
import com.selsatia.golive.utils.Log;

public class AuthorizationLoader extends BaseLoader<AuthorizationResult> {

    private final static String TAG = AuthorizationLoader.class.getCanonicalName();

    private final User user;

    public AuthorizationLoader(Context context, User user) {
        super(context);
        this.user = user;
    }

    @Override
    public LoadingResult loadInBackground() {
        try {
            DataManager.getInstance(getContext()).login(user);
            DataManager.getInstance(getContext()).loadLicenseServerUrl();

            Device device = new Device(PlayerFactory.getDeviceId(getContext()));
            DataManager.getInstance(getContext()).initDevice(device);

            // The statistics choice is sent at most once, because the sent flag is set only after
            // the request returns. If the request throws a LoadDataException, the flag stays false
            // and the next login tries again. NO_VALUE means no choice was stored, so nothing is
            // sent and only an error is logged.
            if (!Settings.getInstance(getContext()).isSentUsageStatistics()) {
                SendUsageStatistics sendUsageStatistics = Settings.getInstance(getContext()).isSendUsageStatistics();

                if (sendUsageStatistics != SendUsageStatistics.NO_VALUE) {
                    boolean allow = SendUsageStatistics.ACCEPTED == sendUsageStatistics;
                    DataManager.getInstance(getContext()).sendUsingStatistics(new UsingStatisticsRequest(allow));
                    Settings.getInstance(getContext()).setIsSentUsageStatistics(true);
                } else {
                    Log.e(TAG, "Can't send acceptance privacy policy. Value has not set");
                }
            }

            DataManager.getInstance(getContext()).getChannels(true);
            return new AuthorizationResult(true);
        } catch (LoadDataException e) {
            Log.logCrashlyticsException(e);
            AnalyticsManager.getInstance().sendErrorEvent("Error message - BAS error", e.getError().toString());
            Log.w(TAG, "AuthorizationLoader.loadInBackground() failed; e = " + e);
            return new AuthorizationResult(e.getError());
        }
    }
}
