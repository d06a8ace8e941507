/*
 * Polls the data layer for a channel's current thumb until one newer than the start time arrives.
 * It waits 10 seconds between tries, gives up after nine tries or once the waiting would cover the
 * start-to-end span, and stops early if the thread is interrupted. In those cases it returns the
 * last thumb fetched, even if it is stale or null. onReset interrupts a running poll through a
 * weakly held thread reference.
 */
package com.selsatia.golive.loader;

import android.content.Context;

import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.loader.result.LoadingResult;
import com.selsatia.golive.loader.result.ThumbResult;
import com.selsatia.golive.model.Thumb;
import com.selsatia.golive.utils.Log;

import java.lang.ref.WeakReference;

public class ThumbLoader extends BaseLoader<ThumbResult> {

    private static final int RETRY_MAX_COUNT = 9;
    private static final int RETRY_DELAY_MILLS = 10000;
    private static final String TAG = ThumbLoader.class.getSimpleName();

    private final int channelId;
    private final long thumbStartDate;
    private final long thumbEndDate;
    WeakReference<Thread> backgroundThread = new WeakReference<>(null);

    public ThumbLoader(Context context, int channelId, long thumbStartDate, long thumbEndDate) {
        super(context);
        this.channelId = channelId;
        this.thumbStartDate = thumbStartDate;
        this.thumbEndDate = thumbEndDate;
    }

    @Override
    public LoadingResult loadInBackground() {
        backgroundThread = new WeakReference<>(Thread.currentThread());
        try {
            Thumb thumb;
            int counter = 0;

            // With a start of 0 and an end of 25000, the first try fails, so counter is 1 and
            // 10000 < 25000, and the loop sleeps. The second try gives 20000 < 25000 and sleeps
            // again. The third try gives 30000 >= 25000 and returns the last thumb, after two
            // sleeps.
            while (counter < RETRY_MAX_COUNT) {
                thumb = DataManager.getInstance(getContext()).getThumb(channelId);
                // A thumb counts only if its time is strictly after the start, so a thumb stamped
                // exactly at the start keeps the loop polling.
                if (thumb != null
                        && thumb.getTime() != null
                        && thumb.getTime().getTime() > thumbStartDate) {
                    return new ThumbResult(thumb);
                } else {
                    counter += 1;
                    // Checked before sleeping, so the final failed try returns at once instead of
                    // waiting another 10 seconds.
                    if (counter * RETRY_DELAY_MILLS >= thumbEndDate - thumbStartDate
                            || counter >= RETRY_MAX_COUNT) {
                        return new ThumbResult(thumb);
                    }
                    try {
                        Thread.sleep(RETRY_DELAY_MILLS);
                    } catch (InterruptedException exc) {
                        Log.w(TAG, "Thread is interrupted. It is OK.");
                        // Restoring the interrupt flag lets code further up the thread still see
                        // that an interrupt happened.
                        Thread.currentThread().interrupt();
                        return new ThumbResult(thumb);
                    }
                }
            }
            return null;
        } finally {
            backgroundThread = new WeakReference<>(null);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        Thread thread = backgroundThread.get();
        if (thread != null) {
            thread.interrupt();
        }
    }
}
