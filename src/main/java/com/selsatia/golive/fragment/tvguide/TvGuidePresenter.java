/*
 * Drives the TV guide screen: the view reports creation, scrolling, cell clicks and refresh
 * requests, and the presenter asks the repository to load a page of channels or a single event.
 * Results come back through epgLoaded, epgEventLoaded and the two error handlers. loadingEpgStatus
 * is set just before each EPG request and read when the result arrives, so it decides whether the
 * data is appended to the EpgProvider or replaces it, and how the view scrolls; every EPG result
 * or error path resets it to idle. Event loads show progress and block the UI first, and each
 * event result or error path hides both and destroys the event loader.
 */
package com.selsatia.golive.fragment.tvguide;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.selsatia.golive.App;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.data.model.EpgEventResponse;
import com.selsatia.golive.dialog.tvguide.eventinfo.TvGuideEventInfoDialog;
import com.selsatia.golive.fragment.tvguide.TvGuideContract.LoaderInvocationType;
import com.selsatia.golive.loader.LoaderId;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.mvp.BasePresenter;
import com.selsatia.golive.player.VideoPlayer;
import com.selsatia.golive.ui.epg.EpgFrameLayout.ReloadEpgListener;
import com.selsatia.golive.ui.epg.EpgProvider;
import com.selsatia.golive.ui.epg.model.Epg;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;
import com.selsatia.golive.ui.epg.model.EpgItemProgram.ProgramType;
import com.selsatia.golive.ui.epg.util.EpgUtil;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.TimeLogger;

class TvGuidePresenter extends BasePresenter<TvGuideContract.TvGuideView> {
    private static final String TAG = TvGuidePresenter.class.getSimpleName();
    //offset to start load channels
    //it's used for loading next channels in advance
    static final int START_LOADING_CHANNEL_OFFSET = 5;
    /**
     * First channel index for the first load and for both kinds of reload, so a reload always
     * starts again from channel 0 and not from the scroll position.
     */
    private final int FIRST_LOAD_CHANNEL_LOADED_NUMBER = 0;

    /**
     * Page sizes in channels: the first load and reloads request 20 channels from index 0, and
     * each load-more requests 20 more starting at the number of channels the provider already
     * holds.
     */
    private final int FIRST_LOAD_CHANNEL_NUMBER = 20;
    private final int LOAD_MORE_CHANNEL_NUMBER = 20;

    private EpgProvider epgProvider;
    private TvGuideContract.TvGuideRepository repository;

    /**
     * Only one kind of load is held, and epgLoaded reads it to choose between appending and
     * replacing; a new request overwrites the kind of an earlier pending one, just as
     * restartLoader in the repository replaces the earlier loader.
     */
    final int LOADING_STATUS_IDLE = 0;
    final int LOADING_STATUS_FIRST_LOAD = 1;
    final int LOADING_STATUS_LOAD_MORE = 2;
    final int LOADING_STATUS_RELOAD_JUMP_TO_NOW = 3;
    final int LOADING_STATUS_RELOAD_SWIPE_TO_REFRESH = 4;
    int loadingEpgStatus = LOADING_STATUS_IDLE;

    /**
     * Registers itself with the repository so that loader callbacks can reach epgLoaded and the
     * other handlers; a load started before this point would have no presenter to report to.
     */
    TvGuidePresenter(TvGuideContract.TvGuideView view, TvGuideContract.TvGuideRepository repository,
                     EpgProvider epgProvider) {
        super(view);
        this.repository = repository;
        this.repository.setPresenter(this);
        this.epgProvider = epgProvider;
    }

    void onViewCreated() {
        Log.d(TAG, "#onViewCreated()");

        getMvpView().showProgressView(); // show progress

        TimeLogger.reset();
        TimeLogger.log("Start loading.");

        // Set before the request because the repository callback that follows reads this value to
        // pick the first-load branch.
        loadingEpgStatus = LOADING_STATUS_FIRST_LOAD;
        repository.loadEpg(FIRST_LOAD_CHANNEL_LOADED_NUMBER,
                FIRST_LOAD_CHANNEL_NUMBER, false);
    }

