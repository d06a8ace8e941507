/*
 * Carries a version-check response with an error code; with no error-only constructor, every
 * instance gets a response argument, which may still be null.
 */
package com.selsatia.golive.loader.result;

import com.selsatia.golive.model.CheckVersionResponse;
import com.selsatia.golive.model.Error;

public class CheckVersionResult extends LoadingResult<CheckVersionResponse>
{
    public CheckVersionResult(CheckVersionResponse data)
    {
        super(data);
    }

    public CheckVersionResult(CheckVersionResponse data, Error.Codes error)
    {
        super(data, error);
    }

}
