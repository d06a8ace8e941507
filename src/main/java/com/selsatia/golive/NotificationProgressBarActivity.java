/*
 * Shows a progress layout while a StartPlayPresenter resolves the intent's data URI. The presenter
 * answers through one of three StartPlayContract.View callbacks: live playback, catch-up
 * fullscreen, or the EPG screen with a start-event timer. Each callback hands off to
 * PlayEventHelper and then finishes this activity.
 */
package com.selsatia.golive;

import android.os.Bundle;

import com.selsatia.golive.activity.startplay.StartPlayContract;
import com.selsatia.golive.activity.startplay.StartPlayPresenter;
import com.selsatia.golive.activity.startplay.StartPlayRepository;
import com.selsatia.golive.data.model.EpgEventResponse;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;
import com.selsatia.golive.utils.PlayEventHelper;

public class NotificationProgressBarActivity extends OrientationBlockActivity
                                             implements StartPlayContract.View {

    private StartPlayPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_progress_bar);

        // The repository receives this activity and its support loader manager. Resolution starts
        // immediately with getIntent().getData().
        final StartPlayRepository startPlayRepository = new StartPlayRepository(this, getSupportLoaderManager());
        presenter = new StartPlayPresenter(this, startPlayRepository);
        presenter.startPlayUri(getIntent().getData());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the activity's reference to the presenter. Nothing here tells the presenter to
        // stop.
        presenter = null;
    }

    /**
     * Back is swallowed, so the screen closes only when one of the three callbacks below calls
     * finish.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    public void startLiveEvent(int eventId) {
        PlayEventHelper.startLiveEvent(this, eventId);
        // Finishing after the hand-off keeps this progress screen out of the back stack.
        finish();
    }

    @Override
    public void startCatchupEvent(EventItem eventItem) {
        PlayEventHelper.transferToCatchupFullscreen(this, eventItem);
        finish();
    }

    @Override
    public void startEpgScreenWithStartEventTimer(EpgItemChannel channelItem, EpgItemProgram programItem, EpgEventResponse eventItem) {
        PlayEventHelper.showEpgScreenWithStartEventTimer(this, channelItem, programItem, eventItem);
        finish();
    }
}
