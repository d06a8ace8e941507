// Stand-in for the Cast Companion Library's LogUtils (the library is not served): debug lines go
// straight to android.util.Log.
package com.google.android.libraries.cast.companionlibrary.utils;

import android.util.Log;

public class LogUtils {

    private LogUtils() {
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, message);
    }
}
