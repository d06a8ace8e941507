/*
 * Models the programme-guide grid as a cache time in minutes plus a list of channels, each with an
 * id and a list of programmes that have a title, a start date and an expiration date. The three
 * classes nest, and their equals and hashCode cascade the same way. Two grids are equal only when
 * every channel, and every programme in order, matches field by field. Each class has a
 * no-argument constructor beside the full one, and setters for some of its fields.
 */
package com.selsatia.golive.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class EpgResponse {

    @Expose
    @SerializedName("epgGridCacheTimeMins")
    private int epgGridCacheTimeMins;

    @Expose
    @SerializedName("channels")
    private List<EpgResponseChannel> channels;

    /**
     * This leaves channels null. In equals a null list matches only another null list, and in
     * hashCode it counts as 0.
     */
    public EpgResponse() {
    }

    public EpgResponse(int epgGridCacheTimeMins, List<EpgResponseChannel> channels) {
        this.epgGridCacheTimeMins = epgGridCacheTimeMins;
        this.channels = channels;
    }

    public int getEpgGridCacheTimeMins() {
        return epgGridCacheTimeMins;
    }

    public void setEpgGridCacheTimeMins(int epgGridCacheTimeMins) {
        this.epgGridCacheTimeMins = epgGridCacheTimeMins;
    }

    public List<EpgResponseChannel> getChannels() {
        return channels;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EpgResponse that = (EpgResponse) o;

        if (epgGridCacheTimeMins != that.epgGridCacheTimeMins) return false;
        return !(channels != null ? !channels.equals(that.channels) : that.channels != null);

    }

    @Override
    public int hashCode() {
        // Example: a cache time of 30 with null channels hashes to 30 × 31 + 0 = 930.
        int result = epgGridCacheTimeMins;
        result = 31 * result + (channels != null ? channels.hashCode() : 0);
        return result;
    }

    /**
     * One channel of the grid. The constructor and setPrograms store the caller's list itself, so
     * later changes to that list show through getPrograms.
     */
    public static class EpgResponseChannel {

        @Expose
        @SerializedName("id")
        private int id;

        @Expose
        @SerializedName("programs")
        private List<EpgResponseProgram> programs;

        public EpgResponseChannel() {

        }

        public EpgResponseChannel(int id, List<EpgResponseProgram> programs) {
            this.id = id;
            this.programs = programs;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public List<EpgResponseProgram> getPrograms() {
            return programs;
        }

        public void setPrograms(List<EpgResponseProgram> programs) {
            this.programs = programs;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            EpgResponseChannel that = (EpgResponseChannel) o;

            if (id != that.id) return false;
            // List.equals compares element by element in order, so the same programmes in a
            // different order make two channels unequal.
            return !(programs != null ? !programs.equals(that.programs) : that.programs != null);

        }

        @Override
        public int hashCode() {
            int result = id;
            result = 31 * result + (programs != null ? programs.hashCode() : 0);
            return result;
        }
    }

    /**
     * One programme slot. start is the only public field, so it can be read or written directly as
     * well as through getStart and setStart. The JSON key startDate maps onto it, as
     * expirationDate maps onto expiration.
     */
    public static class EpgResponseProgram {

        @Expose
        @SerializedName("id")
        private int id;

        @Expose
        @SerializedName("title")
        private String title;

        @Expose
        @SerializedName("startDate")
        public Date start;

        @Expose
        @SerializedName("expirationDate")
        private Date expiration;

        public EpgResponseProgram() {
        }

        public EpgResponseProgram(int id, String title, Date start, Date expiration) {
            this.id = id;
            this.title = title;
            this.start = start;
            this.expiration = expiration;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setStart(Date start) {
            this.start = start;
        }

        public void setExpiration(Date expiration) {
            this.expiration = expiration;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public Date getStart() {
            return start;
        }

        public Date getExpiration() {
            return expiration;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            EpgResponseProgram that = (EpgResponseProgram) o;

            if (id != that.id) return false;
            if (title != null ? !title.equals(that.title) : that.title != null) return false;
            // Date equality compares the millisecond instant, so two Date objects built separately
            // for the same moment match.
            if (start != null ? !start.equals(that.start) : that.start != null) return false;
            return !(expiration != null ? !expiration.equals(that.expiration) : that.expiration != null);

        }

        @Override
        public int hashCode() {
            int result = id;
            result = 31 * result + (title != null ? title.hashCode() : 0);
            result = 31 * result + (start != null ? start.hashCode() : 0);
            result = 31 * result + (expiration != null ? expiration.hashCode() : 0);
            return result;
        }
    }
}
