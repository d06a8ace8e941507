/*
 * A process-wide singleton that sits between the local playback wrapper (PlayerWrap), the cast
 * manager and the player view, routing commands and answering state queries. Commands such as
 * play, seek and toggle go to the cast manager while a cast session is connected and to PlayerWrap
 * otherwise, and getChannel, getProgram and isPlaying follow the same switch. Playback callbacks
 * arrive through the onPlayer* methods and are forwarded to the current view, which starts as a
 * stub until setView installs a real one. On an error on a BASIC live channel, a RetryingManager
 * is created with this object as its attempt listener; onAttempt replays the current channel, and
 * a successful prepare releases the manager.
 */
package com.selsatia.golive.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.MediaRouteButton;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.selsatia.client.integrationlayer.api.AudioTrack;
import com.selsatia.client.integrationlayer.api.SubtitleTrack;
import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.cast.CastManager;
import com.selsatia.golive.cast.CastManagerInterface;
import com.selsatia.golive.cast.CastPlayerWrap;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.dialog.ErrorDialog;
import com.selsatia.golive.loader.ChannelsInformationUpdateRequester;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.LiveMode;
import com.selsatia.golive.model.OnAttemptConnectionListener;
import com.selsatia.golive.model.Program;
import com.selsatia.golive.model.RetryingManager;
import com.selsatia.golive.model.StandalonePlayerProgramProgress;
import com.selsatia.golive.ui.player.StubVideoPlayerView;
import com.selsatia.golive.ui.player.VideoPlayerView;
import com.selsatia.golive.ui.player.VideoPlayerViewInterface;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.TimeManager;
import com.google.android.exoplayer2.text.Cue;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Acts as the channels update requester by passing each request on to a weakly held updater, and
 * as the retry listener by replaying the current channel.
 */
public class VideoPlayer implements ChannelsInformationUpdateRequester, OnAttemptConnectionListener {
    private static final String TAG = VideoPlayer.class.getName();

    /**
     * Kept non-null: the constructor and unbindView put a StubVideoPlayerView here, so forwarding
     * calls need no null check, and getView reports null while the stub is in place.
     */
    @NonNull
    VideoPlayerViewInterface videoPlayerView;
    PlayerWrap playerWrap;

    /**
     * Holds the single shared player together with the Context it was first created with.
     */
    @SuppressLint("StaticFieldLeak")
    private static VideoPlayer instance;

    private final Context context;

    private boolean isInErrorMode;
    /**
     * Last ratio passed to setVideoRatio, kept so it can be read back; it is 0 until the first
     * call.
     */
    private float videoRatio;

    /**
     * Null when no retry cycle is active; activateRetryingMode creates it lazily and
     * releaseRetryingManager drops it.
     */
    RetryingManager retryingManager;
    private PlayerErrorListener errorListener;
    /**
     * Weak so that registering an updater here does not keep that updater alive; once it is
     * collected, requests are silently dropped.
     */
    private WeakReference<ChannelsInformationUpdateRequester> channelsUpdaterReference;

