/*
 * Runs the presenter's two asynchronous lookups through the Android LoaderManager: a channel's
 * EPG, then the event details for one of its programs. Each request restarts a loader under a
 * fixed id. On success or failure it destroys that loader before passing the result or error code
 * to the presenter. setPresenter must be called before either load.
 */
package com.selsatia.golive.activity.startplay;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import com.selsatia.golive.data.model.EpgEventResponse;
import com.selsatia.golive.loader.ChannelEpgLoader;
import com.selsatia.golive.loader.EpgEventLoader;
import com.selsatia.golive.loader.LoaderId;
import com.selsatia.golive.loader.callback.BaseLoaderCallback;
import com.selsatia.golive.loader.callback.LoaderResponseListener;
import com.selsatia.golive.model.Error;
import com.selsatia.golive.ui.epg.model.Epg;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;

public class StartPlayRepository implements StartPlayContract.Repository {

    private LoaderManager loaderManager;
    private Context context;
    /**
     * Set by the presenter's constructor; both loaders call back into it.
     */
    private StartPlayPresenter presenter;

    public StartPlayRepository(Context context, LoaderManager loaderManager) {
        this.context = context;
        this.loaderManager = loaderManager;
    }

    @Override
    public void setPresenter(StartPlayPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void loadChannelEpg(int channelId) {
        // loader id 29: channel EPG
        loaderManager.restartLoader(LoaderId.CHANNEL_EPG_LOADER_ID, null, new BaseLoaderCallback<Epg>(
                new ChannelEpgLoader(context, channelId),
                new LoaderResponseListener<Epg>() {
                    @Override
                    public void onSuccess(Epg epg) {
                        // Destroying the loader first keeps the finished loader from delivering
                        // this result a second time.
                        loaderManager.destroyLoader(LoaderId.CHANNEL_EPG_LOADER_ID);
                        presenter.channelEpgLoaded(epg);
                    }

                    @Override
                    public void onFailed(Error.Codes errorCode) {
                        loaderManager.destroyLoader(LoaderId.CHANNEL_EPG_LOADER_ID);
                        presenter.loadingError(errorCode);
                    }
                }));
    }

    @Override
    public void loadEvent(EpgItemChannel channel, EpgItemProgram program) {
        // loader id 26: EPG event
        loaderManager.restartLoader(LoaderId.EPG_EVENT_LOADER_ID, null, new BaseLoaderCallback<EpgEventResponse>(
                new EpgEventLoader(context, channel.getId(), program.getId()),
                new LoaderResponseListener<EpgEventResponse>() {
                    @Override
                    public void onSuccess(EpgEventResponse eventResponse) {
                        loaderManager.destroyLoader(LoaderId.EPG_EVENT_LOADER_ID);
                        presenter.eventLoaded(channel, program, eventResponse);
                    }

                    @Override
                    public void onFailed(Error.Codes errorCode) {
                        loaderManager.destroyLoader(LoaderId.EPG_EVENT_LOADER_ID);
                        // A failure here also ends in live playback, as with the EPG load.
                        presenter.loadingError(errorCode);
                    }
                }));
    }
}
