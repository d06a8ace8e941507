/*
 * Keeps thumb lists in memory under keys built by getKey from two indices and an offset range;
 * save evicts a batch of entries once the cache is full.
 */
package com.selsatia.golive.data;

import com.selsatia.golive.model.Thumb;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ZoomThumbsCache {
    public static final int CACHE_ENTRIES_INITIAL_COUNT = 10;
    public static final int CACHE_ENTRIES_MAX_COUNT = 50;
    /**
     * When save finds 50 or more entries it removes 40 of them, leaving about 10 before adding the
     * new one.
     */
    public static final int CACHE_ENTRIES_REMOVE_COUNT = 40;

    private static final String KEY_FORMAT = "%d,%d,%d,%d";

    private final ConcurrentHashMap<String, ArrayList<Thumb>> zoomThumbsHeap;

    public ZoomThumbsCache() {
        zoomThumbsHeap = new ConcurrentHashMap<>(CACHE_ENTRIES_INITIAL_COUNT);
    }

    public void clean() {
        zoomThumbsHeap.clear();
    }

    /**
     * Locale.US keeps the digits ASCII; getKey(1, 2, 100, 200) gives "1,2,100,200".
     */
    public String getKey(int widthIndex, int heightIndex, long fromOffset, long toOffset) {
        return String.format(Locale.US, KEY_FORMAT, widthIndex, heightIndex, fromOffset, toOffset);
    }

    public boolean containsKey(String key) {
        return zoomThumbsHeap.containsKey(key);
    }

    public ArrayList<Thumb> get(String key) {
        return zoomThumbsHeap.get(key);
    }

    public void save(String key, ArrayList<Thumb> thumbs) {
        synchronized (zoomThumbsHeap) {
            if (zoomThumbsHeap.size() >= CACHE_ENTRIES_MAX_COUNT) {
                int removed = 0;
                Set<String> keys = zoomThumbsHeap.keySet();
                // Removal follows the key set's iteration order, which for ConcurrentHashMap is
                // not insertion order, so eviction is not by age.
                for (String s : keys) {
                    if (removed < CACHE_ENTRIES_REMOVE_COUNT) {
                        zoomThumbsHeap.remove(s);
                        removed++;
                    } else {
                        break;
                    }
                }
            }
        }

        zoomThumbsHeap.put(key, thumbs);
    }
}
