package com.selsatia.golive.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

/**
 * Source of the per-device serial part of the device identifier: the Android ID
 * (Settings.Secure.ANDROID_ID). Not final, so AndroidDeviceIdentifier can be handed a substitute.
 */
public class AndroidSerialProvider {

    protected AndroidSerialProvider() {
    }

    public static AndroidSerialProvider create() {
        return new AndroidSerialProvider();
    }

    /**
     * @return the Android ID, or null when the system has none
     */
    @SuppressLint("HardwareIds")
    public String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
