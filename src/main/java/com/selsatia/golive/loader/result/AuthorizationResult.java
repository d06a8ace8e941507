/*
 * Wraps an authorization outcome as a Boolean result plus an error code, and counts authorization
 * as complete only when the stored value is exactly TRUE.
 */
package com.selsatia.golive.loader.result;

import com.selsatia.golive.model.Error;

public class AuthorizationResult extends LoadingResult<Boolean>
{
    /**
     * Stores false rather than null, so isHaveData() still reports data for an error result.
     */
    public AuthorizationResult(Error.Codes error)
    {
        super(false, error);
    }

    public AuthorizationResult(Boolean data)
    {
        super(data);
    }

    public AuthorizationResult(Boolean data, Error.Codes error)
    {
        super(data, error);
    }

    public boolean isAuthorizationComplete()
    {
        return data != null && data == Boolean.TRUE;
    }
}
