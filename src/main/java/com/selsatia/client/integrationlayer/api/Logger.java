/*
 * Routes log calls through a single process-wide ExternalLogger that the host installs, for
 * example through VideoPlayerConfig. Each static method forwards to the matching callback when a
 * logger is set. Otherwise it hands the message to logInternal, which drops it. Because the logger
 * is held in a static field, installing or clearing it affects every caller in the process.
 */
package com.selsatia.client.integrationlayer.api;

import android.support.annotation.Nullable;

public class Logger {
    @Nullable
    private static ExternalLogger externalLogger;

    /**
     * Passing null removes the current logger, after which all messages are discarded.
     */
    public static void setExternalLogger(@Nullable ExternalLogger logger) {
        externalLogger = logger;
    }

    public static void d(String tag, String msg) {
        if (externalLogger != null) {
            externalLogger.d(tag, msg);
        } else {
            logInternal(tag, msg, 3);
        }
    }

    public static void w(String tag, String msg) {
        if (externalLogger != null) {
            externalLogger.w(tag, msg);
        } else {
            logInternal(tag, msg, 5);
        }
    }

    public static void v(String tag, String msg) {
        if (externalLogger != null) {
            externalLogger.v(tag, msg);
        } else {
            logInternal(tag, msg, 5);
        }
    }

    public static void i(String tag, String msg) {
        if (externalLogger != null) {
            externalLogger.i(tag, msg);
        } else {
            logInternal(tag, msg, 5);
        }
    }

    public static void e(String tag, String msg) {
        if (externalLogger != null) {
            externalLogger.e(tag, msg);
        } else {
            logInternal(tag, msg, 5);
        }
    }

    /**
     * Only this overload forwards a Throwable. The other Throwable overloads of the interface are
     * never called from this class.
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (externalLogger != null) {
            externalLogger.e(tag, msg, tr);
        } else {
            logInternal(tag, msg, 5);
        }
    }

    // Without an external logger, messages are discarded.
    private static void logInternal(String tag, String msg, int logLevel) {
    }

    /**
     * Implemented by the host to receive log output. Each message and the caller's tag are passed
     * through unchanged.
     */
    public interface ExternalLogger {
        public void d(String tag, String msg);

        public void d(String tag, String msg, Throwable tr);

        public void w(String tag, String msg);

        public void w(String tag, String msg, Throwable tr);

        public void v(String tag, String msg);

        public void v(String tag, String msg, Throwable tr);

        public void i(String tag, String msg);

        public void i(String tag, String msg, Throwable tr);

        public void e(String tag, String msg);

        public void e(String tag, String msg, Throwable tr);
    }
}
