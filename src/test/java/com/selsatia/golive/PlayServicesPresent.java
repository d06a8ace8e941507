package com.selsatia.golive;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Google Play services as a device that has them would report it: a test that needs them present
 * uses {@code @Config(shadows = PlayServicesPresent.class)}; without it the app's own
 * "install Play services" path runs.
 */
@Implements(GoogleApiAvailability.class)
public class PlayServicesPresent {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
