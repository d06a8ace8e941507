/*
 * Singleton that ties a cast session (CastPlayerWrap) to the on-screen VideoPlayerView and to one
 * mode-specific CastControllerBase. getInstance returns a stub instead whenever the cast feature
 * is off. The current channel and program are shared state: setChannel and onDisconnected reset
 * both, and playLive assigns the program after setting the channel. createNewControls chooses the
 * controller from the channel's LiveMode, its StartoverBehavior and whether a program is known, so
 * the channel and program must be set first. onDisconnected returns playback to the local player,
 * resuming the position for catchup and increasing-startover channels. Audio tracks come from the
 * remote media's track list, while subtitles always report none.
 */
package com.selsatia.golive.cast;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.text.TextUtils;

import com.selsatia.client.integrationlayer.api.AudioTrack;
import com.selsatia.client.integrationlayer.api.SubtitleTrack;
import com.selsatia.golive.cast.controls.CastControllerBase;
import com.selsatia.golive.cast.controls.CastControllerBasic;
import com.selsatia.golive.cast.controls.CastControllerCatchup;
import com.selsatia.golive.cast.controls.CastControllerIncreasing;
import com.selsatia.golive.cast.controls.CastControllerNoEpg;
import com.selsatia.golive.data.FeatureConfig;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.LiveMode;
import com.selsatia.golive.model.Program;
import com.selsatia.golive.model.StandalonePlayerProgramProgress;
import com.selsatia.golive.model.StartoverBehavior;
import com.selsatia.golive.ui.player.VideoPlayerView;
import com.selsatia.golive.utils.Log;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.dialog.video.VideoMediaRouteDialogFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CastManager implements CastManagerInterface {
    private static final String TAG = CastManager.class.getCanonicalName();

    public static final String APP_ID = "CAST_APP_ID";

    private CastPlayerWrap castPlayerWrap;
    @Nullable
    private CastControllerBase castController;
    private VideoPlayerView videoPlayerView;
    private MediaRouteButton btnCast;

    private static CastManager instance;
    private Program program;
    /**
     * Stored and returned as is; this class never interprets the value.
     */
    private int playerState = 0;
    private boolean isPlaybackStarted;
    private Channel channel;

    private CastManager(Context context){
        // videoPlayerView is still null at this point, so the wrap is built without a view; the
        // real view arrives later through setVideoPlayerView.
        castPlayerWrap = new CastPlayerWrap(this, context, videoPlayerView);
    }

    /**
     * The feature check runs before the instance check, so while casting is disabled no
     * CastManager is ever created. The context only matters on the first creating call.
     */
    public static synchronized CastManagerInterface getInstance(Context context) {
        if (!FeatureConfig.isFeatureCastEnabled()) {
            return CastManagerStub.getInstance();
        }

        if (instance == null) {
            instance = new CastManager(context);
        }

        return instance;
    }

    /**
     * Builds a new configuration on every call, with APP_ID as the receiver application id and a
     * forward step of 10.
     */
    public static CastConfiguration getCastConfiguration() {

        return new CastConfiguration.Builder(APP_ID)
                .enableAutoReconnect()
                .enableCaptionManagement()
                .enableDebug()
                .enableLockScreen()
                .enableNotification()
                .enableWifiReconnection()
                .setLaunchOptions(false, Locale.getDefault())
                .setMediaRouteDialogFactory(new VideoMediaRouteDialogFactory())
                .addNotificationAction(5, true)
                .addNotificationAction(1, true)
                .addNotificationAction(4, true)
                .addNamespace("urn:x-cast:com.google.cast.golive.CastPlayer.VideoQuiality")
                .setForwardStep(10)
                .build();
    }

    @Override
    public void createNewControls() {
        Log.d(TAG, "#createNewControls()");

        // The previous controller's clearControls runs and its reference is dropped before
        // choosing a new one, so two controllers are never bound to the player views at once.
        if (castController != null) {
            castController.clearControls();
            castController = null;
        }

        final Channel localChannel = getChannel();
        if (localChannel == null || localChannel.getLiveMode() == null) {
            Log.e(TAG, "#initControls() failed: channel is null");
            return;
        }

        // CATCHUP always gets the catchup controller. INCREASING startover and BASIC get their own
        // controllers only when a program is known, and the no-EPG controller otherwise. CONSTANT
        // startover always gets no-EPG. STARTOVER with a null behavior leaves the controller null.
        switch (localChannel.getLiveMode()) {
            case CATCHUP:
                castController = new CastControllerCatchup(this, videoPlayerView, castPlayerWrap);
                break;
            case STARTOVER:
                final StartoverBehavior startoverBehavior = localChannel.getStartoverBehavior();
                if (null != startoverBehavior) {
                    switch (startoverBehavior) {
                        case INCREASING:
                            if (program != null) {
                                castController = new CastControllerIncreasing(this, videoPlayerView, castPlayerWrap);
                            } else {
                                castController = new CastControllerNoEpg(this, videoPlayerView, castPlayerWrap);
                            }
                            break;
                        case CONSTANT:
                            castController = new CastControllerNoEpg(this, videoPlayerView, castPlayerWrap);
                            break;
                    }
                }
                break;
            case BASIC:
                if (program != null) {
                    castController = new CastControllerBasic(this, videoPlayerView, castPlayerWrap);
                } else {
                    castController = new CastControllerNoEpg(this, videoPlayerView, castPlayerWrap);
                }
                break;
        }
        
        // Reached for STARTOVER with no behavior or any LiveMode not listed above, so a controller
        // always exists before initControls.
        if (castController == null) {
            Log.e(TAG, "createNewControls alert: creating default CastControllerBasic");
            castController = new CastControllerBasic(this, videoPlayerView, castPlayerWrap);
        }

        // Binds the new controller to the fullscreen time text and seek bar from the current
        // videoPlayerView.
        initControls();
    }

    @Override
    public void setGlobalCastBtn(MediaRouteButton btnCast) {
        this.btnCast = btnCast;
    }

    @Override
    public void setGlobalCastBtnEnabled(boolean enabled) {
        if (btnCast == null){
            return;
        }

        // The enabled case uses the companion library's route selector; the disabled case uses the
        // EMPTY selector, so the button offers no routes.
        if (enabled){
            btnCast.setRouteSelector(castPlayerWrap.getCastManager().getMediaRouteSelector());
        } else{
            btnCast.setRouteSelector(MediaRouteSelector.EMPTY);
        }
    }

    private void initControls() {
        if (castController != null) {
            castController.addTimeTextView(videoPlayerView.getPlayerTimeFull());
            castController.addSeekBar(videoPlayerView.getProgressFullscreen());
        }
    }

    @Override
    public void syncControlsState() {
        if (castController != null) {
            castController.syncCastPlayerState();
        }
    }

    @Override
    public void togglePlayback() {
        castPlayerWrap.togglePlayback();
    }

    @Override
    public void stop() {
        castPlayerWrap.stop();
    }

    @Override
    public CastControllerBase getCastController() {
        return castController;
    }

    @Override
    public void setCastController(CastControllerBase castController) {
        this.castController = castController;
    }

    @Override
    public void updateViewPrograms() {
        if (getChannel() == null) {
            Log.e(TAG, "updateViewPrograms failed. Alert! channel is null");
            return;
        }
        if (videoPlayerView == null) {
            Log.e(TAG, "updateViewPrograms failed. Alert! videoPlayerView is null");
            return;
        }
        Program nextProgram;
        // The next program is found from the current program's start time; with no current
        // program, the view gets null for both.
        if ( program != null ){
            nextProgram = getChannel().getNextProgram(program.getStart().getTime());
        } else{
            nextProgram = null;
        }
        videoPlayerView.updateProgramsUiInformation(getChannel(), program, nextProgram);
    }

    @Override
    public void playLive(Channel channel) {
        Log.d(TAG, "playLive(channel)");
        // The default position is the current wall-clock time, so live channels pick the program
        // airing now.
        long position = System.currentTimeMillis();
        // setChannel clears program and progress, so program has to be assigned after this call.
        setChannel(channel);
        if (channel.getLiveMode() == LiveMode.CATCHUP) {
            // Catchup plays its stored catchup program from position 0, and any running trickplay
            // timer is stopped.
            program = channel.getCatchupProgram();
            position = 0;
            if (castController != null) {
                castController.stopTrickplayTimer();
            }
        } else if (channel.getLiveMode() == LiveMode.STARTOVER && channel.getStartoverBehavior() == StartoverBehavior.INCREASING) {
            program = channel.getCurrentProgram(position);
        } else {
            program = channel.getCurrentProgram(position);
        }
        updateViewPrograms();
        castPlayerWrap.play(channel, program, position, false);
    }

    @Override
    public boolean setChannel(Channel channel) {
        if ( channel == null ){
            program = null;
            this.channel = null;
            castPlayerWrap.setProgressTime(-1);
            return false;
        }
        this.channel = channel;
        program = null;
        castPlayerWrap.setProgressTime(-1);
        return true;
    }

    @Override
    public Channel getChannel() {
        return channel;
    }

    @Override
    public void addCastButton(MediaRouteButton castButton) {
        VideoCastManager.getInstance().addMediaRouterButton(castButton);
    }

    @Override
    public String getCastName() {
        return castPlayerWrap.getCastName();
    }

    @Override
    public Program getProgram() {
        return program;
    }

    @Override
    public void setProgram(Program program) {
        this.program = program;
    }

    @Override
    public boolean isCastConnected() {
        return castPlayerWrap.isCastConnected();
    }

    @Override
    public void decrementUiCounter() {
        castPlayerWrap.decrementUiCounter();
    }

    @Override
    public void removeCastConsumer() {
        castPlayerWrap.removeCastConsumer();
    }

    @Override
    public void incrementUiCounter() {
        castPlayerWrap.incrementUiCounter();
    }

    @Override
    public void setCastConsumer() {
        castPlayerWrap.setCastConsumer();
    }

    @Override
    public boolean isPlayingState() {
        return castPlayerWrap.isRemoteMediaPlaying();
    }

    @Override
    public void disconnect() {
        castPlayerWrap.disconnect();
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "onDisconnected called");

        if (castController != null) {
            castController.clearControls();
            castController = null;
        }

        if (videoPlayerView != null) {
            Log.d(TAG, "onDisconnected called, videoPlayerView != null");

            final Channel locChannel = getChannel();
            if ( locChannel != null &&
                    ( locChannel.getLiveMode() == LiveMode.CATCHUP || (locChannel.getLiveMode() == LiveMode.STARTOVER && locChannel.getStartoverBehavior() == StartoverBehavior.INCREASING)) ){
                Log.d(TAG, "Trying Restoring position");
                Program bundleProgram = getProgram();
                if (bundleProgram == null){
                    Log.e(TAG, "Can't restore position, program = null. Play live");
                    videoPlayerView.playLive(locChannel);
                } else {
                    // The remote position and paused state are packed with the channel and program
                    // ids, so local playback resumes at the same point and in the same paused
                    // state.
                    final long position = castPlayerWrap.getRealProgressTime();
                    Log.d(TAG, "Restoring position, position = " + position);

                    final boolean isPaused = castPlayerWrap.isPaused();

                    final StandalonePlayerProgramProgress programProgress = new StandalonePlayerProgramProgress(locChannel.getId(), bundleProgram.getId(), position, isPaused);
                    videoPlayerView.play(locChannel, programProgress);
                }
            } else{
                videoPlayerView.playLive(locChannel);
            }
            videoPlayerView.showCastScreen(false);
            videoPlayerView.maybeShowFullscreenControls(true);
            videoPlayerView.setHideFullscreenControlsDelayedTask();

        } else {
            Log.e(TAG, "onDisconnected partially failed: videoPlayerView is null");
        }

        // This reset runs whether or not a view was present, so a later cast session starts with
        // no channel, no program and progress time -1.
        channel = null;
        program = null;
        castPlayerWrap.setProgressTime(-1);
    }

    @Override
    public int getPlayerState() {
        return playerState;
    }

    @Override
    public void setPlayerState(int playerState) {
        this.playerState = playerState;
    }

    @Override
    public String getCurrentMediaUrl() {
        return castPlayerWrap.getCurrentMediaUrl();
    }

    @Override
    public void restartControlsTimer() {
        if (castController != null){
            castController.restartTrickplayTimer();
        }
    }

    @Override
    public CastControllerBase getCastControllerBase() {
        return castController;
    }

    @Override
    public VideoPlayerView getVideoPlayerView() {
        return videoPlayerView;
    }

    @Override
    public void setVideoPlayerView(VideoPlayerView videoPlayerView) {
        // The wrap and any existing controller get the new view. Loading is hidden only when a
        // controller exists.
        Log.d(TAG, "#setVideoPlayerView(..) called");
        this.videoPlayerView = videoPlayerView;
        castPlayerWrap.setVideoPlayerView(videoPlayerView);
        if (castController != null) {
            castController.updateVideoPlayerView(videoPlayerView);
            if (videoPlayerView != null) {
                videoPlayerView.showLoading(false);
            }
        } else {
            Log.e(TAG, "#setVideoPlayerView castController = null");
        }

    }

    @Override
    public void setProgress(double progress) {
        // The progress fraction scales the program duration. For example, a duration of 3600000
        // and progress 0.25 pass 900000 to setPositionFromStart.
        if (program == null) {
            Log.e(TAG, "setProgress failed: program is null");
            return;
        }
        setPositionFromStart((long) (program.getDuration(false) * progress));
    }

    @Override
    public void setPositionFromStart(long position) {
        // A seek is forwarded only with a channel, a program, a connected cast and a controller;
        // each failure logs and returns.
        if (channel == null){
            Log.e(TAG, "setProgress failed: channel is null");
            return;
        }

        if (program == null){
            Log.e(TAG, "setProgress failed: program is null");
            return;
        }

        if (!castPlayerWrap.isCastConnected()) {
            Log.e(TAG, "setProgress failed: isCastConnected() = false");
            return;
        }

        if (castController == null) {
            Log.e(TAG, "setProgress failed: castController is null");
            return;
        }

        // CATCHUP seeks only through a catchup controller, any STARTOVER controller accepts them,
        // and BASIC channels ignore seeks.
        if ((channel.getLiveMode() == LiveMode.CATCHUP && castController instanceof CastControllerCatchup)
                || (channel.getLiveMode() == LiveMode.STARTOVER)) {
            castController.setPositionFromStart(position);
        }
    }

    @Override
    public boolean isPlaybackStarted() {
        return isPlaybackStarted;
    }

    @Override
    public void setPlaybackStarted(boolean playbackStarted) {
        isPlaybackStarted = playbackStarted;
    }

    @NonNull
    @Override
    public SubtitleTrack getSelectedSubtitleTrack() {
        // Subtitles are not offered while casting: the selection is always the disabled track, the
        // list is empty, and the subtitle setters do nothing.
        return SubtitleTrack.DISABLED_TRACK;
    }

    @NonNull
    @Override
    public List<SubtitleTrack> getSubtitleTracks() {
        return Collections.emptyList();
    }

    @NonNull
    @Override
    public AudioTrack getSelectedAudioTrack() {
        // Returns the first audio track, in remote list order, whose id is among the active ids. A
        // null track list, null active ids or no match all give DISABLED_TRACK.
        final List<MediaTrack> mediaTracks = castPlayerWrap.getMediaTracks();
        if (mediaTracks == null) {
            return AudioTrack.DISABLED_TRACK;
        } else {
            final long[] remoteActiveTrackIds = castPlayerWrap.getSelectedTracks();
            if ( remoteActiveTrackIds == null ){
                return AudioTrack.DISABLED_TRACK;
            } else{
                for (MediaTrack track : mediaTracks) {
                    if (track.getType() == MediaTrack.TYPE_AUDIO){
                        for (long remoteActiveId : remoteActiveTrackIds) {
                            if (remoteActiveId == track.getId()){
                                return createAudioTrack(track);
                            }
                        }
                    }
                }
            }


        }

        return AudioTrack.DISABLED_TRACK;
    }

    @Override
    public void setSelectedSubtitleTrack(@NonNull SubtitleTrack subtitleTrack) {
    }

    @Override
    public void setSelectedAudioTrack(@NonNull AudioTrack audioTrack) {
        Log.d(TAG, "Audio track is changed: " + audioTrack.getLanguageCode());
        castPlayerWrap.selectAudioTrack(audioTrack);
    }

    @Override
    public void disableSubtitles() {
    }

    @Override
    public void disableAudioTracks() {
    }

    @NonNull
    @Override
    public List<AudioTrack> getAudioTracks() {
        // Collects every audio-type track in remote order. A null remote list gives an empty list.
        final List<MediaTrack> mediaTracks = castPlayerWrap.getMediaTracks();
        if (mediaTracks == null) {
            return Collections.emptyList();
        }

        final List<AudioTrack> result = new ArrayList<>();
        for (MediaTrack mediaTrack : mediaTracks) {
            if (mediaTrack.getType() == MediaTrack.TYPE_AUDIO){
                result.add(createAudioTrack(mediaTrack));
            }
        }

        return result;
    }

    /**
     * The track name is passed only when it is non-empty. The long track id is narrowed to int.
     */
    private AudioTrack createAudioTrack(MediaTrack mediaTrack) {
        return TextUtils.isEmpty(mediaTrack.getName())
                ? new AudioTrack((int)mediaTrack.getId(), mediaTrack.getLanguage())
                : new AudioTrack((int)mediaTrack.getId(), mediaTrack.getLanguage(), mediaTrack.getName());
    }
}
