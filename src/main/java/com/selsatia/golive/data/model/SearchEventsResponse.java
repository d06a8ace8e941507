/*
 * Result of an event search, holding a total count and a list of event items, both fixed at
 * construction. getItemList returns the stored list itself, not a copy.
 */
package com.selsatia.golive.data.model;

import com.selsatia.golive.model.EventItem;

import java.util.ArrayList;

public class SearchEventsResponse {

    private final int totalCount;
    private final ArrayList<EventItem> itemList;

    public SearchEventsResponse(int totalCount, ArrayList<EventItem> itemList) {
        this.totalCount = totalCount;
        this.itemList = itemList;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public ArrayList<EventItem> getItemList() {
        return itemList;
    }
}
