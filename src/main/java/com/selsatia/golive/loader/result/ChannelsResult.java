/*
 * Carries a loaded channel list or an error code through the generic result holder, and the
 * error-only constructor leaves the list null.
 */
package com.selsatia.golive.loader.result;

import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.Error;

import java.util.ArrayList;

public class ChannelsResult extends LoadingResult<ArrayList<Channel>>
{
    public ChannelsResult(Error.Codes error)
    {
        super(error);
    }

    public ChannelsResult(ArrayList<Channel> data)
    {
        super(data);
    }

    public ChannelsResult(ArrayList<Channel> data, Error.Codes error)
    {
        super(data, error);
    }
}
