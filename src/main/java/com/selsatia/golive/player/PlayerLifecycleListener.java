/*
 * Counts visible UI components and tears down or restores standalone playback as the app moves
 * between background and foreground. Components call incrementUiCounter and decrementUiCounter in
 * pairs on the main thread. Going from zero to one triggers onForeground, which replays the
 * channel and progress saved in VideoPlayerStateStore. Dropping to zero triggers onBackground,
 * which saves channel and progress and then destroys the player. Both transitions are skipped
 * while casting is connected.
 */
package com.selsatia.golive.player;

import android.content.Context;
import android.support.annotation.MainThread;

import com.selsatia.golive.App;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.Program;
import com.selsatia.golive.model.StandalonePlayerProgramProgress;
import com.selsatia.golive.player.store.VideoPlayerStateStore;
import com.selsatia.golive.utils.Log;

public class PlayerLifecycleListener {
    private static final String TAG = PlayerLifecycleListener.class.getSimpleName();
    /**
     * Lazily created singleton; getInstance is unsynchronized and depends on main-thread callers.
     */
    private static PlayerLifecycleListener instance;

    /**
     * State codes used only to decide whether progress is saved and whether it is flagged as
     * paused.
     */
    private final int PLAYER_STATE_IDLE = 0;
    private final int PLAYER_STATE_PLAYING = 1;
    private final int PLAYER_STATE_PAUSED = 2;

    /**
     * Must stay balanced by matching increment and decrement calls, or the transitions at 1 and 0
     * fire at the wrong time or never.
     */
    private int uiCounter = 0;

    private PlayerLifecycleListener() {
        //Empty constructor
    }

    @MainThread
    public static PlayerLifecycleListener getInstance() {
        if (instance == null)
            instance = new PlayerLifecycleListener();

        return instance;
    }

    @MainThread
    public void incrementUiCounter() {
        uiCounter++;
        Log.d(TAG, "uiCounter=" + uiCounter);
        // Only the step from 0 to 1 restores playback, so a second screen appearing while one is
        // visible does nothing.
        if (uiCounter == 1)
            onForeground(App.getContext());
    }

    @MainThread
    public void decrementUiCounter() {
        uiCounter--;
        Log.d(TAG, "uiCounter=" + uiCounter);
        // Only reaching exactly 0 saves and destroys; an extra decrement to -1 does not trigger it
        // again.
        if (uiCounter == 0)
            onBackground(App.getContext());
    }

    private void onForeground(Context context) {
        Log.d(TAG, "#onForeground() called");
        VideoPlayer vp = VideoPlayer.getInstance(context);
        // With casting connected, local playback is left untouched in both directions.
        if (vp.isCastConnected())
            return;

        VideoPlayerStateStore videoPlayerStateStore = new VideoPlayerStateStore(context);
        Channel channel = videoPlayerStateStore.getChannel();
        StandalonePlayerProgramProgress standalonePlayerTimes = videoPlayerStateStore.getPlayerProgress();

        if (channel != null) {
            // The saved progress may be null, for example when the player was idle or in error
            // mode at save time, and is passed to play as is.
            vp.play(channel, standalonePlayerTimes);

        } else {
            String errorDescription = "#onForeground() failed: saved channel is null";
            Log.d(TAG, errorDescription);
        }
    }

    private void onBackground(Context context) {
        Log.d(TAG, "#onBackground() called");
        VideoPlayer vp = VideoPlayer.getInstance(context);
        if (vp.isCastConnected())
            return;

        // Paused is checked before playing, so a player reporting both counts as paused; neither
        // means idle.
        int playerState = vp.isPaused() ? PLAYER_STATE_PAUSED : vp.isPlaying() ? PLAYER_STATE_PLAYING : PLAYER_STATE_IDLE;

        // Saving must come before destroyPlayer because channel, program and positions are all
        // read from vp; only after that are the player and the held manager destroyed.
        vp.clearSurface();
        savePlayerState(context, playerState, vp);
        vp.destroyPlayer();
        PlayerHolder.destroyPlayer();
    }


    private void savePlayerState(Context context, int playerState, VideoPlayer vp) {
        Log.d(TAG, "#savePlayerState() called, playerState = " + playerState);
        VideoPlayerStateStore videoPlayerStateStore = new VideoPlayerStateStore(context);
        // The channel is saved even when progress is null, so a later foreground restores the
        // channel without a position.
        videoPlayerStateStore.saveChannel(vp.getChannel());
        videoPlayerStateStore.savePlayerProgress(prepareProgressObject(playerState, vp));
    }

    private StandalonePlayerProgramProgress prepareProgressObject(int playerState, VideoPlayer vp) {
        StandalonePlayerProgramProgress progressObject = null;
        Channel channel = vp.getChannel();

        if (channel != null) {
            Program program = vp.getProgram();
            // -1 marks that no program was loaded.
            int programId = program != null ? program.getId() : -1;

            // Example: a paused player on channel 5 with no program yields channel id 5, program
            // id -1 and paused true; an idle or errored player saves no progress.
            if (!vp.isInErrorMode() && playerState != PLAYER_STATE_IDLE) {
                progressObject = new StandalonePlayerProgramProgress(
                        channel.getId(), programId, vp.getProgressTime(),
                        playerState == PLAYER_STATE_PAUSED, vp.getPositionInDvr()
                );

            } else {
                String errorDescription = "#prepareProgressObject() failed: player is idle";
                Log.w(TAG, errorDescription);
            }
        } else {
            String errorDescription = "#prepareProgressObject() failed on saving playback progress: channel is null";
            Log.e(TAG, errorDescription);
        }
        return progressObject;
    }

    public void clearPlayerProgress() {
        Log.e(TAG, "#clearPlayerProgress() called");
        // Wipes the stored progress, then drops the channel held by the VideoPlayer singleton.
        new VideoPlayerStateStore(App.getContext()).clearPlayerProgress();
        VideoPlayer.getInstance(App.getContext()).destroyChannel();
    }

}
