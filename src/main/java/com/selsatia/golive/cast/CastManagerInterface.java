/*
 * Contract for cast control that CastManager.getInstance returns. It is implemented by CastManager
 * when casting is enabled and by CastManagerStub otherwise, so callers never branch on the feature
 * flag. Because it extends SubtitlesController and AudioTracksController, track selection goes
 * through the same object as playback, channel and controller state.
 */
package com.selsatia.golive.cast;

import android.support.v7.app.MediaRouteButton;

import com.selsatia.golive.cast.controls.CastControllerBase;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.Program;
import com.selsatia.golive.player.AudioTracksController;
import com.selsatia.golive.player.SubtitlesController;
import com.selsatia.golive.ui.player.VideoPlayerView;

public interface CastManagerInterface extends SubtitlesController, AudioTracksController {
    void createNewControls();

    void setGlobalCastBtn(MediaRouteButton btnCast);

    void setGlobalCastBtnEnabled(boolean enabled);

    void syncControlsState();

    void togglePlayback();

    void stop();

    /**
     * In CastManager, this and getCastControllerBase return the same field, which may be null
     * after disconnect or before createNewControls.
     */
    CastControllerBase getCastController();

    void setCastController(CastControllerBase castController);

    void updateViewPrograms();

    void playLive(Channel channel);

    /**
     * In CastManager, the return value is false only for a null channel, and every call clears the
     * current program.
     */
    boolean setChannel(Channel channel);

    Channel getChannel();

    void addCastButton(MediaRouteButton castButton);

    String getCastName();

    Program getProgram();

    void setProgram(final Program program);

    boolean isCastConnected();

    void decrementUiCounter();

    void removeCastConsumer();

    void incrementUiCounter();

    void setCastConsumer();

    boolean isPlayingState();

    void disconnect();

    void onDisconnected();

    int getPlayerState();

    void setPlayerState(int playerState);

    String getCurrentMediaUrl();

    void restartControlsTimer();

    CastControllerBase getCastControllerBase();

    VideoPlayerView getVideoPlayerView();

    /**
     * In CastManager, this also updates the cast wrap and any existing controller with the new
     * view.
     */
    void setVideoPlayerView(VideoPlayerView videoPlayerView);

    void setProgress(double progress);

    void setPositionFromStart(long position);

    boolean isPlaybackStarted();

    void setPlaybackStarted(boolean playbackStarted);
}
