/*
 * Base activity that records on create whether the device counts as a TV dongle, then requests a
 * fixed sensor orientation. It also records whether that request differs from the current
 * orientation.
 */
package com.selsatia.golive;

import android.app.UiModeManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class OrientationBlockActivity extends FragmentActivity {
    protected boolean isNeedToRecreateActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkIsTv();
        setOrientation();
    }

    /**
     * Sets the App dongle flag that other classes read, such as MenuManager's scale choice.
     */
    private void checkIsTv() {
        // If running on an Android TV device
        boolean tvOrientation = ((UiModeManager) getSystemService(UI_MODE_SERVICE)).getCurrentModeType()
                == Configuration.UI_MODE_TYPE_TELEVISION;

        // registerReceiver with a null receiver only returns the sticky battery intent. A level of
        // 0, or a missing level extra, which defaults to 0, counts as having no battery.
        boolean isMobileDevice = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                    .getIntExtra(BatteryManager.EXTRA_LEVEL, 0) != 0;

        // The device counts as a dongle if it is in television UI mode or reports no battery
        // level.
        App.setIsTvDongle(tvOrientation || !isMobileDevice);
    }

    protected void setOrientation() {

        boolean isPhone = getResources().getBoolean(R.bool.device_is_phone);
        int currentOrientation = getScreenOrientation();

        // Only phones that are not Android TV devices get portrait. This uses isAndroidTvDevice,
        // not the dongle flag set above.
        int orientation = (isPhone && !App.isAndroidTvDevice()) ?
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT :
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

        // For example, a phone currently in landscape compares SENSOR_PORTRAIT with
        // SENSOR_LANDSCAPE, so the flag is true and subclasses can read it.
        isNeedToRecreateActivity =  orientation != currentOrientation;

        setRequestedOrientation(orientation);
    }

    public int getScreenOrientation() {
        // Any configuration other than portrait, including undefined, maps to SENSOR_LANDSCAPE.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT :
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }
}
