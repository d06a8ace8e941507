/*
 * Schedules reconnect attempts with delays of 1, 3, 5 and 10 seconds, then 30 seconds for every
 * later attempt. Each notifyNext cancels any pending post, posts this Runnable after the current
 * delay and advances the step. run sends a message, and handling that message calls the listener's
 * onAttempt. clear cancels the pending post and drops the listener, so a message already queued
 * then does nothing.
 */
package com.selsatia.golive.model;

import android.os.Handler;
import android.os.Message;

import com.selsatia.golive.utils.Log;

public class RetryingManager extends Handler implements Runnable {
    private static final String TAG = RetryingManager.class.getCanonicalName();

    private static final int[] INTERVALS = new int[]{1, 3, 5, 10, 30};

    private OnAttemptConnectionListener listener;
    private int currentInterval;

    public RetryingManager(OnAttemptConnectionListener listener) {

        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (listener != null) {
            listener.onAttempt();
        }
    }

    @Override
    public void run() {
        this.sendEmptyMessage(0);
    }

    public void notifyNext() {
        removeCallbacks();
        Log.d(TAG, String.format("#notifyNext(); Player will be restarted in %d mills", getCurrentIntervalTime()));
        postDelayed(this, getCurrentIntervalTime());
        // The step only grows within this class, so from the sixth call on every delay stays at 30
        // 000 ms.
        currentInterval++;
    }

    private long getCurrentIntervalTime() {
        if (currentInterval >= INTERVALS.length) {
            return 1000 * INTERVALS[INTERVALS.length - 1];
        }
        return 1000 * INTERVALS[currentInterval];
    }

    public void clear() {
        removeCallbacks();
        listener = null;
    }

    public void removeCallbacks() {
        this.removeCallbacks(this);
    }
}
