/*
 * Declares the MVP contract for the TV guide. There is a repository that loads EPG data and event
 * details for a TvGuidePresenter, a view interface that the presenter drives, and an enum that
 * records which gesture started an event load.
 */
package com.selsatia.golive.fragment.tvguide;

import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.selsatia.golive.data.Settings;
import com.selsatia.golive.data.model.EpgEventResponse;
import com.selsatia.golive.model.Error;
import com.selsatia.golive.mvp.MvpRepository;
import com.selsatia.golive.mvp.MvpView;
import com.selsatia.golive.ui.epg.EpgProvider;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;

public interface TvGuideContract {

    interface TvGuideRepository extends MvpRepository<TvGuidePresenter> {

        /**
         * Loads a window of EPG data of size count beginning at start. When the flag is true, the
         * data is reloaded even if it is already cached.
         */
        void loadEpg(int start, int count, boolean shouldForceReloadIfCacheExists);

        void destroyLoader(int loaderId);

        /**
         * targetDialogType is handed through with the request. The view's showEventInfoDialog
         * takes a dialogType int as well.
         */
        void asyncLoadEpgEvent(LoaderInvocationType type, @NonNull EpgItemChannel channel,
                               @NonNull EpgItemProgram program, final int targetDialogType);

        boolean isEpgLoading();
    }

    /**
     * Tells asyncLoadEpgEvent whether the load came from a click or a long click on a guide cell.
     */
    enum LoaderInvocationType {
        BY_CLICK, BY_LONG_CLICK
    }

    interface TvGuideView extends MvpView {

        void initEpgView(EpgProvider provider);

        void notifyDataSetChanged();

        void setDefaultZoomLevel();

        void showProgressView();

        void hideProgressView();

        void hideRefreshIndicator();

        void showBlockUiView();

        void hideBlockUiView();

        void openSideMenu();

        void disableSideMenuGestureForProgramArea(boolean disable);

        void showSearchFragment();

        void updateEpgView();

        void goToFullscreen(@NonNull Parcelable event, Settings settings);

        void showCatchupTimer(@NonNull EpgItemChannel channel,
                              @NonNull EpgItemProgram program,
                              @NonNull EpgEventResponse eventResponse);

        void showErrorDialog(Error.Codes errorCode);

        void showAuthError();

        /**
         * The fragment returns true from the moment showErrorDialog is called, before the posted
         * dialog actually appears, until the dialog is dismissed.
         */
        boolean isErrorDialogExist();

        /**
         * The fragment passes this flag to VideoPlayerActivity.prepareIntent as its third
         * argument.
         */
        void goToLiveFullscreen(int channelId, Settings settings, boolean isCatchup);

        void showEventInfoDialog(@NonNull EpgItemChannel channel,
                                 @NonNull EpgItemProgram program,
                                 @NonNull EpgEventResponse eventResponse,
                                 int dialogType);

        void scrollToTime(long timestamp);

        /**
         * Time in milliseconds at the grid's current scroll position, as reported by the EPG
         * layout.
         */
        long getTimeAtCurrentPositionMs();

        long getStartEpgTime();

        void scrollToLivePoint();

        void hideTvGuide();

        void scrollToTop();

        /**
         * The fragment forwards this value in seconds to GuideActivity.setUpdateEpgCacheTimer.
         */
        void setUpdateEpgCacheTimer(int expireTimeFromCacheInSeconds);
    }
}