    private VideoPlayer(Context context) {
        playerWrap = new PlayerWrap(this);
        videoPlayerView = new StubVideoPlayerView();
        this.context = context;
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static VideoPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new VideoPlayer(context);
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    CastManagerInterface getCastManager() {
        return CastManager.getInstance(getContext());
    }

    TimeManager getTimeManager() {
        return TimeManager.getInstance();
    }

    //region player listeners
    public void onPlayerBufferingChanged(boolean isBuffering) {
        videoPlayerView.onPlayerBufferingChanged(isBuffering);
    }

    /**
     * A successful prepare ends any failure cycle: error mode is cleared, the retrying manager is
     * released so no further attempts fire, and the stored error dialog counter is reset.
     */
    public void onPlayerPrepared() {
        videoPlayerView.onPlayerPrepared();
        setIsInErrorMode(false);
        releaseRetryingManager();
        Settings.getInstance(getContext()).clearErrorMessageDialogCounter();
    }

    public void onPlayerPaused() {
        videoPlayerView.onPlayerPaused();
    }

    public void onPlayerStarted() {
        videoPlayerView.setImageResourcePlaying();
    }

    public void onPlayNew() {
        videoPlayerView.setHideFullscreenControlsDelayedTask();
    }

    //endregion

    public void updateUiInfo(final Channel channel, final Program current, final Program next) {
        videoPlayerView.updateProgramsUiInformation(channel, current, next);
    }

    public void showLoading(boolean isShow) {
        videoPlayerView.showLoading(isShow);
    }

    public void setImageResourcePlaying() {
        videoPlayerView.setImageResourcePlaying();
    }

    public void setImageResourcePaused() {
        videoPlayerView.setImageResourcePaused();
    }

    public void setGlobalCastBtn(MediaRouteButton castButton) {
        getCastManager().setGlobalCastBtn(castButton);
        getCastManager().addCastButton(castButton);
    }

    public void setGlobalCastBtnEnabled(boolean isVisible) {
        getCastManager().setGlobalCastBtnEnabled(isVisible);
    }


    @Nullable
    public VideoPlayerView getView() {
        // Returns null while the stub is installed, for example after setView(null) or unbindView.
        return (videoPlayerView instanceof VideoPlayerView) ? (VideoPlayerView) videoPlayerView : null;
    }

    public void setView(VideoPlayerView videoPlayerView) {
        // Passing null unbinds instead of storing null: the surface is cleared, the controls
        // manager released and a stub installed.
        if(videoPlayerView == null) {
            unbindView();
        } else {
            this.videoPlayerView = videoPlayerView;
        }
    }

    public void onPlayerError(Exception error) {
        onPlayerError(error, true);
    }

    /**
     * Reports to analytics only when asked, then always logs and hides loading. For a BASIC
     * channel a retry is scheduled and loading is shown again, so the spinner stays up during
     * retries; other live modes only set error mode. With no channel nothing is retried, but the
     * menu is still refreshed.
     */
    public void onPlayerError(Exception error, boolean withAnalytics) {
        if (withAnalytics) {
            AnalyticsManager.getInstance().sendErrorEvent("Error message - Other errors", error == null ? "onPlayerError(null)" : ("onPlayerError: " + error.getMessage()));
        }
        Log.w(TAG, "onPlayerError(): " + (error == null ? "Exception is null" : error.getMessage()));
        showLoading(false);

        // getChannel reads from the cast manager while casting, so the live mode checked here is
        // the cast channel's in that case.
        if (getChannel() != null) {
            if (getChannel().getLiveMode().equals(LiveMode.BASIC)) {
                activateRetryingMode();
                showLoading(true);
            } else {
                setIsInErrorMode(true);
            }
        } else {
            Log.e(TAG, "#onPlayerError(e) failed: channel is null");
        }

        videoPlayerView.updatePlayerMenu();
    }

    public PlayerErrorListener getErrorListener() {
        return errorListener;
    }

    public void setErrorListener(PlayerErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setSubtitles(List<Cue> subtitles) {
        videoPlayerView.setSubtitles(subtitles);
    }

    @Nullable
    public Surface getSurface() {
        return this.videoPlayerView.getSurface();
    }

    public boolean isSurfaceValid() {
        return videoPlayerView.isSurfaceValid();
    }

    public boolean isInErrorMode() {
        return isInErrorMode;
    }

    public void setIsInErrorMode(boolean isComponentError) {
        isInErrorMode = isComponentError;
    }

    /**
     * The view is updated first and the value then cached for getVideoRatio.
     */
    public void setVideoRatio(float ratio) {
        videoPlayerView.setVideoRatio(ratio);
        videoRatio = ratio;
    }

    public float getVideoRatio() {
        return videoRatio;
    }

    public boolean isPlaying() {
        if (isCastConnected()) {
            return getCastManager().isPlayingState();
        }

        // Buffering counts as playing here, so a stream that has stalled to refill still reports
        // true; isBuffering alone tells the two apart.
        return playerWrap.isPlaying() || playerWrap.isBuffering();
    }

    public boolean isBuffering() {
        return playerWrap.isBuffering();
    }

    public void initCast() {
        CastManagerInterface castManager = getCastManager();
        MediaRouteButton[] buttons = videoPlayerView.getCastPlayerButtons();
        for (MediaRouteButton button : buttons) {
            castManager.addCastButton(button);
        }

        initCastControlsState();
    }

    /**
     * Needs a real VideoPlayerView; with the stub installed nothing is synced and the state is
     * reported to crash logging instead.
     */
    void initCastControlsState() {
        CastManagerInterface manager = getCastManager();
        if (videoPlayerView instanceof VideoPlayerView) {
            manager.setVideoPlayerView((VideoPlayerView) videoPlayerView);
            // update player controls in appropriate state
            manager.syncControlsState();
        } else {
            // this can occur after "#setView(null)" has replaced the view with a stub
            Log.logCrashlyticsException(new IllegalStateException("VideoPlayer.initCast() failed: check the code"));
        }
    }

    public boolean isCastConnected() {
        return getCastManager().isCastConnected();
    }

    public String getCastName() {
        return getCastManager().getCastName();
    }


    /**
     * While casting, the time comes from the TimeManager normalized clock rather than from the
     * local player's position.
     */
    public long getEventCurrentTime() {
        if (isCastConnected()) {
            return getTimeManager().getNormalizedTime();
        }

        return playerWrap.getEventCurrentTime();
    }

    public long getPositionInDvr() {
        return playerWrap.getPositionInDvr();
    }

    public long getProgressTime() {
        return playerWrap.getProgressTime();
    }

    public void onSubtitleTracksListChanged(List<SubtitleTrack> subtitleTracks) {
        videoPlayerView.onSubtitleTracksListChanged(subtitleTracks);
    }

    public void onAudioTracksListChanged(List<AudioTrack> audioTracks) {
        videoPlayerView.onAudioTracksListChanged(audioTracks);
    }

    public void sendPlayerComplete(int currentTime) {
        videoPlayerView.sendPlayerComplete(currentTime);
    }

    public boolean isCatchupPlaying() {
        // False both when there is no channel and when the channel is in any mode other than
        // CATCHUP.
        return getChannel() != null && getChannel().getLiveMode() == LiveMode.CATCHUP;

    }

    @Nullable
    public Channel getChannel() {
        if (isCastConnected()) {
            return getCastManager().getChannel();
        }

        return playerWrap.getChannel();
    }

    public void destroyChannel() {
        playerWrap.setChannel(null);
    }

    public Program getProgram() {
        if (isCastConnected()) {
            return getCastManager().getProgram();
        }

        return playerWrap.getProgram();
    }

    /**
     * Always reads the local player, even while a cast session is connected, unlike getChannel.
     */
    public Channel getChannelFromExo() {
        return  playerWrap.getChannel();
    }

    public Program getProgramFromExo() {
        return  playerWrap.getProgram();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated(..) called");
        // The surface is handed to the local player first, then the cast controls are re-synced,
        // because a new surface usually means the view was just recreated.
        playerWrap.surfaceCreated(holder.getSurface());
        initCastControlsState();
    }

    public void removeSurface(@NonNull Surface surface) {
        playerWrap.removeSurface(surface);
    }

    public void refreshSurfaceIfNeed() {
        videoPlayerView.refreshSurfaceIfNeed();
    }

    public void clearSurface() {
        playerWrap.clearSurface();
    }

    @Override
    public void onAttempt() {
        // Each retry attempt replays the current channel with no saved progress, so the local path
        // falls back to playLive.
        play(getChannel(), null);
    }

    /**
     * Clears and drops the manager, so the next activateRetryingMode starts a fresh one.
     */
    public void releaseRetryingManager() {
        if (retryingManager != null) {
            retryingManager.clear();
            retryingManager = null;
        }
    }

    /**
     * Only removes pending callbacks and keeps the instance, so a later activateRetryingMode
     * reuses it.
     */
    public void stopRetryingManager() {
        if (retryingManager != null) {
            retryingManager.removeCallbacks();
        }
    }

    public void activateRetryingMode() {
        Log.d(TAG, "#activateRetryingMode()");
        if(retryingManager == null) {
            retryingManager = createRetryingManager();
        }
        // Each call, including the first, asks the manager for its next attempt.
        retryingManager.notifyNext();
    }

    @NonNull
    RetryingManager createRetryingManager() {
        return new RetryingManager(this);
    }

    public void initUiAfterPrepared(Channel channel) {
        videoPlayerView.initUiAfterPrepared(channel);
    }

    public boolean isPaused() {
        return playerWrap.isPaused();
    }

    //region requesting channels update
    /**
     * Sets the requester that receives channels update requests; it is held by a weak reference
     * @param updater - ChannelsInformationUpdateRequester
     */
    public void setChannelsUpdater(ChannelsInformationUpdateRequester updater) {
        // The updater is stored only through a weak reference; see requestChannelsUpdate for what
        // happens once it is gone.
        channelsUpdaterReference = new WeakReference<>(updater);
    }

    /**
     * Forwards the channels update request to the registered updater, if it is still alive
     * @param hardUpdate - passed on to the updater unchanged
     */
    @Override
    public void requestChannelsUpdate(boolean hardUpdate) {
        if (channelsUpdaterReference != null) {
            ChannelsInformationUpdateRequester requester = channelsUpdaterReference.get();
            if (requester != null) {
                requester.requestChannelsUpdate(hardUpdate);
            }
        }
    }
    //endregion

    public void updateChannel(Channel channel) {
        playerWrap.updateChannel(channel);
    }


    /**
     * Same cast-or-local split as play, but the local side lets PlayerWrap decide whether a
     * channel change is needed.
     */
    public void maybeChangeChannel(Channel newChannel, boolean maybeForceStartCurrentProgram) {
        // show cast button
        setGlobalCastBtnEnabled(true);
        if (isCastConnected()) {
            videoPlayerView.showCastScreen(true);
            CastManagerInterface manager = getCastManager();
            playCast(manager, newChannel);
        } else {
            // hide cast to TV screen
            videoPlayerView.showCastScreen(false);
            playerWrap.maybeChangeChannel(newChannel, maybeForceStartCurrentProgram);
        }
    }

    public void refreshControlsManager() {
        playerWrap.releaseControlsManager();
        playerWrap.initControlsManager();
    }

    public void play(Channel channel, StandalonePlayerProgramProgress playerProgress) {
        // show cast button
        setGlobalCastBtnEnabled(true);
        if (isCastConnected()) {
            videoPlayerView.showCastScreen(true);
            CastManagerInterface manager = getCastManager();
            playCast(manager, channel);
        } else {
            // hide cast to TV screen
            videoPlayerView.showCastScreen(false);

            // Saved progress is used only when it belongs to the same channel: channel id 7 with
            // progress for id 7 resumes there, while progress for id 3, or no progress, starts
            // live.
            if (playerProgress != null && channel.getId() == playerProgress.getChannelId()) {
                playerWrap.play(channel, playerProgress);
            } else {
                Log.d(TAG, "#play(channel, playerProgress) call simplified with playLive(..): playerProgress is unsuitable");
                playerWrap.playLive(channel);
            }
        }
    }

    void playCast(CastManagerInterface castManager, Channel channel) {
        // The channel is first passed through the cast start-over adjustment; a null result
        // rejects the request below.
        Channel castChannel = CastPlayerWrap.updateStartoverBehavior(channel);
        if (castChannel != null) {
            // The URL is built from the catchup program in CATCHUP mode and otherwise from the
            // program airing at the current wall-clock time.
            String channelUrl = CastPlayerWrap.getUrl(castChannel,
                    castChannel.getLiveMode() == LiveMode.CATCHUP ? castChannel.getCatchupProgram() : castChannel.getCurrentProgram(System.currentTimeMillis()));
            String castUrl = castManager.getCurrentMediaUrl();
            Channel currentCastChannel = castManager.getChannel();
            // start casting only if the media or the channel differs from what is already cast
            if (channelUrl != null && !channelUrl.equals(castUrl) || !castChannel.equals(currentCastChannel)) {
                castManager.playLive(castChannel);
            } else {
                // already casting this media: only refresh the UI
                Log.e(TAG, "Cast.play(progress) has been rejected");
                castManager.updateViewPrograms();
                initUiAfterPrepared(castChannel);
            }
        } else {
            Log.e(TAG, "Cast.play(progress) failed: channel is null and has been rejected");
        }
    }

    /**
     * Synchronized on the instance, so overlapping toggles run one after another.
     */
    public synchronized void togglePlayState() {
        if (isCastConnected()) {
            // When the cast is currently stopped, this toggle is about to start it, so fullscreen
            // controls are hidden first.
            if (!getCastManager().isPlayingState() && videoPlayerView != null && videoPlayerView.getScreenMode() == VideoPlayerViewInterface.ScreenMode.FULLSCREEN) {
                videoPlayerView.checkDescriptionAndHideFullscreenControls();
            }

            getCastManager().togglePlayback();
        } else {
            if (!playerWrap.isPlayerNull()) {
                // The analytics event is sent before the state change and names the action taken:
                // Pause when it was playing, Play otherwise.
                if (playerWrap.isPlaying()) {
                    sendPlayerStateAnalytics(true);
                    pause();
                } else {
                    sendPlayerStateAnalytics(false);
                    playerWrap.play();
                    if (videoPlayerView != null && videoPlayerView.getScreenMode() == VideoPlayerViewInterface.ScreenMode.FULLSCREEN) {
                        videoPlayerView.showFullscreenControls(true);
                    }
                }

            } else {
                Log.e(TAG, "togglePlayState() failed: player is null");
            }
        }
    }

    /**
     * true records a Pause and false a Play, under the catchup category when the channel is in
     * CATCHUP mode.
     */
    void sendPlayerStateAnalytics(boolean pressNegative) {
        if (pressNegative) {
            if (isCatchupPlaying()) {
                AnalyticsManager.getInstance().sendEvent("Catchup Full screen - Playback", "Pause");
            } else {
                AnalyticsManager.getInstance().sendEvent("Full screen - Playback", "Pause");
            }
        } else {
            if (isCatchupPlaying()) {
                AnalyticsManager.getInstance().sendEvent("Catchup Full screen - Playback", "Play");
            } else {
                AnalyticsManager.getInstance().sendEvent("Full screen - Playback", "Play");
            }
        }
    }

    /**
     * Pauses both the engine and the view, so the view's controls match the paused engine.
     */
    public void pause() {
        playerWrap.pause();
        videoPlayerView.pauseView();
    }

    public void stopView() {
        videoPlayerView.stopView();
    }

    /**
     * Stops data updates and pending retry callbacks before pausing, so a scheduled retry cannot
     * restart playback afterwards; the view is not touched.
     */
    public void stopPlayer() {
        playerWrap.stopDataUpdate();
        stopRetryingManager();
        playerWrap.pause();
    }

    public void stopCast() {
        // Does nothing without a connected session; otherwise playback stops and the cast channel
        // is cleared.
        if (getCastManager().isCastConnected()) {
            getCastManager().stop();
            getCastManager().setChannel(null);
        }
    }

    public void destroyPlayer() {
        // Stops first, so data updates and retries are halted before the wrapper is destroyed.
        stopPlayer();
        playerWrap.destroy();
    }

    /**
     * Releases view content
     *
     * @see VideoPlayer#destroyPlayer()
     * @see VideoPlayer#clearSurface()
     * @see PlayerWrap#releaseControlsManager()
     */
    public void unbindView() {
        // The surface is cleared and the controls manager released before the stub replaces the
        // view.
        clearSurface();
        playerWrap.releaseControlsManager();
        videoPlayerView = new StubVideoPlayerView();
    }

    /*
       controls
     */
    public void skipForward() {
        playerWrap.skipForward();
    }

    public void skipBack() {
        playerWrap.skipBack();
    }

    public void resetFastRewind() {
        playerWrap.resetFastRewind();
    }

    public void setProgress(double progress) {
        if (isCastConnected()) {
            getCastManager().setProgress(progress);
        } else {
            playerWrap.setProgress(progress);
        }
    }

    public void setPositionFromStart(long timeForDeltaPosition) {
        if (isCastConnected()) {
            getCastManager().setPositionFromStart(timeForDeltaPosition);
        } else {
            playerWrap.setPositionFromStart(timeForDeltaPosition);
        }
    }

    public SubtitlesController getSubtitlesController() {
        // The target is chosen on each call, so a controller fetched before a cast session starts
        // or ends keeps pointing at the previous target.
        return isCastConnected() ? getCastManager() : playerWrap;
    }

    public AudioTracksController getAudioTracksController() {
        return isCastConnected() ? getCastManager() : playerWrap;
    }

    /**
     * Receives an error code together with the dialog listener to use; this class only stores it,
     * and callers read it back through getErrorListener.
     */
    public interface PlayerErrorListener {

        void onPlayerError(@NonNull com.selsatia.golive.model.Error.Codes errorCode, ErrorDialog.OnErrorDialogListener errorDialogListener);
    }

}