    /**
     * Both reasons reload from channel 0 with the force flag true, so a cached EPG is not reused.
     * Only jump-to-now shows the full progress view; the swipe has its own refresh indicator,
     * which epgLoaded hides.
     */
    void reloadEpg(int reason) {
        Log.d(TAG, "#reloadEpg() reason: " + reason);

        // reason 0 is a jump to now, anything else a swipe to refresh
        if (reason == ReloadEpgListener.REASON_JUMP_TO_NOW) {
            getMvpView().showProgressView(); // show progress

            loadingEpgStatus = LOADING_STATUS_RELOAD_JUMP_TO_NOW;
        } else {
            loadingEpgStatus = LOADING_STATUS_RELOAD_SWIPE_TO_REFRESH;
        }

        repository.loadEpg(FIRST_LOAD_CHANNEL_LOADED_NUMBER, FIRST_LOAD_CHANNEL_NUMBER, true);
    }

    /**
     * A load starts when position > channelCount - 5 - 1. With 20 channels loaded the threshold is
     * 14, so reaching positions 15 to 19 requests 20 channels starting at index 20. Nothing is
     * requested while an EPG load runs, when every channel counted in Settings is loaded, or while
     * an error dialog is shown.
     */
    void onLoadMore(int position) {
        if (position > (epgProvider.getChannelCount()
                - START_LOADING_CHANNEL_OFFSET - 1) && !repository.isEpgLoading()) {
            if (canLoadMore() && !getMvpView().isErrorDialogExist()) {
                Log.d(TAG, "#onLoadMore(); load started");

                loadingEpgStatus = LOADING_STATUS_LOAD_MORE;

                repository.loadEpg(epgProvider.getChannelCount(), LOAD_MORE_CHANNEL_NUMBER, false);
            }
        }
    }

    /**
     * Compares the total channel count stored in Settings with the channels the provider holds:
     * with 45 total and 40 loaded it returns true, and with 45 loaded it returns false.
     */
    boolean canLoadMore() {
        int totalChannelCount = getTotalChannelCount();
        int channelCount = epgProvider.getChannelCount();
        return totalChannelCount > channelCount;
    }

    int getTotalChannelCount() {
        return Settings.getInstance(App.getContext()).getChannelCount();
    }

    /**
     * PAST cells fetch the event details first, and the result is handled by the BY_CLICK branch
     * of epgEventLoaded. PRESENT opens live fullscreen straight away with no request, and FUTURE
     * clicks have no effect here.
     */
    void onEpgCellClick(@NonNull EpgItemChannel channel,
                        @Nullable EpgItemProgram program, @NonNull ProgramType programType) {
        Log.d(TAG, "#onEpgCellClick -> "
                + "channelId=" + channel.getId()
                + "; programId=" + ((program != null) ? program.getId() : "null")
                + "; programType=" + programType.name());

        switch (programType) {
            case PAST:
                getMvpView().showProgressView();
                getMvpView().showBlockUiView();
                // a plain click has no target dialog
                repository.asyncLoadEpgEvent(LoaderInvocationType.BY_CLICK,
                        channel, program, -1);
                break;
            case PRESENT:
                getMvpView().goToLiveFullscreen(channel.getId(),
                        Settings.getInstance(App.getContext()), true);
                break;
            case FUTURE:
                // do nothing
                break;
            default:
                break;
        }
    }

    /**
     * Long clicks request the event for any program type. The dialog type is computed now and
     * passed through the repository, so epgEventLoaded gets it back unchanged along with the
     * response.
     */
    void onEpgCellLongClick(@NonNull EpgItemChannel channel,
                            @NonNull EpgItemProgram epgItem,
                            @NonNull ProgramType programType, boolean showCatchupTimer) {
        Log.d(TAG, "#onEpgCellLongClick -> "
                + "channelId=" + channel.getId()
                + "; programId=" + epgItem.getId()
                + "; programType=" + programType.name());

        getMvpView().showBlockUiView();
        getMvpView().showProgressView();
        int targetDialogType = getTargetDialogType(programType, showCatchupTimer);
        repository.asyncLoadEpgEvent(LoaderInvocationType.BY_LONG_CLICK,
                channel, epgItem, targetDialogType);
    }

