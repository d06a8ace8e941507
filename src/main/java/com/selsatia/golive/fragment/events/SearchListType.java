/*
 * Names the three search tabs the presenter switches between.
 */
package com.selsatia.golive.fragment.events;

public enum SearchListType {
    FINISHED,
    ONGOING,
    UPCOMING
}
