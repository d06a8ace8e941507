/*
 * Names the two kinds of popular list the presenter can load.
 */
package com.selsatia.golive.fragment.events;

public enum PopularListType {
    LATEST, MOST_VIEWED
}
