/*
 * Carries search results as a list of event items or an error code, and reuses the generic
 * holder's success and data checks.
 */
package com.selsatia.golive.loader.result;

import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.EventItem;

import java.util.ArrayList;

public class SearchResult extends LoadingResult<ArrayList<EventItem>>
{
    public SearchResult(Error.Codes error)
    {
        super(error);
    }

    public SearchResult(ArrayList<EventItem> data)
    {
        super(data);
    }

    public SearchResult(ArrayList<EventItem> data, Error.Codes error)
    {
        super(data, error);
    }
}
