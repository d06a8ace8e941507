/*
 * Keeps one process-wide record of the server time and its offset from the device clock, and
 * converts device timestamps to server time by subtracting that offset.
 */
package com.selsatia.golive.utils;

import java.util.Date;

public class TimeManager {
    private static volatile TimeManager instance;
    private long timeDiff;
    private Date serviceDate;

    TimeManager() {
        serviceDate = new Date();
        timeDiff = 0;
    }

    public static TimeManager getInstance() {
        // The second null check, made inside the lock, stops two threads from each creating an
        // instance.
        if (instance == null) {
            synchronized (TimeManager.class) {
                if (instance == null) {
                    instance = new TimeManager();
                }
            }
        }

        return instance;
    }

    public void setServerTime(long serviceTime, long deviceTime) {
        this.serviceDate = new Date(serviceTime);
        // Example: server 1000 with device 1500 stores 500, so a device time of 2000 normalizes to
        // 1500.
        this.timeDiff = deviceTime - serviceTime;
    }

    public Date getServiceDate() {
        return serviceDate;
    }

    public long getTimeDiff() {
        return timeDiff;
    }

	public long getNormalizedTime(long originalTime) {
        return originalTime - timeDiff;
    }

	public long getNormalizedTime() {
        return getNormalizedTime(System.currentTimeMillis());
    }
}
