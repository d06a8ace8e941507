/*
 * No-op implementation of CastManagerInterface. Every void method does nothing, every boolean
 * query returns false, getPlayerState returns 0, and the other object getters return null, except
 * the track queries. Those return empty lists and the DISABLED_TRACK constants, so their @NonNull
 * contracts hold. One shared instance is created on the first getInstance call; it holds no other
 * state, so calls can come in any order.
 */
package com.selsatia.golive.cast;

import android.support.annotation.NonNull;
import android.support.v7.app.MediaRouteButton;

import com.selsatia.client.integrationlayer.api.AudioTrack;
import com.selsatia.client.integrationlayer.api.SubtitleTrack;
import com.selsatia.golive.cast.controls.CastControllerBase;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.Program;
import com.selsatia.golive.ui.player.VideoPlayerView;

import java.util.Collections;
import java.util.List;

public class CastManagerStub implements CastManagerInterface {
    /**
     * The shared instance; it stays null until getInstance is first called.
     */
    private static CastManagerStub instance;

    /**
     * Declared to return the interface type, so callers hold it like any other
     * CastManagerInterface. The first call creates the object and later calls return that same
     * object.
     */
    public static CastManagerInterface getInstance() {
        if (instance == null) {
            instance = new CastManagerStub();
        }
        return instance;
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void playLive(Channel channelAtPosition) {

    }

    @Override
    public boolean setChannel(Channel channel) {
        // Returns false for any channel without storing it.
        return false;
    }

    @Override
    public void setProgram(Program programAtPosition) {

    }

    @Override
    public void setCastConsumer() {

    }

    @Override
    public void setGlobalCastBtn(MediaRouteButton mMediaRouteBtnGlobal) {

    }

    @Override
    public void incrementUiCounter() {

    }

    @Override
    public void decrementUiCounter() {

    }

    @Override
    public void removeCastConsumer() {

    }

    @Override
    public VideoPlayerView getVideoPlayerView() {
        // Always null, because setVideoPlayerView keeps nothing; callers must handle a null view.
        return null;
    }

    @Override
    public void setVideoPlayerView(VideoPlayerView videoPlayerView) {

    }

    @Override
    public void createNewControls() {

    }

    @Override
    public void setCastController(CastControllerBase castController) {

    }

    @Override
    public Channel getChannel() {
        return null;
    }

    @Override
    public Program getProgram() {
        return null;
    }

    @Override
    public String getCastName() {
        return null;
    }

    @Override
    public CastControllerBase getCastControllerBase() {
        return null;
    }

    @Override
    public CastControllerBase getCastController() {
        return null;
    }

    @Override
    public String getCurrentMediaUrl() {
        return null;
    }

    @Override
    public boolean isCastConnected() {
        // Reports no connection regardless of earlier calls, since nothing is stored.
        return false;
    }

    @Override
    public void syncControlsState() {

    }

    @Override
    public void updateViewPrograms() {

    }

    @Override
    public boolean isPlaybackStarted() {
        return false;
    }

    @Override
    public void setPlaybackStarted(boolean b) {

    }

    @Override
    public void togglePlayback() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void disconnect() {

    }

    @Override
    public void setPlayerState(int playerState) {

    }

    @Override
    public void restartControlsTimer() {

    }

    @Override
    public int getPlayerState() {
        // Returns 0 whatever setPlayerState received, because the setter stores nothing.
        return 0;
    }

    @Override
    public void setPositionFromStart(long positionFromStart) {

    }

    @Override
    public void setProgress(double currentPosition) {

    }

    @Override
    public boolean isPlayingState() {
        return false;
    }

    @Override
    public void addCastButton(MediaRouteButton mMediaRouteButton) {

    }

    @Override
    public void setGlobalCastBtnEnabled(boolean b) {

    }

    @NonNull
    @Override
    public List<AudioTrack> getAudioTracks() {
        // Collections.emptyList is immutable, so callers that try to add to it get
        // UnsupportedOperationException.
        return Collections.emptyList();
    }

    @NonNull
    @Override
    public AudioTrack getSelectedAudioTrack() {
        // Returns the disabled-track constant rather than null, to satisfy @NonNull;
        // setSelectedAudioTrack never changes this.
        return AudioTrack.DISABLED_TRACK;
    }

    @Override
    public void disableAudioTracks() {

    }

    @Override
    public void setSelectedAudioTrack(@NonNull AudioTrack audioTrack) {

    }

    @NonNull
    @Override
    public List<SubtitleTrack> getSubtitleTracks() {
        return Collections.emptyList();
    }

    @NonNull
    @Override
    public SubtitleTrack getSelectedSubtitleTrack() {
        // Like the audio getter, returns the disabled constant so the result is never null.
        return SubtitleTrack.DISABLED_TRACK;
    }

    @Override
    public void disableSubtitles() {

    }

    @Override
    public void setSelectedSubtitleTrack(@NonNull SubtitleTrack subtitleTrack) {

    }
}
