/*
 * Routes all app logging through one path. Every level method and the exception reporter send to
 * Crashlytics only when the feature flag is on and Fabric is initialized, and this is checked on
 * each call. The Throwable overloads append the stack trace after a newline. Device output goes
 * through logToDevice, whose body is empty, so with Crashlytics off all messages are dropped.
 */
package com.selsatia.golive.utils;

import com.selsatia.golive.data.FeatureConfig;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class Log {

    /**
     * Throws, so the class cannot be instantiated, even reflectively.
     */
    private Log() {
        throw new IllegalAccessError("Utility class");
    }

    /**
     * Records a non-fatal exception report rather than a log line.
     */
    public static void logCrashlyticsException(final Throwable th) {
        if (isCrashlyticsEnabled()) {
            Crashlytics.logException(th);
        }
    }

    public static void v(final String tag, final String msg) {
        logToAll(tag, msg, android.util.Log.VERBOSE);
    }

    public static void d(final String tag, final String msg) {
        logToAll(tag, msg, android.util.Log.DEBUG);
    }

    public static void w(String tag, String msg) {
        logToAll(tag, msg, android.util.Log.WARN);
    }

    public static void i(String tag, String msg) {
        logToAll(tag, msg, android.util.Log.INFO);
    }

    public static void e(String tag, String msg) {
        logToAll(tag, msg, android.util.Log.ERROR);
    }

    public static void d(String tag, String msg, Throwable tr) {
        logToAll(tag, msg+"\n"+ android.util.Log.getStackTraceString(tr), android.util.Log.DEBUG);
    }

    public static void v(String tag, String msg, Throwable tr) {
        logToAll(tag, msg+"\n"+ android.util.Log.getStackTraceString(tr), android.util.Log.VERBOSE);
    }

    public static void i(String tag, String msg, Throwable tr) {
        logToAll(tag, msg+"\n"+ android.util.Log.getStackTraceString(tr), android.util.Log.INFO);
    }

    public static void w(String tag, String msg, Throwable tr) {
        logToAll(tag, msg+"\n"+ android.util.Log.getStackTraceString(tr), android.util.Log.WARN);
    }

    public static void e(String tag, String msg, Throwable tr) {
        logToAll(tag, msg+"\n"+ android.util.Log.getStackTraceString(tr), android.util.Log.ERROR);
    }

    private static void logToAll(final String tag, final String msg, final int priority) {
        if (isCrashlyticsEnabled()) {
            Crashlytics.log(priority, tag, msg);
        }
        logToDevice(tag, msg, priority);
    }

    // Logging to the device log is disabled.
    private static void logToDevice(final String tag, final String msg, final int priority) {
    }

    /**
     * When the flag is on but Fabric is not initialized, a warning goes to logToDevice and the
     * method returns false. No Crashlytics call in this class runs without passing this check.
     */
    private static boolean isCrashlyticsEnabled(){
        if (FeatureConfig.isFeatureCrashlyticsEnabled()){
            if (Fabric.isInitialized()) return true;
            logToDevice(Log.class.getName(), "#isCrashlyticsEnabled() failed: Fabric.isInitialized() = false",
                    android.util.Log.WARN);
        }
        return false;
    }
}
