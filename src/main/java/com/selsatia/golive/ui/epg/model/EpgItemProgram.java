/*
 * Holds one scheduled program: its ID, time window, expiration time and title, plus a mutable
 * absolute position and reminder flag. The constructor replaces null dates with the epoch and a
 * null title with an empty string, then computes the duration once, so the getters return non-null
 * values. getProgramType and isProgramExpired classify the program against a time the caller
 * supplies. equals and hashCode compare every field, including the mutable ones.
 */
package com.selsatia.golive.ui.epg.model;

import java.io.Serializable;
import java.util.Date;

public class EpgItemProgram implements EpgItem, Serializable {
    public enum ProgramType {
        /**
         * Program completed
         */
        PAST,
        /**
         * Currently played
         */
        PRESENT,
        /**
         * Program will be played
         */
        FUTURE,
    }

    private int absolutePosition;
    private final int id;
    private Date start;
    private Date end;
    /**
     * Fixed at construction as end minus start, for example start 1000 and end 4000 give 3000; a
     * null date counts as 0 ms.
     */
    private final long durationMills;
    private Date expirationTime;
    private final String title;
    /**
     * Always false after construction; only setReminder changes it.
     */
    private boolean hasReminder;

    public EpgItemProgram(int id, Date start, Date end, Date expirationTime, String title) {
        // The absolute position starts at 0 until a provider renumbers the program.
        this(id, 0, start, end, expirationTime, title);
    }

    public EpgItemProgram(int id, int absolutePosition, Date start, Date end, Date expirationTime, String title) {
        this.id = id;
        this.absolutePosition = absolutePosition;
        this.start = start == null ? new Date(0) : start;
        this.end = end == null ? new Date(0) : end;
        this.durationMills = this.end.getTime() - this.start.getTime();
        this.expirationTime = expirationTime == null ? new Date(0) : expirationTime;
        this.title = title == null ? "" : title;
        this.hasReminder = false;
    }

    public ProgramType getProgramType(long timeMills) {
        // Both bounds count as PRESENT: with start 1000 and end 2000, time 999 is FUTURE, 1000 and
        // 2000 are PRESENT, and 2001 is PAST.
        return timeMills < getStartMillis() ? ProgramType.FUTURE
                : timeMills > getEndMillis() ? ProgramType.PAST : ProgramType.PRESENT;
    }

    public boolean isProgramExpired(long timelyMills) {
        // Only a time strictly later than the expiration counts as expired; an equal time does
        // not, and a null expiration stored as 0 makes every positive time expired.
        return timelyMills > getExpirationTimeMills();
    }

    @Override
    public EpgItemType getType() {
        return EpgItemType.PROGRAM;
    }

    @Override
    public void setAbsolutePosition(int absolutePosition) {
        this.absolutePosition = absolutePosition;
    }

    @Override
    public int getAbsolutePosition() {
        return absolutePosition;
    }

    public int getId() {
        return id;
    }

    public long getStartMillis() {
        return start.getTime();
    }

    public long getEndMillis() {
        return end.getTime();
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public long getDurationMills() {
        return durationMills;
    }

    public long getExpirationTimeMills() {
        return expirationTime.getTime();
    }

    public Date getExpirationTime() {
        return expirationTime;
    }

    public String getTitle() {
        return title;
    }

    public boolean isHasReminder() {
        return hasReminder;
    }

    public void setReminder(boolean hasReminder) {
        this.hasReminder = hasReminder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EpgItemProgram that = (EpgItemProgram) o;

        // absolutePosition and hasReminder take part, so renumbering a program or toggling its
        // reminder changes both equality and hash; don't mutate them while the object is a key in
        // a hash-based collection.
        if (absolutePosition != that.absolutePosition) return false;
        if (id != that.id) return false;
        if (durationMills != that.durationMills) return false;
        if (hasReminder != that.hasReminder) return false;
        if (start != null ? !start.equals(that.start) : that.start != null) return false;
        if (end != null ? !end.equals(that.end) : that.end != null) return false;
        if (expirationTime != null ? !expirationTime.equals(that.expirationTime) : that.expirationTime != null)
            return false;
        return title != null ? title.equals(that.title) : that.title == null;

    }

    @Override
    public int hashCode() {
        int result = absolutePosition;
        result = 31 * result + id;
        result = 31 * result + (start != null ? start.hashCode() : 0);
        result = 31 * result + (end != null ? end.hashCode() : 0);
        // Folds the high and low 32 bits of the long duration into the int hash.
        result = 31 * result + (int) (durationMills ^ (durationMills >>> 32));
        result = 31 * result + (expirationTime != null ? expirationTime.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (hasReminder ? 1 : 0);
        return result;
    }
}
