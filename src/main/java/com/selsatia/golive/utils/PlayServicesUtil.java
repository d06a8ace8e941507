/*
 * Checks whether Google Play services is usable and returns true only on SUCCESS. Any other result
 * returns false. If the user can fix the problem, the library's resolution dialog is shown first;
 * if not, the code is logged.
 */
package com.selsatia.golive.utils;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesUtil {
    private static final String TAG = "PlayServicesUtil";
    /**
     * The request code the resolution dialog uses when it starts its activity for a result, so the
     * activity can match that result.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 999;

    private PlayServicesUtil() {
        throw new IllegalAccessError("Utility class");
    }

    public static boolean checkGooglePlayServices(@NonNull final Activity activity) {
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                final Dialog errorDialog = googleApiAvailability.getErrorDialog(activity,
                        resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
                errorDialog.show();
            } else {
                Log.e(TAG, "User unresolvable error of GooglePlayServices API with code: " + resultCode);
            }
            return false;
        }

        return true;
    }
}
