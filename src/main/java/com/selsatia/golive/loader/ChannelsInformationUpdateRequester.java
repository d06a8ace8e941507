/*
 * Contract for asking that channel information be updated, with an option to force the update.
 */
package com.selsatia.golive.loader;

public interface ChannelsInformationUpdateRequester {
    void requestChannelsUpdate(boolean forceUpdate);
}
