/*
 * Carries a list of popular event items or an error code, and the single-argument list constructor
 * marks the result successful with code NONE.
 */
package com.selsatia.golive.loader.result;

import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.EventItem;

import java.util.ArrayList;

public class PopularEventsResult extends LoadingResult<ArrayList<EventItem>>
{
    public PopularEventsResult(Error.Codes error)
    {
        super(error);
    }

    public PopularEventsResult(ArrayList<EventItem> data)
    {
        super(data);
    }

    public PopularEventsResult(ArrayList<EventItem> data, Error.Codes error)
    {
        super(data, error);
    }
}
