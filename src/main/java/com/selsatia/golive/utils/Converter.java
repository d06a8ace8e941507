/*
 * Converts between dp and pixels using the device density divided by the 160 dpi baseline; at 480
 * dpi, 10 dp becomes 30 px.
 */
package com.selsatia.golive.utils;

import android.content.res.Resources;

public class Converter {

    public static float pixelsToDp(float px) {
        return px / (((float) Resources.getSystem().getDisplayMetrics().densityDpi) / 160.0f);
    }

    public static int dpToPixel(float dp) {
        return (int) (dp * (((float) Resources.getSystem().getDisplayMetrics().densityDpi) / 160.0f));
    }
}