    /**
     * FUTURE maps to the future dialog whatever the flag says; PAST and PRESENT map to the
     * playable or unplayable dialog according to showCatchupTimer.
     */
    int getTargetDialogType(ProgramType programType, boolean showCatchupTimer) {
        if (programType == ProgramType.FUTURE) {
            return TvGuideEventInfoDialog.TYPE_FUTURE;
        } else {
            return showCatchupTimer ? TvGuideEventInfoDialog.TYPE_AVAILABLE_FOR_PLAY
                    : TvGuideEventInfoDialog.TYPE_UNAVAILABLE_FOR_PLAY;
        }
    }

    /**
     * Passes true to the side-menu gesture setting while resumed, and onPause passes false. Zoom,
     * redraw and the scroll to the live point are redone only if the provider already holds data;
     * on the first open, epgLoaded does this instead.
     */
    public void onResume() {
        getMvpView().disableSideMenuGestureForProgramArea(true);
        if (epgProvider.hasData()) {
            getMvpView().setDefaultZoomLevel();
            getMvpView().notifyDataSetChanged();
            getMvpView().scrollToLivePoint();
        }
    }

    public void onPause() {
        getMvpView().disableSideMenuGestureForProgramArea(false);
    }

    void onOpenSideMenuBtnClick() {
        getMvpView().openSideMenu();
    }

    void epgLoaded(@Nullable Epg epg) {
        Log.d(TAG, "#epgLoaded() called");

        TimeLogger.log("EPG shown.");

        getMvpView().hideProgressView();
        getMvpView().hideRefreshIndicator();

        // The loader is destroyed once its result has been taken, before the result is checked, so
        // even an empty result does not leave it registered with the LoaderManager.
        repository.destroyLoader(LoaderId.EPG_LOADER_ID);

        // A missing EPG, or one without a channel or program list, leaves the provider and the
        // view unchanged; progress and refresh indicators were already hidden above.
        if (epg == null || epg.getChannels() == null || epg.getPrograms() == null) {
            Log.w(TAG, "Loaded epg is null");
            loadingEpgStatus = LOADING_STATUS_IDLE;
            return;
        }

        switch (loadingEpgStatus) {
            case LOADING_STATUS_FIRST_LOAD:
                epgProvider.add(epg);
                getMvpView().initEpgView(epgProvider);
                getMvpView().scrollToLivePoint();
                break;
            // Load-more appends the new channels to the ones already held and updates the view in
            // place without scrolling.
            case LOADING_STATUS_LOAD_MORE:
                epgProvider.add(epg);
                getMvpView().updateEpgView();
                break;
            // Reloads fetch again from channel 0, so the old data is dropped before the new page
            // is added; the cache timer is restarted with the expiration minutes of the new EPG.
            case LOADING_STATUS_RELOAD_JUMP_TO_NOW:
                epgProvider.removeAllData();
                epgProvider.add(epg);
                getMvpView().notifyDataSetChanged();
                getMvpView().scrollToTop();
                getMvpView().scrollToLivePoint();
                getMvpView().setUpdateEpgCacheTimer(epg.getCacheExpirationTimeMins());
                break;
            case LOADING_STATUS_RELOAD_SWIPE_TO_REFRESH: {
                // The time at the current scroll position is read before the data is replaced,
                // while it still refers to the old EPG. If that time is earlier than the new EPG's
                // start time, the view falls back to the live point; for example, a position at
                // 08:00 with new data starting at 09:00 scrolls to live instead.
                long timeAtCurrentPositionMs = getMvpView().getTimeAtCurrentPositionMs();
                epgProvider.removeAllData();
                epgProvider.add(epg);
                long startEpgTime = getMvpView().getStartEpgTime();
                getMvpView().setDefaultZoomLevel();
                getMvpView().notifyDataSetChanged();
                getMvpView().scrollToTop();
                if (timeAtCurrentPositionMs < startEpgTime) {
                    getMvpView().scrollToLivePoint();
                } else {
                    getMvpView().scrollToTime(timeAtCurrentPositionMs);
                }
                getMvpView().setUpdateEpgCacheTimer(epg.getCacheExpirationTimeMins());
                break;
            }
            default:
                // on case LOADING_STATUS_IDLE something in the loading logic is broken: app fault occurred
                Log.e(TAG, "Unexpected loading EPG status: " + loadingEpgStatus);
        }

        // Reached by every branch, including the unexpected-status one, so the next onLoadMore or
        // reload is never blocked by a stale status.
        loadingEpgStatus = LOADING_STATUS_IDLE;
    }

