/*
 * Carries a list of thumb models or an error code, and isSuccessful() depends only on the code,
 * not on whether the list is empty.
 */
package com.selsatia.golive.loader.result;

import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.Thumb;

import java.util.ArrayList;

public class ThumbsResult extends LoadingResult<ArrayList<Thumb>>
{
    public ThumbsResult(Error.Codes error)
    {
        super(error);
    }

    public ThumbsResult(ArrayList<Thumb> data)
    {
        super(data);
    }

    public ThumbsResult(ArrayList<Thumb> data, Error.Codes error)
    {
        super(data, error);
    }
}
