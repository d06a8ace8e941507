/*
 * Boolean outcome of a replace operation with an error code; error-only results store false, and
 * isCompleted() is true only for a stored TRUE.
 */
package com.selsatia.golive.loader.result;

import com.selsatia.golive.model.Error;

public class ReplaceResult extends LoadingResult<Boolean>
{
    public ReplaceResult(Error.Codes error)
    {
        super(false, error);
    }

    public ReplaceResult(Boolean data)
    {
        super(data);
    }

    public ReplaceResult(Boolean data, Error.Codes error)
    {
        super(data, error);
    }

    public boolean isCompleted()
    {
        return data != null && data == Boolean.TRUE;
    }
}
