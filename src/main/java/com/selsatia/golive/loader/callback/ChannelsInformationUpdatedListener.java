/*
 * Declares the two outcomes of a channel information update: the updated channel list, or an error
 * code.
 */
package com.selsatia.golive.loader.callback;

import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.Error;

import java.util.ArrayList;

public interface ChannelsInformationUpdatedListener {
    void channelsInformationUpdated(ArrayList<Channel> channels);
    void channelsInformationUpdateError(Error.Codes error);
}
