package com.selsatia.golive.ui.epg.model;

import java.io.Serializable;

/**
 * A channel row of the EPG grid. It travels in Bundles and Intents as a Serializable.
 */
public class EpgItemChannel implements EpgItem, Serializable {

    private int absolutePosition;
    /**
     * Adapter position of the placeholder cell shown when the channel has no programs.
     */
    private int emptyProgramsViewAbsolutePosition;
    private final int id;
    private final String name;
    private final String imageUrl;

    /**
     * Both positions start at 0 until a provider assigns them.
     */
    public EpgItemChannel(int id, String name, String imageUrl) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
    }

    @Override
    public EpgItemType getType() {
        return EpgItemType.CHANNEL;
    }

    @Override
    public void setAbsolutePosition(int absolutePosition) {
        this.absolutePosition = absolutePosition;
    }

    @Override
    public int getAbsolutePosition() {
        return absolutePosition;
    }

    public int getEmptyProgramsViewAbsolutePosition() {
        return emptyProgramsViewAbsolutePosition;
    }

    public void setEmptyProgramsViewAbsolutePosition(int emptyProgramsViewAbsolutePosition) {
        this.emptyProgramsViewAbsolutePosition = emptyProgramsViewAbsolutePosition;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Only the id takes part: the same channel loaded again, or rebuilt from the cache with other
     * positions, name or logo, is equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EpgItemChannel that = (EpgItemChannel) o;

        return id == that.id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
