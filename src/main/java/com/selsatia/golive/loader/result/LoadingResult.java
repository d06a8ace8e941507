/*
 * Immutable pair of loaded data and an error code shared by the loader result types. Success
 * depends only on the code being NONE, and data presence is checked separately, so a result can
 * succeed with no data or fail while still carrying data.
 */
package com.selsatia.golive.loader.result;

import com.selsatia.golive.model.Error;

public class LoadingResult<D>
{
    protected final D data;
    protected final Error.Codes error;

    public LoadingResult(Error.Codes error)
    {
        this.data = null;
        this.error = error;
    }

    public LoadingResult(D data)
    {
        this.data = data;
        this.error = Error.Codes.NONE;
    }

    public LoadingResult(D data, Error.Codes error)
    {
        this.data = data;
        this.error = error;
    }

    public boolean isSuccessful()
    {
        return error == Error.Codes.NONE;
    }

    public Error.Codes getError()
    {
        return error;
    }

    public boolean isHaveData()
    {
        return data != null;
    }

    public D getData()
    {
        return data;
    }
}
