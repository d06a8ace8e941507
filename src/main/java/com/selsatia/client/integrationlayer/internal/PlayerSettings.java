/*
 * Stores player preferences in a private SharedPreferences file through one process-wide instance;
 * currently this is a single flag for low video quality on mobile networks.
 */
package com.selsatia.client.integrationlayer.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

public class PlayerSettings {

    private static final String SETTINGS_FILE_NAME = "player_settings";
    private static final String KEY_LOW_VIDEO_QUALITY_IN_MOBILE_NETWORK =
            "KEY_LOW_VIDEO_QUALITY_IN_MOBILE_NETWORK";

    private static volatile PlayerSettings instance;

    private SharedPreferences preferences;

    private PlayerSettings(final Context context) {
        this.preferences = context.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static PlayerSettings getInstance(@NonNull final Context context) {
        if (instance == null) {
            // Double-checked locking on a volatile field builds the instance only once; the
            // Context passed on the first call is the one that is kept, and contexts passed later
            // are ignored.
            synchronized (PlayerSettings.class) {
                if (instance == null) {
                    instance = new PlayerSettings(context);
                }
            }
        }
        return instance;
    }

    public boolean isLowVideoQualityInMobileNetwork() {
        // Returns false until a value has been stored.
        return preferences.getBoolean(KEY_LOW_VIDEO_QUALITY_IN_MOBILE_NETWORK, false);
    }

    public void setLowVideoQualityInMobileNetwork(boolean val) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit().putBoolean(KEY_LOW_VIDEO_QUALITY_IN_MOBILE_NETWORK, val).apply();
    }
}