    /**
     * A null response only hides the progress and block views and destroys the loader, so the
     * click ends with no dialog and no navigation.
     */
    void epgEventLoaded(LoaderInvocationType loaderInvocationType,
                        @NonNull EpgItemChannel channel,
                        @NonNull EpgItemProgram epgItemProgram,
                        @Nullable EpgEventResponse response,
                        int targetDialogType) {
        if (response == null) {
            Log.e(TAG, "EpgEventResponse is null");
            getMvpView().hideProgressView();
            getMvpView().hideBlockUiView();
            repository.destroyLoader(LoaderId.EPG_EVENT_LOADER_ID);
            return;
        }

        Log.d(TAG, "#epgEventLoaded()"
                + "-> channel = [" + channel.getId() + "],"
                + " program = [" + epgItemProgram.getId() + "],"
                + " response = [" + response.getId() + "]");

        EpgItemProgram itemProgram = epgItemProgram;
        getMvpView().hideProgressView();
        getMvpView().hideBlockUiView();

        repository.destroyLoader(LoaderId.EPG_EVENT_LOADER_ID);

        switch (loaderInvocationType) {
            case BY_CLICK:
                // An availability time later than now means the catch-up cannot be played yet, so
                // a countdown is shown; otherwise an EventItem is built from the cell and the
                // response, and fullscreen playback opens.
                if (response.getAvailabilityTime().getTime() > getCurrentTime()) {
                    getMvpView().showCatchupTimer(channel, itemProgram, response);
                } else {
                    EventItem eventItem = getEventItem(channel, epgItemProgram, response);
                    getMvpView().goToFullscreen(eventItem,
                        Settings.getInstance(App.getContext()));
                }
                break;
            case BY_LONG_CLICK:
                //we need to verify if dialog is ready for the catchup, even if the original
                //dialog is for reminder.
                if (response.getAvailabilityTime().getTime() > getCurrentTime() &&
                    itemProgram.getProgramType(getCurrentTime()) == ProgramType.PAST &&
                    targetDialogType == TvGuideEventInfoDialog.TYPE_AVAILABLE_FOR_PLAY) {
                    // The timer is shown only when the event is not yet available, the program has
                    // ended by the current clock, and the long click chose the playable dialog; in
                    // every other case the info dialog opens with the type chosen at the long
                    // click.
                    getMvpView().showCatchupTimer(channel, itemProgram, response);
                } else {
                    getMvpView().showEventInfoDialog(channel, itemProgram, response, targetDialogType);
                }
                break;
            default:
                // Any invocation type other than the two handled ones throws, after progress has
                // been hidden and the loader destroyed.
                throw new RuntimeException("all branches in the switch logic should be handled");
        }
    }

    /**
     * Every time check in this class goes through this method, so overriding it changes the clock
     * for all of them at once.
     */
    long getCurrentTime() {
        return System.currentTimeMillis();
    }

