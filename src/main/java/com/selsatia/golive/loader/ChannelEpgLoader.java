/*
 * Loads the EPG for a single channel. It looks the channel up in DataManager, requests the EPG for
 * that id alone, and converts the response with EpgLoader.ResultConverter with no cached EPG, so
 * all programs come from the response. It runs under BaseAuthLoader's single token-refresh retry
 * and does not read or write the EPG database cache.
 */
package com.selsatia.golive.loader;

import android.content.Context;

import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.LoadDataException;
import com.selsatia.golive.data.model.EpgResponse;
import com.selsatia.golive.loader.result.LoadingResult;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.ui.epg.model.Epg;

import java.util.ArrayList;
import java.util.List;

public class ChannelEpgLoader extends BaseAuthLoader<Epg> {
    private int channelId;

    public ChannelEpgLoader(Context context, int channelId) {
        super(context);
        this.channelId = channelId;
    }

    @Override
    public LoadingResult<Epg> performAuthorizedLoad() throws LoadDataException {
        Channel channel = DataManager.getInstance(getContext()).getChannel(channelId);
        List<Channel> channels = new ArrayList<>();
        channels.add(channel);

        List<Integer> channelIds = new ArrayList<>();
        channelIds.add(channelId);

        EpgResponse response = DataManager.getInstance(getContext()).getEpg(channelIds);

        Epg epg = new EpgLoader.ResultConverter(response, channels, null).convert();
        return new LoadingResult<>(epg);
    }
}
