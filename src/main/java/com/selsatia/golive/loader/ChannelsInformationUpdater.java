/*
 * Contract for updating channel information, optionally forced, and reporting back to a
 * ChannelsInformationUpdatedListener.
 */
package com.selsatia.golive.loader;

import com.selsatia.golive.loader.callback.ChannelsInformationUpdatedListener;

public interface ChannelsInformationUpdater {
    void updateChannelsInformation(boolean forceUpdate,
            ChannelsInformationUpdatedListener listener);
}
