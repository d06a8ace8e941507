/*
 * Receives search results along with the term that produced them, or an error code.
 */
package com.selsatia.golive.loader.callback;

import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.EventItem;

import java.util.ArrayList;

public interface SearchListener {
    public void onSearch(ArrayList<EventItem> events, String term);

    public void onSearchError(Error.Codes error);
}
