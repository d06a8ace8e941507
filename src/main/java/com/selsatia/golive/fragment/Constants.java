package com.selsatia.golive.fragment;

/**
 * Both values are in milliseconds. The first refresh and each later one come one second apart.
 */
public interface Constants {

    /**
     * Interval for update channel information (like UI).
     */
    int METADATA_UPDATE_INTERVAL = 1000;

    /**
     * Time in ms, when first update event is called.
     */
    int METADATA_UPDATE_FIRST = 1000;
}
