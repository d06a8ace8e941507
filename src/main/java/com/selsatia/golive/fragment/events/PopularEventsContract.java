/*
 * Pairs the popular-events repository, which loads the event list for a list type and the list
 * types for the given settings and is bound to PopularEventsPresenter, with the view operations
 * that presenter drives: showing results, tabs, progress and errors, and opening players.
 */
package com.selsatia.golive.fragment.events;

import android.support.annotation.IdRes;

import com.selsatia.golive.data.Settings;
import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.mvp.MvpRepository;
import com.selsatia.golive.mvp.MvpView;

import java.util.ArrayList;

interface PopularEventsContract {

    interface Repository extends MvpRepository<PopularEventsPresenter> {
        void loadPopularList(final PopularListType listType);
        void loadListTypes(final Settings settings);
    }

    interface View extends MvpView {
        void updateUi(ArrayList<EventItem> items, String description);

        void showBothTabs(@IdRes int type);
        void hideBothTabs();

        void showErrorDialog(final Error.Codes error);
        void handleLoadingError(final Error.Codes error);
        void showProgressView();
        void hideProgressView();

        void goToLiveFullscreen(int channelId, Settings settings);
        void goToFullScreen(final EventItem item);
        void removeViewSelection();
    }
}
