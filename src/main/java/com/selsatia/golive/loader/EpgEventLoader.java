/*
 * Fetches one EPG event, identified by channel id and program id, from DataManager and returns the
 * EpgEventResponse in a LoadingResult. It runs under BaseAuthLoader, so a not-authenticated
 * failure leads to one token refresh and a second attempt.
 */
package com.selsatia.golive.loader;

import android.content.Context;

import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.LoadDataException;
import com.selsatia.golive.data.model.EpgEventResponse;
import com.selsatia.golive.loader.result.LoadingResult;

public class EpgEventLoader extends BaseAuthLoader<EpgEventResponse> {

    private int channelId;
    private int programId;

    public EpgEventLoader(Context context, int channelId, int programId) {
        super(context);
        this.channelId = channelId;
        this.programId = programId;
    }

    @Override
    public LoadingResult<EpgEventResponse> performAuthorizedLoad() throws LoadDataException {
        EpgEventResponse epgResponse = DataManager.getInstance(getContext()).getEpgEvent(channelId, programId);
        return new LoadingResult<>(epgResponse);
    }
}
