/*
 * Carries one load of guide data: a list of channels, a list of program lists, and a cache
 * expiration in minutes.
 */
package com.selsatia.golive.ui.epg.model;

import java.util.List;

public class Epg {
    private List<EpgItemChannel> channels;
    private List<List<EpgItemProgram>> programs;
    private int cacheExpirationTimeMins;

    /**
     * Leaves both lists null and the expiration at 0 until the setters are called.
     */
    public Epg() {
    }

    public Epg(List<EpgItemChannel> channels, List<List<EpgItemProgram>> programs) {
        // Stores the caller's lists as given, without copying, and leaves the expiration at 0.
        this.channels = channels;
        this.programs = programs;
    }

    public List<EpgItemChannel> getChannels() {
        return channels;
    }

    public void setChannels(List<EpgItemChannel> channels) {
        this.channels = channels;
    }

    public List<List<EpgItemProgram>> getPrograms() {
        return programs;
    }

    public void setPrograms(List<List<EpgItemProgram>> programs) {
        this.programs = programs;
    }

    public int getCacheExpirationTimeMins() {
        return cacheExpirationTimeMins;
    }

    public void setCacheExpirationTimeMins(int cacheExpirationTimeMins) {
        this.cacheExpirationTimeMins = cacheExpirationTimeMins;
    }
}
