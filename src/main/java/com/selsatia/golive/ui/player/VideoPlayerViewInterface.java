package com.selsatia.golive.ui.player;

import android.support.annotation.NonNull;
import android.support.v7.app.MediaRouteButton;
import android.view.Surface;
import android.view.View;

import com.selsatia.client.integrationlayer.api.AudioTrack;
import com.selsatia.client.integrationlayer.api.SubtitleTrack;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.Program;
import com.google.android.exoplayer2.text.Cue;

import java.util.List;

/**
 * Contract the player logic uses to drive the playback screen: player state callbacks, channel and
 * program info updates, screen mode, menus, tracks and cast UI.
 */
public interface VideoPlayerViewInterface {

    /**
     * Indicates State Of Player Header,Controls And Others
     */
    enum ScreenMode {
        /**
         * Declared in this order; any use of ordinal() or values() depends on it.
         */
        LIGHT,
        COMPACT,
        FULLSCREEN
    }

    /**
     * Requests a change of the screen mode
     */
    interface ScreenModeChanger {
        /**
         * Differs from VideoPlayerViewInterface.changeScreenMode: it returns a boolean and takes
         * no system-menu flag.
         */
        boolean changeScreenMode(ScreenMode newScreenMode);
    }

    /**
     * Notifies player that surface is ready to play content
     */
    void onPlayerPrepared();

    /**
     * Notifies view that player is paused
     */
    void onPlayerPaused();

    /**
     * Notifies player about buffering state change
     */
    void onPlayerBufferingChanged(boolean isBuffering);

    /**
     * Send Player Complete callback.
     */
    void sendPlayerComplete(int what);

    /**
     * Updates current and next programs UI information according to the provided channel
     *
     * @param channel channel whose current and next program UI info should be updated
     */
    void updateProgramsUiInformation(Channel channel, Program currentProgram, Program nextProgram);

    /**
     * Initialise program info and player menu buttons
     */
    void initUiAfterPrepared(Channel channel);

    /**
     * Changes header, player menu, player menu button and some initial layout options
     * according to the new screen mode state
     * Also updates current screens state
     *
     * @param newScreenMode new screen state
     */
    void changeScreenMode(ScreenMode newScreenMode, boolean needChangeSystemMenuToo);

    /**
     * Change visibility of expanded menu
     */
    void updatePlayerMenu();

    /**
     * Toggles play/pause state
     */
    void togglePlayState();

    /**
     * return current screen state
     */
    ScreenMode getScreenMode();

    /**
     * Checks if can move to the left channel
     */
    boolean couldMoveLeft();

    /**
     * Checks if can move to the right channel
     */
    boolean couldMoveRight();

    /**
     * Moves to the right channel
     */
    void onMoveRight();

    /**
     * Moves to the left channel
     */
    void onMoveLeft();

    /**
     * Disables fullscreen menu screen state
     */
    void hideFullscreenMenu();

    /**
     * Counterpart of hideFullscreenMenu; isFullScreenMenuVisible reports the resulting state.
     */
    void showFullscreenMenu();

    /**
     * Check if view is in fullscreen menu open state
     *
     * @return true, if fullscreen menu is opened
     */
    boolean isFullScreenMenuVisible();

    /**
     * Removes callbacks and messages for the view
     */
    void stopView();

    /**
     * Updates video current screen ratio
     *
     * @param ratio current screen ratio
     */
    void setVideoRatio(float ratio);

    /**
     * Updates current program progress-bar according to the provided progress
     *
     * @param progress new progress value in seconds
     */
    void setProgress(double progress);

    /**
     * Updates position in seconds from start
     *
     * @param positionFromStart new position from the start timestamp
     */
    void setPositionFromStart(long positionFromStart);

    /**
     * Controls progress bar visibility
     *
     * @param show flag to set progress bar visibility
     */
    void showLoading(boolean show);

    /**
     * Rewinds current player`s position backward
     */
    void rewindBack();

    /**
     * Rewinds current player`s position forward
     */
    void rewindForward();

    /**
     * Sets the "playing" state icon
     */
    void setImageResourcePlaying();

    /**
     * Sets the "paused" state icon
     */
    void setImageResourcePaused();

    /**
     * return true if surface is valid
     */
    boolean isSurfaceValid();

    /**
     * Checks that surface is valid and refreshes surface if needed
     */
    void refreshSurfaceIfNeed();

    /**
     * return surface of player
     */
    Surface getSurface();

    /**
     * Provides subtitles text
     *
     * @param cues list of cues with particular text
     */
    void setSubtitles(List<Cue> cues);

    /**
     * Callback to update audio tracks list
     */
    void onAudioTracksListChanged(List<AudioTrack> tracks);

    /**
     * Callback to update subtitle tracks list
     */
    void onSubtitleTracksListChanged(List<SubtitleTrack> tracks);

    /**
     * Checks descriptions list and hides controls only if descriptions is closed
     */
    void checkDescriptionAndHideFullscreenControls();

    /**
     * Closes audio/subtitle descriptions
     */
    void closeDescriptions();

    /**
     * Remove player from screen
     */
    void stopAndUnbindView();

    /**
     * Sets click listener for back button
     */
    void setBackButton(View.OnClickListener listener);

    /**
     * Sets or remove runnable to hide full screen controls
     */
    void setHideFullscreenControlsDelayedTask();

    /**
     * Show/hide fullscreen controls
     */
    void showFullscreenControls(boolean needShow);

    /**
     * Show or hide player menu
     */
    void maybeShowFullscreenControls(boolean needShowIfNeeded);

    /**
     * The boolean lets the caller tell whether the view handled the press; what counts as handled
     * rests with the implementation.
     */
    boolean handleBackButtonPressed();

    /**
     * Pause anything that controls player action
     */
    void pauseView();

    /**
     * Sets dark icons
     */
    void setLightScreenControlsMode();

    /**
     * Shows/hides cast player screen UI
     */
    void showCastScreen(boolean show);

    /**
     * return buttons to control the cast player via cast UI
     */
    @NonNull
    MediaRouteButton[] getCastPlayerButtons();

    /**
     * Toggles fullscreen controls visibility
     */
    void toggleFullscreenControls();

}
