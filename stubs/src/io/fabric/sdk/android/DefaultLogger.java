// Stand-in for Fabric's DefaultLogger (Fabric is not served): writes to android.util.Log the
// lines at or above its level, and forced lines whatever their level.
package io.fabric.sdk.android;

import android.util.Log;

public class DefaultLogger implements Logger {

    private final int logLevel;

    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public void log(int priority, String tag, String msg, boolean forceLog) {
        if (forceLog || priority >= logLevel) {
            Log.println(priority, tag, msg);
        }
    }
}
