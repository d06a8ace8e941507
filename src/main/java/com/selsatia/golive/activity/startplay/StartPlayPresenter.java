/*
 * Decides how to open playback for a channel and time range parsed from a URI. A range still
 * running or ahead plays live. A finished range is looked up in the channel's EPG, then either
 * shown with a countdown until it becomes available or played as catch-up. Results return through
 * channelEpgLoaded, eventLoaded or loadingError, which read the channel id and start time stored
 * by startPlayUri, so it must run first. Every non-match or failure ends in live playback of the
 * same channel.
 */
package com.selsatia.golive.activity.startplay;

import android.net.Uri;

import com.selsatia.golive.data.model.EpgEventResponse;
import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.mvp.BasePresenter;
import com.selsatia.golive.ui.epg.model.Epg;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;
import com.selsatia.golive.ui.epg.util.EpgUtil;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.PlayEventHelper;

import java.util.List;

public class StartPlayPresenter extends BasePresenter<StartPlayContract.View> {

    private final static String TAG = StartPlayPresenter.class.getSimpleName();

    /**
     * Integer.MIN_VALUE marks that no channel was parsed; it only suppresses the log below, and
     * the value is still passed on afterwards.
     */
    int channelId = Integer.MIN_VALUE;
    long startTime;
    long endTime;

    private StartPlayContract.Repository repository;

    public StartPlayPresenter(StartPlayContract.View mvpView, StartPlayContract.Repository repository) {
        super(mvpView);
        this.repository = repository;
        this.repository.setPresenter(this);
    }

    public void startPlayUri(Uri uri) {
        channelId = PlayEventHelper.getChannelId(uri);
        startTime = PlayEventHelper.getStartEventTime(uri);
        endTime = PlayEventHelper.getEndEventTime(uri);
        if (channelId != Integer.MIN_VALUE) {
            Log.d(TAG, "#startPlayUri: pending uri: [channel_id = " + channelId +
                    ", start_time=" + startTime + ", end_time=" + endTime + "]");
        }
        // Only a range whose end has passed is looked up; e.g. endTime 5000 with now 6000 loads
        // the EPG, while now 4000 plays live.
        if (getCurrentTime() > endTime) {
            repository.loadChannelEpg(channelId);
        } else {
            // start live event
            getMvpView().startLiveEvent(channelId);
        }
    }

    void channelEpgLoaded(Epg epg) {
        Log.d(TAG, "#channelEpgLoaded called");
        EpgItemProgram program = matchProgram(epg);
        EpgItemChannel channel = getChannel(epg);
        // A missing channel or program, or a program already expired at the current time, falls
        // back to live playback of the requested channel.
        if (channel != null && program != null && !program.isProgramExpired(getCurrentTime())) {
            repository.loadEvent(channel, program);
        } else {
            Log.d(TAG, "#channelEpgLoaded: startLiveEvent");
            getMvpView().startLiveEvent(channelId);
        }
    }

    void eventLoaded(EpgItemChannel channel, EpgItemProgram program, EpgEventResponse eventResponse) {
        // An availability time still ahead means the event cannot be played yet, so the EPG opens
        // with a countdown; otherwise it plays as catch-up.
        if (eventResponse.getAvailabilityTime().getTime() > getCurrentTime()) {
            Log.d(TAG, "#eventLoaded: startEpgScreenWithStartEventTimer");
            getMvpView().startEpgScreenWithStartEventTimer(channel, program, eventResponse);
        } else {
            Log.d(TAG, "#eventLoaded: startCatchupEvent");
            EventItem eventItem = EpgUtil.getEventItem(channel, program, eventResponse);
            getMvpView().startCatchupEvent(eventItem);
        }
    }

    void loadingError(Error.Codes errorCode) {
        Log.d(TAG, "#loadingError: startLiveEvent");
        getMvpView().startLiveEvent(channelId);
    }

    EpgItemProgram matchProgram(Epg epg) {
        if (epg == null || epg.getPrograms() == null || epg.getPrograms().isEmpty()) {
            return null;
        }

        List<EpgItemProgram> eventsItemList = epg.getPrograms().get(0);
        for (EpgItemProgram programItem : eventsItemList) {
            // Start is inclusive and end exclusive, so with startTime 1000 a program 900–1000 is
            // skipped and 1000–2000 matches; only the first program list is searched.
            if (programItem.getEndMillis() > startTime && programItem.getStartMillis() <= startTime) {
                return programItem;
            }
        }

        return null;
    }

    EpgItemChannel getChannel(Epg epg) {
        if (epg.getChannels() == null) {
            return null;
        }
        if (epg.getChannels().isEmpty()) {
            return null;
        }
        return epg.getChannels().get(0);
    }

    /**
     * Every time comparison in this class goes through here.
     */
    long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
