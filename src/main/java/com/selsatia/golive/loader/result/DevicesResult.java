/*
 * Carries a list of service devices or an error code, and without an explicit error the code is
 * NONE, so isSuccessful() returns true.
 */
package com.selsatia.golive.loader.result;

import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.ServiceDevice;

import java.util.List;

public class DevicesResult extends LoadingResult<List<ServiceDevice>>
{
    public DevicesResult(Error.Codes error)
    {
        super(error);
    }

    public DevicesResult(List<ServiceDevice> data)
    {
        super(data);
    }

    public DevicesResult(List<ServiceDevice> data, Error.Codes error)
    {
        super(data, error);
    }
}
