/*
 * Runs EPG page loads and single event loads through the LoaderManager and hands each result back
 * to the presenter set by setPresenter. Each load calls restartLoader with one fixed id per kind,
 * so a new request replaces an unfinished one of the same kind. isEpgLoading is true from a
 * loadEpg call until its success or failure callback, which lets the presenter hold off load-more
 * requests meanwhile; event loads leave it untouched.
 */
package com.selsatia.golive.fragment.tvguide;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;

import com.selsatia.golive.data.model.EpgEventResponse;
import com.selsatia.golive.fragment.tvguide.TvGuideContract.LoaderInvocationType;
import com.selsatia.golive.loader.EpgEventLoader;
import com.selsatia.golive.loader.EpgLoader;
import com.selsatia.golive.loader.LoaderId;
import com.selsatia.golive.loader.callback.BaseLoaderCallback;
import com.selsatia.golive.loader.callback.LoaderResponseListener;
import com.selsatia.golive.model.Error;
import com.selsatia.golive.ui.epg.model.Epg;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;

public class TvGuideRepository implements TvGuideContract.TvGuideRepository {

    private boolean isEpgLoading = false;

    private Context context;

    private LoaderManager loaderManager;
    /**
     * Must be set before any load finishes, because both kinds of callback call into it.
     */
    private TvGuidePresenter presenter;

    public TvGuideRepository(Context context, LoaderManager loaderManager) {
        this.context = context;
        this.loaderManager = loaderManager;
    }

    @Override
    public void setPresenter(TvGuidePresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Start is the first channel index and count the page size, and both go into the EpgLoader
     * constructor rather than the args bundle, which is null. The force flag is true only when the
     * presenter reloads.
     */
    @Override
    public void loadEpg(int start, int count,
                         boolean shouldForceReloadIfCacheExists) {
        isEpgLoading = true;

        loaderManager.restartLoader(LoaderId.EPG_LOADER_ID, null,
                new BaseLoaderCallback<>(new EpgLoader(context, start,
                        count, shouldForceReloadIfCacheExists),
                        new LoaderResponseListener<Epg>() {
                            @Override
                            public void onSuccess(Epg epg) {
                                isEpgLoading = false;

                                presenter.epgLoaded(epg);
                            }

                            @Override
                            public void onFailed(Error.Codes errorCode) {
                                isEpgLoading = false;

                                presenter.epgLoadingError(errorCode);
                            }
                        }));
    }

    /**
     * Only the channel and program ids go to the loader; the channel and program objects and the
     * dialog type are captured by the callback and passed back unchanged, so the presenter knows
     * which cell the response belongs to.
     */
    @Override
    public void asyncLoadEpgEvent(final LoaderInvocationType loaderInvocationType,
                                  @NonNull final EpgItemChannel channel, @NonNull final EpgItemProgram epgItemProgram,
                                  final int targetDialogType) {
        loaderManager.restartLoader(LoaderId.EPG_EVENT_LOADER_ID, null,
                new BaseLoaderCallback<>(new EpgEventLoader(context, channel.getId(),
                        epgItemProgram.getId()), new LoaderResponseListener<EpgEventResponse>() {
                    @Override
                    public void onSuccess(EpgEventResponse response) {
                        presenter.epgEventLoaded(loaderInvocationType, channel,
                                epgItemProgram, response, targetDialogType);
                    }

                    @Override
                    public void onFailed(Error.Codes errorCode) {
                        presenter.epgEventLoadingError(loaderInvocationType, errorCode);
                    }
                }));
    }

    /**
     * The presenter calls this after each result or error, using the same ids that the load
     * methods here pass to restartLoader.
     */
    @Override
    public void destroyLoader(int loaderId) {
        loaderManager.destroyLoader(loaderId);
    }

    @Override
    public boolean isEpgLoading() {
        return isEpgLoading;
    }
}
