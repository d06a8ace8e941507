/*
 * Immutable body for the past and future event searches, holding a query, a timestamp string, a
 * page number and a page size. With no @SerializedName, Gson under default naming writes each
 * field under its Java name.
 */
package com.selsatia.golive.data.model;

public class SearchEventsRequest {

    private final String query;
    private final String timeStamp;
    private final int pageNumber;
    private final int elementsToShowOnPage;

    public SearchEventsRequest(String query, String timeStamp, int pageNumber, int elementsToShowOnPage) {
        this.query = query;
        this.timeStamp = timeStamp;
        this.pageNumber = pageNumber;
        this.elementsToShowOnPage = elementsToShowOnPage;
    }

    public String getQuery() {
        return query;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getElementsToShowOnPage() {
        return elementsToShowOnPage;
    }
}
