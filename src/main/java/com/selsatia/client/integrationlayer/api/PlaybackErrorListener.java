/*
 * Base class for error callbacks that also times a session. The constructor records a start time
 * from SystemClock.elapsedRealtime, and later log lines stamp each message with the seconds
 * elapsed since then. Subclasses implement the three error callbacks. startSession can be called
 * again to restart the clock, and endSession logs the elapsed time without resetting it.
 */
package com.selsatia.client.integrationlayer.api;

import android.os.SystemClock;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * This class is a collection of callbacks which will be invoked on occurred errors of different types
 */
public abstract class PlaybackErrorListener {
    private static final NumberFormat TIME_FORMAT;

    static {
        // Uses the US locale with exactly two fraction digits, so 1500 ms elapsed prints as "1.50"
        // whatever the device locale.
        TIME_FORMAT = java.text.NumberFormat.getInstance(Locale.US);
        TIME_FORMAT.setMinimumFractionDigits(2);
        TIME_FORMAT.setMaximumFractionDigits(2);
    }

    private static final String TAG = "PlayerErrorListener";

    private long sessionStartTimeMs;

    public PlaybackErrorListener() {
        startSession();
    }

    protected String getSessionTimeString() {
        return getTimeString(SystemClock.elapsedRealtime() - sessionStartTimeMs);
    }

    private String getTimeString(long timeMs) {
        return TIME_FORMAT.format((float) timeMs / 1000);
    }

    protected final void startSession() {
        sessionStartTimeMs = SystemClock.elapsedRealtime();
        Logger.d(TAG, "start [0]");
    }

    private void printPlayerError(String type, Exception e) {
        Logger.e(TAG, "internalError [" + getSessionTimeString() + ", " + type + "]", e);
    }

    public final void endSession() {
        Logger.d(TAG, "end [" + getSessionTimeString() + "]");
    }

    public abstract void onPlayerError(Exception e);
    public abstract void onNetworkError(Exception e);
    public abstract void onDrmSessionManagerError(Exception e);


}
