/*
 * Holds one broadcast program as read from JSON through Gson, keeping start and stop non-null by
 * falling back to a shared epoch date. The setters and fixNullFields restore that fallback when
 * null arrives. getPastTime, getDuration and isShowInTime all read start and stop without further
 * null checks.
 */
package com.selsatia.golive.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class Program implements Serializable {
    /**
     * Epoch date (0 ms) assigned whenever no start or stop is known. start and stop may hold this
     * same instance, so mutating a Date returned by a getter can change both.
     */
    @NonNull
    private final Date defaultDate = new Date(0);
    @Expose
    private String title;
    @Expose
    private String description;
    @Expose
    @SerializedName("video_url_android")
    private String videoUrlAndroid;
    @Expose
    @SerializedName("video_url_ios")
    private String videoUrlIos;
    @Expose
    @NonNull
    private Date start = defaultDate;
    @Expose
    @NonNull
    private Date stop = defaultDate;
    @Expose
    private int id;

    /**
     * title and both video URLs start empty, while description stays null.
     */
    public Program() {
        title = "";
        videoUrlAndroid = "";
        videoUrlIos = "";
        start = defaultDate;
        stop = defaultDate;
    }

    /**
     * Copies the content of another program to this one.
     *
     * @param p Program to copy content from.
     */
    public Program(Program p) {
        // With a null source only the field initializers apply, because the no-argument
        // constructor body does not run: the dates are the epoch, the strings null and the id 0.
        if (p != null) {
            id = p.id;
            title = p.title;
            description = p.description;
            videoUrlAndroid = p.videoUrlAndroid;
            videoUrlIos = p.videoUrlIos;
            // Dates are cloned so that changing the copy's Date objects leaves the source
            // untouched. Strings are immutable and shared.
            start = (Date) p.start.clone();
            stop = (Date) p.stop.clone();
        }
    }

    /**
     * The setters already block nulls, but fields filled by reflection, as Gson does for an
     * explicit JSON null, can still hold null. Call this after such loading and before any time
     * helper or the copy constructor dereferences the dates.
     */
    public void fixNullFields() {
        if (this.start == null) {
            this.start = defaultDate;
        }
        if (this.stop == null) {
            this.stop = defaultDate;
        }
    }

    //<editor-fold desc="Setters and Getters">

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @NonNull
    public Date getStop() {
        return stop;
    }

    public void setStop(@Nullable Date stop) {
        this.stop = stop == null ? defaultDate : stop;
    }

    @NonNull
    public Date getStart() {
        return start;
    }

    public void setStart(@Nullable Date start) {
        this.start = start == null ? defaultDate : start;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Nullable
    public String getVideoUrlAndroid() {
        return videoUrlAndroid;
    }

    public void setVideoUrlAndroid(@Nullable String videoUrlAndroid) {
        this.videoUrlAndroid = videoUrlAndroid;
    }

    public String getVideoUrlIos() {
        return videoUrlIos;
    }

    public void setVideoUrlIos(String videoUrlIos) {
        this.videoUrlIos = videoUrlIos;
    }
    //</editor-fold>

    /**
     * Returns how long program already airs in second or milliseconds.
     *
     * @param time      The time after which passed time since program airs should be calculated.
     * @param isSeconds True for second, false for milliseconds.
     * @return How long program already airs in second or milliseconds. But zero if start of airing
     * after given time.
     */
    public long getPastTime(long time, boolean isSeconds) {
        // Example: a start at 10_000 ms and a time of 25_500 ms give 15_500 ms, or 15 s because
        // integer division drops the remainder. A time of 5_000 ms gives 0.
        long diff = time - start.getTime();
        if (diff < 0) {
            return 0;
        }
        if (isSeconds) {
            return diff / 1000;
        }
        return diff;
    }

    /**
     * Duration of program in second or millisecond.
     *
     * @param isSeconds True for second, false for milliseconds.
     * @return Duration of program in second or milliseconds.
     */
    public long getDuration(boolean isSeconds) {
        if (isSeconds) {
            // Not clamped: a stop before start yields a negative value, and two epoch dates give
            // 0. For example, 10_000 to 70_000 ms gives 60 s.
            return (stop.getTime() - start.getTime()) / 1000;
        } else {
            return stop.getTime() - start.getTime();
        }
    }

    public boolean isShowInTime(long currentTime) {
        // Both sides are cut to whole seconds, with start inclusive and stop exclusive. With a
        // start at 10_000 and a stop at 20_000 ms, 19_999 is inside, while 20_500 and 9_999 are
        // not.
        return stop.getTime() / 1000 > currentTime / 1000 &&
                start.getTime() / 1000 <= currentTime / 1000;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so a subclass instance can compare equal. defaultDate is ignored; only
        // the id, the strings and the dates by value are compared.
        if (!(o instanceof Program)) return false;

        Program program = (Program) o;

        if (id != program.id) return false;
        if (title != null ? !title.equals(program.title) : program.title != null)
            return false;
        if (description != null ? !description.equals(program.description) : program.description != null)
            return false;
        if (videoUrlAndroid != null ? !videoUrlAndroid.equals(program.videoUrlAndroid) : program.videoUrlAndroid != null)
            return false;
        if (videoUrlIos != null ? !videoUrlIos.equals(program.videoUrlIos) : program.videoUrlIos != null)
            return false;
        if (start != null ? !start.equals(program.start) : program.start != null)
            return false;
        return stop != null ? stop.equals(program.stop) : program.stop == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals, with nulls as 0, so equal programs always share a
        // hash.
        int result = id;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (videoUrlAndroid != null ? videoUrlAndroid.hashCode() : 0);
        result = 31 * result + (videoUrlIos != null ? videoUrlIos.hashCode() : 0);
        result = 31 * result + (start != null ? start.hashCode() : 0);
        result = 31 * result + (stop != null ? stop.hashCode() : 0);
        return result;
    }
}
