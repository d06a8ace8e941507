/*
 * Pairs a thumbnail URL with an optional time. Sorting follows the time with missing times first,
 * while equals needs both time and URL to match.
 */
package com.selsatia.golive.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Thumb implements Comparable {

    @SerializedName("url")
    public final String url;
    @SerializedName("time")
    private Date time;

    public Thumb(Date time, String url) {
        this.time = time;
        this.url = url;
    }

    @Nullable
    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    @Override
    public int compareTo(@NonNull Object another) {
        // Any argument that is not a Thumb makes this thumb sort after it.
        if (!(another instanceof Thumb)) {
            return 1;
        }
        // A thumb with no time sorts before one that has a time.
        if (this.time == null) {
            return ((Thumb) another).time == null ? 0 : -1;
        }
        Thumb thumb = (Thumb) another;
        if (thumb.time == null) {
            return 1;
        }
        // Only time is compared, so thumbs at the same time with different URLs order as 0
        // although equals treats them as different. For example, 1000 ms against 2000 ms gives a
        // negative result.
        return time.compareTo(thumb.time);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Thumb)) return false;

        Thumb thumb = (Thumb) o;

        if (time != null ? !time.equals(thumb.time) : thumb.time != null) return false;
        return url != null ? url.equals(thumb.url) : thumb.url == null;
    }

    @Override
    public int hashCode() {
        int result = time != null ? time.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }
}
