/*
 * Loads the channel list through DataManager and wraps it in a ChannelsResult, with
 * BaseAuthLoader's single retry after a token refresh. The one-argument constructor sets
 * forcedUpdate to false. The flag is passed unchanged to DataManager.getChannels.
 */
package com.selsatia.golive.loader;

import android.content.Context;

import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.LoadDataException;
import com.selsatia.golive.loader.result.ChannelsResult;
import com.selsatia.golive.loader.result.LoadingResult;
import com.selsatia.golive.model.Channel;

import java.util.ArrayList;

public class ChannelsLoader extends BaseAuthLoader<ArrayList<Channel>> {

    private final boolean forcedUpdate;

    public ChannelsLoader(Context context) {
        super(context);
        this.forcedUpdate = false;
    }

    public ChannelsLoader(Context context, boolean forcedUpdate) {
        super(context);
        this.forcedUpdate = forcedUpdate;
    }

    @Override
    public LoadingResult performAuthorizedLoad() throws LoadDataException {
        return new ChannelsResult(DataManager.getInstance(getContext()).getChannels(forcedUpdate));
    }
}
