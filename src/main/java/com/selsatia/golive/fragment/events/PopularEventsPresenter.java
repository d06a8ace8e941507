/*
 * Drives the popular-events screen: it asks the repository for the available list types, then
 * picks which tab or tabs to show from how many types came back, loads the events of the chosen
 * type and passes results or errors to the view. Repository callbacks come back into
 * listTypesLoaded, onPopularEventsLoaded and their error methods. The loadingType field is shared
 * state: each load sets it first and each events result resets it to idle, so an error handler can
 * tell a first load from a refresh. It also handles item clicks and rotation into the fullscreen
 * player.
 */
package com.selsatia.golive.fragment.events;

import android.content.Context;
import android.support.annotation.IdRes;

import com.selsatia.golive.App;
import com.selsatia.golive.R;
import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.data.model.PopularListTypeResponse;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.mvp.BasePresenter;
import com.selsatia.golive.player.VideoPlayer;
import com.selsatia.golive.utils.Log;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

class PopularEventsPresenter extends BasePresenter<PopularEventsContract.View> {

    private static final String TAG = PopularEventsPresenter.class.getSimpleName();
    /**
     * loadingType holds one of these three values; the first-load value is what makes an events
     * error show an empty list.
     */
    final int LOADING_TYPE_IDLE = 0;
    final int LOADING_TYPE_FIRST_LOAD = 1;
    final int LOADING_TYPE_REFRESH = 2;
    int loadingType;
    private PopularEventsContract.Repository repository;

    /**
     * Registers itself with the repository at once, because the repository's callbacks call this
     * presenter and would have no target otherwise.
     */
    PopularEventsPresenter(PopularEventsContract.View view, PopularEventsContract.Repository repository) {
        super(view);
        this.repository = repository;
        repository.setPresenter(this);
    }

    /**
     * A single accessor for the analytics singleton, used by every event sent here.
     */
    AnalyticsManager getAnalyticsManager() {
        return AnalyticsManager.getInstance();
    }

    /**
     * Shows progress before the request; it stays up until a result or error handler hides it.
     */
    void loadListTypes(Settings settings) {
        getMvpView().showProgressView();
        repository.loadListTypes(settings);
    }

    /**
     * Saves the selection before loading, so a later listTypesLoaded with two types restores this
     * tab. A radio id matching neither button sends no analytics event but still loads, as most
     * viewed.
     */
    void changeChecked(@IdRes int radioId, Settings settings) {
        settings.savePopularEventsRadioBtnId(radioId);
        switch (radioId) {
            case R.id.rbtn_popular_left:
                getAnalyticsManager().sendEvent("Popular - Select list:", "Most viewed");
                break;
            case R.id.rbtn_popular_right:
                getAnalyticsManager().sendEvent("Popular - Select list:", "Latest");
                break;
        }
        getMvpView().showProgressView();
        loadingType = LOADING_TYPE_FIRST_LOAD;
        loadPopularList(radioId);
    }

    /**
     * Unlike changeChecked, this does not call showProgressView.
     */
    void refreshPopularList(@IdRes int radioId) {
        loadingType = LOADING_TYPE_REFRESH;
        loadPopularList(radioId);
    }

    /**
     * The most-viewed default also covers any radio id matching neither button.
     */
    void loadPopularList(@IdRes int radioId) {
        PopularListType popularListType =  PopularListType.MOST_VIEWED;
        switch (radioId) {
            case R.id.rbtn_popular_left:
                popularListType = PopularListType.MOST_VIEWED;
                break;
            case R.id.rbtn_popular_right:
                popularListType = PopularListType.LATEST;
                break;
        }
        repository.loadPopularList(popularListType);
    }

    /**
     * The list type count picks the layout: none is an error, one hides the tabs and loads that
     * type, two shows both tabs, and any other count is logged as an error. For example, a single
     * type named "latest" matches LATEST.toString(), which is "LATEST" because the enum does not
     * override it, so the right button is saved and LATEST is loaded.
     */
    void listTypesLoaded(ArrayList<PopularListTypeResponse> listTypes, Settings settings) {
        if (listTypes.isEmpty()) {
            getMvpView().hideProgressView();
            getMvpView().showErrorDialog(Error.Codes.POPULAR_NO_PLAYLISTS);
        } else if (listTypes.size() == 1) {
            if (listTypes.get(0).getName().equalsIgnoreCase(PopularListType.LATEST.toString())) {
                // Saving the matching button keeps the stored selection consistent with the only
                // list that exists.
                settings.savePopularEventsRadioBtnId(R.id.rbtn_popular_right);
                getMvpView().hideBothTabs();
                loadingType = LOADING_TYPE_FIRST_LOAD;
                // The progress view from loadListTypes is not hidden here; onPopularEventsLoaded
                // or its error handler hides it.
                repository.loadPopularList(PopularListType.LATEST);
            } else if (listTypes.get(0).getName().equalsIgnoreCase(PopularListType.MOST_VIEWED.toString())) {
                settings.savePopularEventsRadioBtnId(R.id.rbtn_popular_left);
                getMvpView().hideBothTabs();
                loadingType = LOADING_TYPE_FIRST_LOAD;
                repository.loadPopularList(PopularListType.MOST_VIEWED);
            } else {
                getMvpView().hideProgressView();
                getMvpView().showErrorDialog(Error.Codes.UNSPECIFIED_ERROR);
                Crashlytics.logException(new IllegalArgumentException("Unknown popular list type: "
                        + listTypes.get(0).getName()));
            }
        } else if (listTypes.size() == 2) {
            // Falls back to the left button when nothing is saved, then loads whichever tab is
            // restored.
            int bottomRadioBtnId = settings.getPopularEventsRadioBtnId(R.id.rbtn_popular_left);
            getMvpView().showBothTabs(bottomRadioBtnId);
            loadingType = LOADING_TYPE_FIRST_LOAD;
            loadPopularList(bottomRadioBtnId);
        } else {
            getMvpView().hideProgressView();
            getMvpView().showErrorDialog(Error.Codes.UNSPECIFIED_ERROR);
            Crashlytics.logException(new IllegalArgumentException("Unknown size of popular list type array: "
                    + listTypes.size()));
        }
    }

