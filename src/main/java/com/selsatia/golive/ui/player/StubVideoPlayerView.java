/*
 * A VideoPlayerViewInterface implementation that does nothing: each void method has an empty body
 * and each query returns a fixed value. Code holding it can call any view method without a real
 * view behind it.
 */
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

public class StubVideoPlayerView implements VideoPlayerViewInterface {
    @Override
    public void setProgress(double progress) {
    }

    @Override
    public void showFullscreenControls(boolean hideCasting) {
    }

    @Override
    public void showFullscreenMenu() {
    }

    @Override
    public void hideFullscreenMenu() {
    }

    @Override
    public void updateProgramsUiInformation(Channel channel, Program currentProgram, Program nextProgram) {
    }

    @Override
    public void togglePlayState() {
    }

    @Override
    public void showCastScreen(boolean show) {
    }

    @Override
    public void maybeShowFullscreenControls(boolean showNoCast) {

    }

    @Override
    public void toggleFullscreenControls() {
    }

    @Override
    public void sendPlayerComplete(int timeout) {
    }

    @Override
    public void rewindForward() {

    }

    @Override
    public void rewindBack() {

    }

    @Override
    @NonNull
    public MediaRouteButton[] getCastPlayerButtons() {
        // A zero-length array rather than null, which keeps the @NonNull contract, so loops over
        // the cast buttons run zero times.
        return new MediaRouteButton[0];
    }

    @Override
    public void setLightScreenControlsMode() {
    }

    @Override
    public void setPositionFromStart(long positionFromStart) {
    }

    @Override
    public void onPlayerBufferingChanged(boolean isBuffering) {
    }

    @Override
    public void onPlayerPrepared() {
    }

    @Override
    public void onPlayerPaused() {
    }

    @Override
    public void pauseView() {
    }

    @Override
    public void initUiAfterPrepared(Channel channel) {
    }

    @Override
    public void stopView() {
    }

    @Override
    public Surface getSurface() {
        // There is no surface; callers receive null.
        return null;
    }

    @Override
    public void stopAndUnbindView() {
    }

    @Override
    public void setVideoRatio(float aspectRatio) {
    }

    @Override
    public void setSubtitles(List<Cue> cues) {
    }

    @Override
    public void setBackButton(View.OnClickListener listener) {
    }

    @Override
    public void setHideFullscreenControlsDelayedTask() {
    }

    @Override
    public boolean handleBackButtonPressed() {
        // Never consumes the back press.
        return false;
    }

    @Override
    public void setImageResourcePlaying() {
    }

    @Override
    public void setImageResourcePaused() {
    }

    @Override
    public void checkDescriptionAndHideFullscreenControls() {
    }

    @Override
    public void closeDescriptions() {
    }

    @Override
    public void onSubtitleTracksListChanged(List<SubtitleTrack> subtitleTracks) {
    }

    @Override
    public void onAudioTracksListChanged(List<AudioTrack> audioTracks) {
    }

    @Override
    public void updatePlayerMenu() {
    }

    @Override
    public boolean isFullScreenMenuVisible() {
        // The menu is reported as never visible, consistent with showFullscreenMenu doing nothing.
        return false;
    }

    @Override
    public void changeScreenMode(ScreenMode screenMode, boolean isCasting) {
    }

    @Override
    public ScreenMode getScreenMode() {
        // Unlike the other queries, this returns null instead of a usable value, so callers get no
        // screen mode.
        return null;
    }

    @Override
    public void onMoveRight() {
    }

    @Override
    public void onMoveLeft() {
    }

    @Override
    public boolean couldMoveRight() {
        // Both move checks return false, matching onMoveRight and onMoveLeft, which do nothing.
        return false;
    }

    @Override
    public boolean couldMoveLeft() {
        return false;
    }

    @Override
    public void refreshSurfaceIfNeed() {
    }

    @Override
    public boolean isSurfaceValid() {
        // Reported invalid, consistent with getSurface returning null.
        return false;
    }

    @Override
    public void showLoading(boolean show) {
    }
}
