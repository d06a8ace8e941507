/*
 * Declares what the start-play presenter talks to. The View offers three outcomes: live playback,
 * an EPG screen with a countdown, or catch-up playback. The Repository runs the two asynchronous
 * loads behind them.
 */
package com.selsatia.golive.activity.startplay;

import com.selsatia.golive.data.model.EpgEventResponse;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.mvp.MvpRepository;
import com.selsatia.golive.mvp.MvpView;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;

public interface StartPlayContract {

    interface View extends MvpView {
        void startLiveEvent(int channelId);

        void startEpgScreenWithStartEventTimer(EpgItemChannel channel, EpgItemProgram program, EpgEventResponse eventResponse);

        void startCatchupEvent(EventItem eventItem);
    }

    /**
     * Implementations report back through the presenter set on them rather than through return
     * values, so both load methods return before any result exists.
     */
    interface Repository extends MvpRepository<StartPlayPresenter> {
        void loadChannelEpg(int channelId);

        void loadEvent(EpgItemChannel channel, EpgItemProgram program);
    }
}
