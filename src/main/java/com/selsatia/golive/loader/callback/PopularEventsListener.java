package com.selsatia.golive.loader.callback;

import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.EventItem;

import java.util.ArrayList;

/**
 * Both methods receive the requested popular type, which identifies the load that finished.
 */
public interface PopularEventsListener {
    void onGetPopularEvents(ArrayList<EventItem> eventItems, String popularType);

    void onGetPopularEventsError(Error.Codes error, String popularType);
}
