/*
 * Shows the EPG grid filled from mock data. The first resume builds the data service and wires the
 * EpgFrameLayout one second later; later resumes only reset zoom, refresh and scroll to the
 * current time. As it scrolls, the layout calls maybeLoadMore, which appends ten mock channels
 * after a three-second delay until the 50-channel cap is reached. A reload request rebuilds the
 * data from scratch. Long-pressing a cell opens an event info dialog with a sample event, whose
 * type is picked from the program type and the live flag.
 */
package com.selsatia.golive;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.selsatia.golive.data.model.EpgEventResponse;
import com.selsatia.golive.dialog.tvguide.eventinfo.TvGuideEventInfoDialog;
import com.selsatia.golive.ui.epg.EpgAdapter;
import com.selsatia.golive.ui.epg.EpgFrameLayout;
import com.selsatia.golive.ui.epg.EpgLoadMoreProvider;
import com.selsatia.golive.ui.epg.mock.MockDataService;
import com.selsatia.golive.ui.epg.mock.MockEpgDataImpl;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;
import com.selsatia.golive.utils.Log;

import java.util.Date;

public class MainRecThreeActivity extends FragmentActivity implements EpgLoadMoreProvider {

    private static final String TAG = MainRecThreeActivity.class.getName();
    /**
     * Used as the cap in canLoadMore and passed to the mock data service.
     */
    private static final int CHANNELS_AMOUNT = 50;
    private EpgFrameLayout epgFrameLayout;

    private MockEpgDataImpl dataService;
    /**
     * Keeps maybeLoadMore to one pending delayed append at a time.
     */
    private boolean stateLoading = false;

    /**
     * Created during construction on the UI thread, so posted work runs on that thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_rec_three);
    }

    @Override
    public void maybeLoadMore(int position) {
        Log.d(MainRecThreeActivity.class.getName(), "maybeLoadMore(), index = " + position);
        // Loads only near the end. With 20 channels, positions 17 to 19 pass the test against 16.
        // Once the count reaches 50, canLoadMore is false and nothing loads.
        if (position > dataService.getChannelCount() - 4
                && !stateLoading
                && canLoadMore()) {
            stateLoading = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared before the append, so a maybeLoadMore call made during
                    // onEpgChannelsAdded is not blocked.
                    stateLoading = false;
                    // Passes the current channel count and a batch size of 10 to the mock
                    // generator.
                    dataService.addEpgData(MockDataService.getMockDataAdditional(dataService.getChannelCount(), 10));
                    epgFrameLayout.onEpgChannelsAdded();
                }
            }, 3000);
        }
    }

    @Override
    public boolean canLoadMore() {
        return dataService.getChannelCount() < CHANNELS_AMOUNT;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Later resumes reuse the wired layout and only reset zoom, refresh and scroll to now.
        if (epgFrameLayout != null) {
            epgFrameLayout.setDefaultZoomLevel();
            epgFrameLayout.notifyDataSetChanged();
            epgFrameLayout.scrollToTime(System.currentTimeMillis());
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Two quick resumes can queue two setups; the second returns here so the data
                    // service and listeners are not replaced.
                    if (epgFrameLayout != null) {
                        return;
                    }
                    dataService = new MockEpgDataImpl(MockDataService.getMockData(), CHANNELS_AMOUNT);
                    epgFrameLayout = (EpgFrameLayout) findViewById(R.id.epg_frame_layout);
                    epgFrameLayout.setEpgProvider(dataService);
                    epgFrameLayout.setEpgLoadMoreProvider(MainRecThreeActivity.this);
                    epgFrameLayout.setReloadEpgListener(new EpgFrameLayout.ReloadEpgListener() {
                        @Override
                        public void reload(int reason) {
                            // Reload replaces all data with the initial mock set, then scrolls to
                            // the top row and the current time.
                            dataService.removeAllData();
                            dataService.addEpgData(MockDataService.getMockData());
                            epgFrameLayout.notifyDataSetChanged();
                            epgFrameLayout.scrollToTop();
                            epgFrameLayout.scrollToTime(System.currentTimeMillis());
                        }
                    });
                    epgFrameLayout.setOnEpgCellClickListener(new EpgAdapter.OnEpgCellClickListener() {
                        @Override
                        public void onClick(@NonNull EpgItemChannel channel,
                                            @NonNull EpgItemProgram program, @NonNull EpgItemProgram.ProgramType programType) {
                            Log.d(TAG, "OnEpgCellClick()");
                        }

                        @Override
                        public void onLongClick(@NonNull EpgItemChannel channel,
                                                @NonNull EpgItemProgram program,
                                                @NonNull EpgItemProgram.ProgramType targetViewState, boolean isLive) {
                            Log.d(TAG, "OnEpgCellLongClick()");

                            // The dialog type comes from getTargetDialogType, and a fixed sample
                            // event is built for every long press.
                            int targetDialogType = getTargetDialogType(targetViewState, isLive);

                            EpgEventResponse event = new EpgEventResponse(1, "Description", "http://epg.example/epg/1.png",
                                    "http://10.4.8.105:1239/0/1/dash/NRK3/manifest.mpd", "http://10.4.8.105:1239/0/0/hls/NRK3/playlist.m3u8", new Date(0));
                            showEventInfoDialog(channel, program, event, targetDialogType);
                        }
                    });
                    // initRecyclerView runs last, after the provider and every listener are set.
                    epgFrameLayout.initRecyclerView();
                }
            }, 1000);
        }

    }

    // 0 = catch-up, 1 = live, 2 = future
    protected int getTargetDialogType(EpgItemProgram.ProgramType targetViewState, boolean isLive) {
        // FUTURE always maps to 2, even when isLive is true. Any other type gives 1 if live, else
        // 0.
        int dialogType;
        if (targetViewState != EpgItemProgram.ProgramType.FUTURE) {
            dialogType = isLive ? 1 : 0;
        } else {
            dialogType = 2;
        }
        return dialogType;
    }

    public void showEventInfoDialog(@NonNull final EpgItemChannel channel,
                                    @NonNull final EpgItemProgram program,
                                    @NonNull final EpgEventResponse event,
                                    final int dialogType) {

        // Deferred through the handler, so the dialog fragment is shown after the long-click
        // callback returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                TvGuideEventInfoDialog.newInstance(
                        channel, program, event, dialogType)
                        .show(getSupportFragmentManager(), TvGuideEventInfoDialog.TAG);
            }
        });
    }

}