    EventItem getEventItem(@NonNull EpgItemChannel channel,
                           @NonNull EpgItemProgram epgItemProgram,
                           @NonNull EpgEventResponse response) {
        return EpgUtil.getEventItem(channel, epgItemProgram, response);
    }


    /**
     * Like a successful load, this resets the status and destroys the EPG loader. A
     * not-authenticated code shows the auth error, and any other code shows the error dialog,
     * which also makes onLoadMore hold off while the dialog exists.
     */
    void epgLoadingError(@NonNull Error.Codes errorCode) {
        Log.d(TAG, "#epgLoadingError() called");

        getMvpView().hideRefreshIndicator();
        getMvpView().hideProgressView();

        loadingEpgStatus = LOADING_STATUS_IDLE;

        repository.destroyLoader(LoaderId.EPG_LOADER_ID);

        if (errorCode == Error.Codes.NOT_AUTHENTICATED) {
            getMvpView().showAuthError();
        } else {
            getMvpView().showErrorDialog(errorCode);
        }
    }

    /**
     * Uses the same error routing as EPG loads, but clears the block view and destroys the event
     * loader instead; loadingEpgStatus is left alone because event loads never set it.
     */
    void epgEventLoadingError(LoaderInvocationType loaderInvocationType,
                              @NonNull Error.Codes errorCode) {
        Log.d(TAG, "#epgEventLoadingError() called");

        getMvpView().hideProgressView();
        getMvpView().hideBlockUiView();

        repository.destroyLoader(LoaderId.EPG_EVENT_LOADER_ID);

        if (errorCode == Error.Codes.NOT_AUTHENTICATED) {
            getMvpView().showAuthError();
        } else {
            getMvpView().showErrorDialog(errorCode);
        }
    }

    void onSearchBtnClick() {
        getMvpView().showSearchFragment();
        getMvpView().hideTvGuide();
    }

    /**
     * Copies the reminder flag onto the provider's own copy of the program, looked up by channel
     * and program id; if the provider does not hold that program, nothing changes.
     */
    void updateProgramReminder(EpgItemChannel channel, EpgItemProgram epgItemProgram) {
        EpgItemProgram eventEpgItemProgram = epgProvider.getEventById(channel.getId(), epgItemProgram.getId());
        if (eventEpgItemProgram == null) {
            return;
        }

        eventEpgItemProgram.setReminder(epgItemProgram.isHasReminder());
    }

    void updateUi() {
        getMvpView().notifyDataSetChanged();
    }

    /**
     * Goes to Fullscreen Activity (live or catchup) if device was rotated.
     */
    void gotoFullscreenByDeviceRotation() {
        // The player's current channel decides the target: with no channel the method only logs. A
        // catch-up that is playing is rebuilt as an EventItem from the channel; otherwise live
        // fullscreen opens with false as its last argument, where a cell click passes true.
        VideoPlayer videoPlayer = getVideoPlayer();
        Channel channel = videoPlayer.getChannel();
        if (channel == null) {
            Log.e(TAG, "gotoFullscreenByDeviceRotation() failed: player.channel is null");
            return;
        }
        if (videoPlayer.isCatchupPlaying()) {
            EventItem eventItem = EventItem.getFromChannel(channel);
            if (eventItem != null ) {
                getMvpView().goToFullscreen(eventItem, Settings.getInstance(App.getContext()));
            } else {
                Log.logCrashlyticsException(new IllegalArgumentException("#gotoFullscreenByDeviceRotation() failed: " +
                        "EventItem.getFromChannel(channel) returned null; check the code!"));
            }
        } else {
            getMvpView().goToLiveFullscreen(channel.getId(), Settings.getInstance(App.getContext()), false);
        }
    }

    void launchWithCatchupTimerDialog(@NonNull EpgItemChannel channel,
                                      @NonNull EpgItemProgram epgItemProgram,
                                      @NonNull EpgEventResponse response) {
        getMvpView().showCatchupTimer(channel, epgItemProgram, response);
    }

    VideoPlayer getVideoPlayer() {
        return VideoPlayer.getInstance(App.getContext());
    }
}
