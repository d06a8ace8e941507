/*
 * Logs the milliseconds between consecutive log calls through one static timestamp shared by the
 * whole process. The first call ever, or the first after reset, only records a start time, since
 * -1 marks that none is stored.
 */
package com.selsatia.golive.utils;

@SuppressWarnings("unused")
public class TimeLogger {
    private final static String TAG = "TimeLogger";
    private static long lastTimeMillis = -1;

    private TimeLogger(){
        throw new IllegalAccessError("Utility class");
    }

    public static void reset() {
        lastTimeMillis = -1;
        Log.d(TAG, "Reset time");
    }

    public static void log(String text) {
        if (lastTimeMillis != -1) {
            Log.d(TAG, text + " Time: " + (System.currentTimeMillis() - lastTimeMillis));
        }
        lastTimeMillis = System.currentTimeMillis();
    }
}
