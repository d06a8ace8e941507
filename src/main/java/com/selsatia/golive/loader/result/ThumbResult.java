/*
 * Carries one thumb model or an error code, and the two-argument constructor can set both at once.
 */
package com.selsatia.golive.loader.result;

import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.Thumb;

public class ThumbResult extends LoadingResult<Thumb>
{
    public ThumbResult(Error.Codes error)
    {
        super(error);
    }

    public ThumbResult(Thumb data)
    {
        super(data);
    }

    public ThumbResult(Thumb data, Error.Codes error)
    {
        super(data, error);
    }
}
