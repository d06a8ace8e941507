/*
 * A Fabric logger that ignores the caller's force flag, so every message passes through the
 * configured level filter.
 */
package com.selsatia.golive.utils;

import io.fabric.sdk.android.DefaultLogger;

public class CrashlyticsLogger extends DefaultLogger {

    public CrashlyticsLogger(int level) {
        super(level);
    }

    @Override
    public void log(int priority, String tag, String msg, boolean forceLog) {
        super.log(priority, tag, msg, false);
    }
}
