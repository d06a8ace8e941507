/*
 * Carries a preview URL string or an error code, and the error-only constructor leaves the URL
 * null.
 */
package com.selsatia.golive.loader.result;

import com.selsatia.golive.model.Error;

public class PreviewUrlResult extends LoadingResult<String>
{
    public PreviewUrlResult(Error.Codes error)
    {
        super(error);
    }

    public PreviewUrlResult(String data)
    {
        super(data);
    }

    public PreviewUrlResult(String data, Error.Codes error)
    {
        super(data, error);
    }
}