    void listTypesLoadingError(Error.Codes errorCode) {
        getMvpView().hideProgressView();
        getMvpView().handleLoadingError(errorCode);
    }

    /**
     * Resetting to idle lets a later error be treated as a refresh error unless a new load sets
     * the type again.
     */
    void onPopularEventsLoaded(ArrayList<EventItem> eventItems, String checkedTag) {
        getMvpView().hideProgressView();
        getMvpView().updateUi(eventItems, checkedTag);
        loadingType = LOADING_TYPE_IDLE;
    }

    void onPopularEventsLoadingError(Error.Codes errorCode, String checkedTag) {
        getMvpView().hideProgressView();
        getMvpView().handleLoadingError(errorCode);
        // Only a failed first load clears the list to empty; a failed refresh leaves the items
        // already shown.
        if (loadingType == LOADING_TYPE_FIRST_LOAD) {
            getMvpView().updateUi(new ArrayList<EventItem>(), checkedTag);
        }
        loadingType = LOADING_TYPE_IDLE;
    }

    /**
     * Opens the event fullscreen only if it has not expired at the current time; otherwise it
     * reports the event as unavailable. The radio id only picks the analytics label.
     */
    void handleItemClick(EventItem eventItem, @IdRes int radioId, Settings settings) {
        if (eventItem == null) {
            Log.e(TAG, "start Catchup Activity failed: event item is null");
            return;
        }
        if (eventItem.isUnexpired(System.currentTimeMillis())) {
            switch (radioId) {
                case R.id.rbtn_popular_left:
                    getAnalyticsManager().sendEvent("Most viewed - Go to Full screen:", "Open fullscreen");
                    break;
                case R.id.rbtn_popular_right:
                    getAnalyticsManager().sendEvent("Latest - Go to Full screen:", "Open fullscreen");
                    break;
            }

            // The error dialog counter is cleared only on the path that opens playback.
            settings.clearErrorMessageDialogCounter();
            getMvpView().goToFullScreen(eventItem);
        } else {
            switch (radioId) {
                case R.id.rbtn_popular_left:
                    getAnalyticsManager().sendEvent("Most viewed - Go to Full screen:", "The event is no longer available");
                    break;
                case R.id.rbtn_popular_right:
                    getAnalyticsManager().sendEvent("Latest - Go to Full screen:", "The event is no longer available");
                    break;
            }
            getMvpView().showErrorDialog(Error.Codes.EVENT_NO_LONGER_AVAILABLE);
        }
    }

    void removeViewSelection() {
        getMvpView().removeViewSelection();
    }

    /**
     * Uses the channel the shared player currently holds: catch-up playback reopens that event
     * fullscreen, anything else opens live fullscreen by channel id.
     */
    void gotoFullscreenByDeviceRotation() {
        VideoPlayer player = getVideoPlayer();
        Channel channel = player.getChannel();
        if (channel == null) {
            Log.e(TAG, "gotoFullscreenByDeviceRotation() failed: player.channel is null");
            return;
        }
        if (player.isCatchupPlaying()) {
            EventItem eventItem = EventItem.getFromChannel(channel);
            if (eventItem != null) {
                getMvpView().goToFullScreen(eventItem);
            } else {
                String message = "#gotoFullscreenByDeviceRotation() failed: EventItem.getFromChannel(channel) returned null; check the code!";
                Log.logCrashlyticsException(new IllegalArgumentException(message));
            }
        } else {
            Context context = App.getContext();
            getMvpView().goToLiveFullscreen(channel.getId(), Settings.getInstance(context));
        }
    }

    /**
     * A single accessor for the player singleton, so both channel and playback state come from the
     * same instance.
     */
    VideoPlayer getVideoPlayer() {
        return VideoPlayer.getInstance(App.getContext());
    }

}
