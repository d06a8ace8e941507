/*
 * Drives one on-screen video player for a TV channel and keeps a single player instance in
 * PlayerHolder so it can be reused. It picks a stream encoder from the channel's live mode and
 * startover behavior, the current/next program pair and a pending start offset. The usual path is
 * play(channel, progress), playLive, updateChannel or maybeChangeChannel, which set shared state
 * and call playNew. playNew calls createMediaPlayer, which reuses or creates the player, and
 * play() then prepares it; onReadyToPlay then builds controls and restores any saved position. A
 * Handler-driven updater refreshes program metadata for constant-DVR channels and reschedules
 * itself until stopped.
 */
package com.selsatia.golive.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.Surface;

import com.selsatia.client.integrationlayer.api.AudioTrack;
import com.selsatia.client.integrationlayer.api.PlaybackErrorListener;
import com.selsatia.client.integrationlayer.api.SubtitleTrack;
import com.selsatia.client.integrationlayer.api.VideoPlayerEventListener;
import com.selsatia.client.integrationlayer.api.VideoPlayerManager;
import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.analytics.GAnalytics;
import com.selsatia.golive.analytics.events.EvPlaybackStarted;
import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.dialog.ErrorDialog;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.LiveMode;
import com.selsatia.golive.model.Program;
import com.selsatia.golive.model.StandalonePlayerProgramProgress;
import com.selsatia.golive.model.StartoverBehavior;
import com.selsatia.golive.player.controls.BaseControlsManager;
import com.selsatia.golive.player.controls.ControlsManager;
import com.selsatia.golive.player.controls.ControlsManagerCatchup;
import com.selsatia.golive.player.controls.ControlsManagerConstantDvr;
import com.selsatia.golive.player.controls.ControlsManagerIncreasingDvr;
import com.selsatia.golive.player.controls.ControlsManagerLiveTv;
import com.selsatia.golive.player.encoder.SelsatiaBaseEncoder;
import com.selsatia.golive.player.encoder.SelsatiaCatchupEncoder;
import com.selsatia.golive.player.encoder.SelsatiaConstantDvrEncoder;
import com.selsatia.golive.player.encoder.SelsatiaIncreasingDvrEncoder;
import com.selsatia.golive.player.encoder.SelsatiaLiveTvEncoder;
import com.selsatia.golive.ui.player.VideoPlayerView;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.TimeManager;
import com.google.android.exoplayer2.text.Cue;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PlayerWrap implements SubtitlesController, AudioTracksController {

    private static final String TAG = PlayerWrap.class.getName();
    /**
     * Fallback refresh interval of 60 s, used by scheduleMetadataUpdate when neither the current
     * program's end nor a next program gives a delay.
     */
    private static final int DEFAULT_METADATA_UPDATE_MILLS = 60 * 1000;
    /**
     * Sentinel for startFromProgress meaning "no explicit offset". prepareEncoder compares against
     * it to choose the encoder constructor without a start point, which plays from the live edge.
     */
    private static final long PROGRAM_LIVE_TIME_POINT = Long.MAX_VALUE;
    // Returned while the player has no valid time values
    private static final long PLAYER_TIME_UNINITIALIZED = -9223372036854775807L;

    /**
     * Milliseconds by which the increasing-DVR timeline lags the clock. initDvrDelay sets it and
     * getEventCurrentTime subtracts it. For example, a program that began 40 min ago on a player
     * with a 30 min window gives 600 000.
     */
    private long currentDvrDelay = 0;
    /**
     * Pending start offset handed to the next encoder; its meaning depends on mode. For increasing
     * DVR it is ms past program start, for constant DVR ms relative to live, and for catchup and
     * VOD the saved program progress. It is reset to the live sentinel once the player is ready
     * and in playLive.
     */
    private long startFromProgress = PROGRAM_LIVE_TIME_POINT;

    private Channel channel;
    /**
     * first is the program treated as playing, second the one after it. playNextProgram advances
     * by looking up pairs at second's start time. It is null after playLive until recomputed.
     */
    private Pair<Program, Program> programs;
    private final VideoPlayer videoPlayer;
    /**
     * Active player; the same object is registered in PlayerHolder so a later createMediaPlayer
     * can reuse it. It is null before the first playNew and after destroy.
     */
    private VideoPlayerManager player;
    /**
     * Position to restore once the player is ready. It applies only when its channel id matches
     * the current channel and is cleared after recovery or by playLive.
     */
    private StandalonePlayerProgramProgress standalonePlayerProgramProgress;

    @Nullable
    private ControlsManager controlsManager;

    /**
     * For constant DVR, the normalized time of the frame shown when playback was paused. play()
     * compares it with now to decide whether the paused point has left the DVR window.
     */
    private long pauseTime;

    /**
     * Set by play(channel, progress) and cleared once the saved position is recovered or the
     * player is destroyed. While set, isNeedRestartPlayer treats the channel as active even before
     * it buffers.
     */
    private boolean isRestoringPlaybackPosition;

    /**
     * Bound to the Looper of the thread that constructs the wrapper; it only runs
     * uiMetadataUpdater.
     */
    private final Handler updateDataHandler = new Handler();

    /**
     * The player is not created here; the first playNew creates or reuses one.
     */
    public PlayerWrap(VideoPlayer videoPlayer) {
        this.videoPlayer = videoPlayer;
    }

    void setPauseTime(long pauseTimeMills) {
        pauseTime = pauseTimeMills;
    }

    @Nullable
    public Channel getChannel() {
        return channel;
    }

    public void setChannel(@Nullable Channel channel) {
        this.channel = channel;
    }

    /**
     * Current program of the pair, or null when no pair has been looked up.
     */
    public Program getProgram() {
        return programs != null ? programs.first : null;
    }

    private Program getProgramSecond() {
        return programs != null ? programs.second : null;
    }

    /**
     * Ignored while no player exists; preparePlayer and restoreSavedPlayer attach the view's
     * surface later if it is valid.
     */
    public void surfaceCreated(Surface surface) {
        if (player != null) {
            player.setSurface(surface);
        }
    }

    public void removeSurface(@NonNull Surface surface) {
        if (player != null) {
            player.removeSurface(surface);
        }
    }

    public void clearSurface() {
        if (player != null) {
            player.clearSurface();
        }
    }

    /**
     * Returns the absolute time in ms of the frame being played. BASIC channels add the player
     * position to the absolute time at the window start. Increasing DVR adds it to the program
     * start. Constant DVR and VOD return the current normalized time. Every other case falls back
     * to the clock-based estimate below.
     */
    private long getPlayerCurrentTime() {
        if (channel == null || player == null || !player.canPlayWithoutPrepare()) {
            Log.w(TAG, "getPlayerCurrentTime() failed because channel||player is null");
        } else {
            // Basic mode
            if (channel.getLiveMode() == LiveMode.BASIC) {
                if (programs == null || programs.first == null) {
                    Log.w(TAG, "getPlayerCurrentTime() failed because programs||programs.first is null");
                } else {
                    // Example: window start at 12:00:00 and position 90 000 ms give 12:01:30.
                    return getAbsoluteTimeAtMinPos() + getPlayerPositionFromStart();
                }
            }

            switch (channel.getStartoverBehavior()) {
                case INCREASING:
                    if (programs == null || programs.first == null) {
                        Log.w(TAG, "getPlayerCurrentTime() failed because programs||programs.first is null");
                    } else {
                        // An increasing stream begins at the program start, so a program starting
                        // 20:00 with the player 5 min in gives 20:05.
                        return programs.first.getStart().getTime() + getPlayerPositionFromStart();
                    }
                    break;

                // Constant DVR
                case CONSTANT:
                case VOD:
                    return TimeManager.getInstance().getNormalizedTime();
            }
        }

        // Reached when the player is not ready, when a branch lacked a program, or when the
        // behavior is not listed in the switch. The estimate is now minus the DVR delay.
        long skipTime = getEventCurrentTime();

        // Perform extra validation
        if (channel != null && channel.getStartoverBehavior() == StartoverBehavior.INCREASING) {
            if (programs == null || programs.first == null) {
                return skipTime;
            } else {
                // An estimate past the program's stop snaps back to its start, so nearby-program
                // lookups stay on the current program.
                if (skipTime > programs.first.getStop().getTime()) {
                    skipTime = programs.first.getStart().getTime();
                }
            }
        }
        return skipTime;
    }

    /**
     * With a zero DVR delay this equals the current normalized time.
     */
    public long getEventCurrentTime() {
        return TimeManager.getInstance().getNormalizedTime() - currentDvrDelay;
    }

    /**
     * Recomputed each time a player becomes usable, because it needs the player's duration. It is
     * zero for every behavior except increasing DVR, and also when the program started within the
     * player's window.
     */
    private void initDvrDelay() {
        currentDvrDelay = 0L;
        if (channel != null && channel.getStartoverBehavior() == StartoverBehavior.INCREASING) {
            long currentTime = TimeManager.getInstance().getNormalizedTime();
            if (player != null && programs != null && programs.first != null) {
                long pastTime = programs.first.getPastTime(currentTime, false);
                long playerDvr = getPlayerDvr();
                currentDvrDelay = pastTime > playerDvr ? pastTime - playerDvr : 0;
                Log.d(TAG, "initDvrDelay (pastTime - playerDvr) = " + (pastTime - playerDvr));
            }
        }
    }

    /**
     * Non-positive distance from the live edge. For example, 25 min into a 30 min window gives
     * -300 000; it returns 0 when the player is not ready.
     */
    public long getPositionInDvr() {
        if (player != null && player.canPlayWithoutPrepare()) {
            // TODO wouldn't it be simpler to return just -player.getDurationMs()?
            return player.getCurrentPositionMs() - player.getDurationMs();
        }
        return 0L;
    }

    /**
     * Catchup and VOD report a position relative to the stream start; every other mode reports
     * absolute time. playNextProgram uses this value to find the next pair on BASIC channels.
     */
    public long getProgressTime() {
        if (channel != null && (channel.getLiveMode() == LiveMode.CATCHUP ||
                                channel.getStartoverBehavior() == StartoverBehavior.VOD)) {
            return player != null && player.canPlayWithoutPrepare()
                   ? getPlayerPositionFromStart()
                   : 0L;
        }
        return getPlayerCurrentTime();
    }

    /**
     * Length of the player's seekable window. It returns the uninitialized sentinel until the
     * player is ready, and play(channel, progress) checks for that sentinel.
     */
    public long getPlayerDvr() {
        if (player != null && player.canPlayWithoutPrepare()) {
            return player.getDurationMs();
        }
        return PLAYER_TIME_UNINITIALIZED;
    }

    /**
     * Unlike the neighbouring getters, this asks the player even before it reports readiness; only
     * a missing player yields the sentinel.
     */
    public long getAbsoluteTimeAtMinPos() {
        if (player != null) {
            return player.getAbsoluteTimeAtMinPos();
        }
        return PLAYER_TIME_UNINITIALIZED;
    }

    public long getPlayerPositionFromStart() {
        if (player != null && player.canPlayWithoutPrepare()) {
            return player.getCurrentPositionMs();
        }
        return PLAYER_TIME_UNINITIALIZED;
    }

    /**
     * Steps run in this order: analytics, then the view, then the registered error listener, then
     * the controls. BASIC channels skip the listener, so no error code is reported for them.
     */
    private void handlePlayerCriticalError(Exception playerException, Error.Codes errorCode) {
        GAnalytics.getInstance().onPlaybackError();
        videoPlayer.onPlayerError(playerException);
        if (videoPlayer.getErrorListener() != null && getChannel() != null && !getChannel().getLiveMode().equals(LiveMode.BASIC)) {
            videoPlayer.getErrorListener().onPlayerError(errorCode, null);
        }
        if (controlsManager != null) {
            controlsManager.onError();
        }
    }

    /**
     * Same sequence as a critical error, but it also sends an analytics error event with the
     * exception message. It calls the two-argument view callback with false and reports the fixed
     * code PLAYER_ERROR_DRM.
     */
    private void handleDrmError(Exception playerException) {
        GAnalytics.getInstance().onPlaybackError();
        AnalyticsManager.getInstance().sendErrorEvent("Error message - DRM error",
                                                      playerException.getMessage());
        videoPlayer.onPlayerError(playerException, false);
        if (videoPlayer.getErrorListener() != null && getChannel() != null && !getChannel().getLiveMode().equals(LiveMode.BASIC)) {
            videoPlayer.getErrorListener().onPlayerError(Error.Codes.PLAYER_ERROR_DRM, null);
        }
        if (controlsManager != null) {
            controlsManager.onError();
        }
    }

    /**
     * A fresh listener is built for each created or restored player. Every callback reads the
     * wrapper's current fields, not values captured at creation.
     */
    private VideoPlayerEventListener createVideoPlayerEventListener() {
        return new VideoPlayerEventListener() {

            @Override
            public void onComplete() {
                Log.d(TAG, "#onComplete");
                GAnalytics.getInstance().onPlaybackComplete();
                // The end of the stream is handled like an EPG program end.
                PlayerWrap.this.onProgramFinished();
            }

            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                Log.d(TAG, "#onVideoSizeChanged");
                // Float division, so 1920x1080 gives about 1.78; a zero height gives infinity
                // rather than an exception.
                videoPlayer.setVideoRatio((float) width / (float) height);
            }

            @Override
            public void onBufferingStatusChanged(boolean isBuffering) {
                Log.d(TAG, "#onBufferingStatusChanged, isBuffering = " + isBuffering);
                videoPlayer.onPlayerBufferingChanged(isBuffering);
                if (controlsManager != null) {
                    controlsManager.onBufferingStatusChanged(isBuffering);
                }

            }

            @Override
            public void onBitrateChanged(long bitrate) {
                GAnalytics.getInstance().onBitrateChanged(bitrate);
            }

            @Override
            public void onPlaybackStarted() {
                Log.d(TAG, "#onPlaybackStarted");
                videoPlayer.onPlayerStarted();

                // These locals shadow the channel field and read it through the getters.
                final Channel channel = getChannel();
                final Program program = getProgram();
                if (channel == null || program == null) {
                    Log.w(TAG, "onPlaybackStarted GA event not sent: channel or program is null");
                } else {
                    GAnalytics.getInstance().onPlaybackStarted(
                            new EvPlaybackStarted(channel.getId(), program.getStart(), program.getStop(), channel.getLiveMode())
                    );
                }
            }

            @Override
            public void onPlaybackPaused() {
                Log.d(TAG, "#onPlaybackPaused");
                // For constant DVR this stores now plus the negative DVR position. Pausing 2 min
                // behind live at 10:00 stores 9:58, which play() later measures against.
                if (channel != null && channel.getStartoverBehavior() == StartoverBehavior.CONSTANT) {
                    setPauseTime(TimeManager.getInstance().getNormalizedTime() + getPositionInDvr());
                }
                videoPlayer.onPlayerPaused();
                GAnalytics.getInstance().onPlaybackPaused();
            }

            @Override
            public void onPlayerDestroyed() {
                Log.d(TAG, "#onPlayerDestroyed");
                // The controls are tied to the destroyed player; onReadyToPlay or
                // restoreSavedPlayer builds new ones.
                releaseControlsManager();
                isRestoringPlaybackPosition = false;
            }

            @Override
            public void onReadyToPlay() {
                Log.d(TAG, "#onReadyToPlay");
                videoPlayer.showLoading(false);
                if (player == null) {
                    Log.e(TAG, "#onReadyToPlay() failed: player is null");
                } else if (channel == null) {
                    Log.e(TAG, "#onReadyToPlay() failed: channel is null");
                } else {
                    // Playback starts first, then the DVR delay is computed from the now-known
                    // duration. BASIC channels then re-derive their program pair from the real
                    // player time before updating the UI and timers.
                    player.startPlayback();
                    initDvrDelay();
                    if (channel.getLiveMode() == LiveMode.BASIC) {
                        initPlayingProgram();
                        videoPlayer.updateUiInfo(getChannel(), getProgram(), getProgramSecond());
                        scheduleMetadataUpdate();
                    }

                    videoPlayer.initUiAfterPrepared(getChannel());

                    // The encoder is rebuilt from the current state to pick the controls type and
                    // any saved offset. The offset is then reset so a later prepareEncoder call
                    // starts at live instead of reapplying it.
                    SelsatiaBaseEncoder playerEncoder = prepareEncoder();
                    startFromProgress = PROGRAM_LIVE_TIME_POINT;

                    //if we need to restore playback position
                    if (isPlaybackProgressSaved()) {
                        // Seeks to the saved point, applies its paused state and drops the saved
                        // progress. The restoring flag is cleared after that so channel updates
                        // are judged normally again.
                        recoverPlaybackPositionAndClearSaved(playerEncoder);
                        //dirty solution :(
                        isRestoringPlaybackPosition = false;
                    }

                    // Must run after any seek above, so the recorded offset matches the position
                    // actually playing.
                    checkBasicChannelCurrentTimeOffset();

                    // An existing manager survives repeated ready events and is only built when
                    // missing.
                    if (null == controlsManager) {
                        initControlsManager(playerEncoder);
                    }
                    if (controlsManager != null) {
                        controlsManager.onReadyToPlay();
                    }
                    videoPlayer.onPlayerPrepared();
                }
            }

            @Override
            public void onSubtitleListChanged(List<SubtitleTrack> tracks) {
                videoPlayer.onSubtitleTracksListChanged(tracks);
            }

            @Override
            public void onAudioListChanged(List<AudioTrack> tracks) {
                videoPlayer.onAudioTracksListChanged(tracks);
            }

            @Override
            public void onCuesReceived(List<Cue> cues) {
                videoPlayer.setSubtitles(cues);
            }

        };
    }

    /**
     * Wall-clock time minus player time for BASIC channels, and -1 until the first ready event.
     * Real 12:00:10 against player time 12:00:00 gives 10 000.
     */
    private long basicChannelCurrentTimeOffset = -1;

    private void checkBasicChannelCurrentTimeOffset() {
        if (channel != null && channel.getLiveMode() == LiveMode.BASIC) {
            long realCurrentTime = System.currentTimeMillis();
            // TODO incapsulation
            long playerCurrentTime = getPlayerCurrentTime();
            // Both this and play() read System.currentTimeMillis, so the offset stays consistent
            // even though other code uses TimeManager's normalized time.
            basicChannelCurrentTimeOffset = realCurrentTime - playerCurrentTime;
        }
    }

    /**
     * Adopts the already prepared player from PlayerHolder and attaches this wrapper's listeners.
     * It repeats the set-up onReadyToPlay does for a new player: controls, surface, DVR delay and
     * UI. It then restores the saved position or starts playback at a default point.
     */
    private void restoreSavedPlayer(VideoPlayerManager restoredPlayer, SelsatiaBaseEncoder playerEncoder) {
        player = restoredPlayer;
        player.setVideoPlayerEventListener(createVideoPlayerEventListener());
        player.setPlaybackErrorListener(playerErrorListener);

        if (controlsManager == null) {
            initControlsManager(playerEncoder);
        }
        if (controlsManager != null) {
            controlsManager.onReadyToPlay();
        }

        if (videoPlayer.isSurfaceValid()) {
            Log.d(TAG, "#createMediaPlayer(): setSurface called");
            player.setSurface(videoPlayer.getSurface());
        }
        initDvrDelay();
        videoPlayer.initUiAfterPrepared(getChannel());
        startFromProgress = PROGRAM_LIVE_TIME_POINT;

        if (isPlaybackProgressSaved()) {
            recoverPlaybackPositionAndClearSaved(playerEncoder);
        } else {
            play();
            if (null == standalonePlayerProgramProgress) {
                Log.d(TAG, "createMediaPlayer(): set live playback position(or start point for VOD/Catchup)");
                // With no saved progress at all, catchup starts at the beginning (progress 0) and
                // every other mode jumps to the live edge (progress 1).
                if (playerEncoder instanceof SelsatiaCatchupEncoder) {
                    setProgress(0D);
                } else {
                    setProgress(1D);
                }
            }
        }
        videoPlayer.showLoading(false);
    }

    /**
     * Result of createMediaPlayer(): a new player or a restored old one
     */
    enum PlayerCreationType {NEW_NOT_PREPARED, OLD_READY}

    /**
     * Synchronized so two callers cannot both replace the held player. Reuse needs a non-null,
     * non-live-TV encoder whose URL matches the held player's URI and a player ready without
     * preparing. Otherwise the held player is destroyed and a new one is created and registered.
     * NEW_NOT_PREPARED tells playNew to call play(), which prepares it.
     */
    private synchronized PlayerCreationType createMediaPlayer() {

        SelsatiaBaseEncoder playerEncoder = prepareEncoder();
        VideoPlayerManager restoredPlayer = PlayerHolder.getPlayer();

        if (restoredPlayer != null) {
            // if playing the same stream
            Uri currentStreamUrl = restoredPlayer.getCurrentUri();

            // Live TV encoders never reuse the held player, even for an identical URL.
            if (playerEncoder != null
                    && !(playerEncoder instanceof SelsatiaLiveTvEncoder)
                    && Uri.parse(playerEncoder.getVideoUrl()).equals(currentStreamUrl)
                    && restoredPlayer.canPlayWithoutPrepare()) {

                Log.d(TAG, "#createMediaPlayer(): continue using old player");

            } else {
                Log.d(TAG, "#createMediaPlayer(): stopping old player");
                // Destroyed before a replacement is created, so PlayerHolder keeps one player at a
                // time.
                PlayerHolder.destroyPlayer();
                restoredPlayer = null;
            }
        }

        if (restoredPlayer != null) {
            restoreSavedPlayer(restoredPlayer, playerEncoder);
            Log.d(TAG, "#createMediaPlayer(): OLD_READY");
            return PlayerCreationType.OLD_READY;
        }

        Log.d(TAG, "#createMediaPlayer(): new player instance creation(NEW_NOT_PREPARED)");

        final Context context = videoPlayer.getContext();
        player = PlayerFactory.getPlayerInstance(
                context,
                createVideoPlayerEventListener(),
                playerErrorListener,
                DataManager.getInstance(context).getLicenseServerUrl());
        PlayerHolder.setPlayer(player);
        return PlayerCreationType.NEW_NOT_PREPARED;
    }

    @NonNull
    @Override
    public List<SubtitleTrack> getSubtitleTracks() {
        // Without a player, the list getters return empty lists and the selected-track getters
        // return the DISABLED_TRACK constants, so callers never receive null.
        if (player == null) {
            Log.e(TAG, "getSubtitleTracks() failed: player is null");
            return Collections.emptyList();
        }

        return player.getSubtitleTrackList();
    }

    @NonNull
    @Override
    public SubtitleTrack getSelectedSubtitleTrack() {
        if (player != null) {
            return player.getSelectedSubtitleTrack();
        }

        return SubtitleTrack.DISABLED_TRACK;
    }

    @Override
    public void setSelectedSubtitleTrack(@NonNull SubtitleTrack subtitleTrack) {
        if (player != null) {
            player.setSelectedSubtitleTrack(subtitleTrack);
        }
    }

    @Override
    public void disableSubtitles() {
        if (player != null) {
            player.setSelectedSubtitleTrack(SubtitleTrack.DISABLED_TRACK);
        }
    }

    @NonNull
    @Override
    public List<AudioTrack> getAudioTracks() {
        if (player == null) {
            Log.e(TAG, "getAudioTracks() failed: player is null");
            return Collections.emptyList();
        }

        return player.getAudioTrackList();
    }

    @NonNull
    @Override
    public AudioTrack getSelectedAudioTrack() {
        if (player != null) {
            return player.getSelectedAudioTrack();
        }

        return AudioTrack.DISABLED_TRACK;
    }

    @Override
    public void setSelectedAudioTrack(@NonNull AudioTrack audioTrack) {
        if (player != null) {
            player.setSelectedAudioTrack(audioTrack);
        }
    }

    @SuppressWarnings("ConstantConditions")
	@Override
    public void disableAudioTracks() {
        if (player != null) {
            player.setSelectedAudioTrack(AudioTrack.DISABLED_TRACK);
        }
    }

    /**
     * Saved progress for another channel is ignored here but not cleared; playLive clears it.
     */
    private boolean isPlaybackProgressSaved() {
        return standalonePlayerProgramProgress != null
                && getChannel() != null
                && getChannel().getId() == standalonePlayerProgramProgress.getChannelId();
    }

    /**
     * Only called after isPlaybackProgressSaved returned true, because it reads the saved progress
     * without a null check. It restores the saved paused state, showing the paused icon, or
     * resumes playback, and then drops the progress so it applies once.
     */
    private void recoverPlaybackPositionAndClearSaved(SelsatiaBaseEncoder playerEncoder) {
        Log.d(TAG, "#recoverPlaybackPositionAndClearSaved(): called");
        recoverPlaybackPosition(playerEncoder);
        if (standalonePlayerProgramProgress.isPaused()) {
            videoPlayer.pause();
            videoPlayer.setImageResourcePaused();
        } else {
            play();
        }
        standalonePlayerProgramProgress = null;
    }

    /**
     * Increasing DVR and catchup offsets are measured from the stream start; constant DVR offsets
     * are negative ms from the live edge. Live TV encoders, and encoders without a specified
     * progress, leave the position unchanged.
     */
    private void recoverPlaybackPosition(SelsatiaBaseEncoder playerEncoder) {
        boolean recovered = false;

        if (playerEncoder instanceof SelsatiaIncreasingDvrEncoder
                && ((SelsatiaIncreasingDvrEncoder) playerEncoder).isProgressSpecified()) {
            SelsatiaIncreasingDvrEncoder encoder = (SelsatiaIncreasingDvrEncoder) playerEncoder;
            setPositionFromStart(encoder.getStartPlayFromProgress());
            recovered = true;
        } else if (playerEncoder instanceof SelsatiaCatchupEncoder
                && ((SelsatiaCatchupEncoder) playerEncoder).isProgressSpecified()) {
            SelsatiaCatchupEncoder encoder = (SelsatiaCatchupEncoder) playerEncoder;
            setPositionFromStart(encoder.getStartPlayFromProgress());
            recovered = true;
        } else if (playerEncoder instanceof SelsatiaConstantDvrEncoder
                && ((SelsatiaConstantDvrEncoder) playerEncoder).isProgressSpecified()) {
            SelsatiaConstantDvrEncoder encoder = (SelsatiaConstantDvrEncoder) playerEncoder;
            // Example: duration 1 800 000 and offset -600 000 seek to 1 200 000.
            setPositionMillsFromLive(encoder.getStartPlayFromProgress());
            recovered = true;
        }

        if (recovered) {
            Log.w(TAG, "#recoverPlaybackPosition(): called, playerEncoder = " + playerEncoder);
        }
    }

    /**
     * Builds the encoder from the current channel, program pair and start offset before choosing
     * controls.
     */
    void initControlsManager() {
        initControlsManager(prepareEncoder());
    }

    public ControlsManager getControlsManager() {
        return controlsManager;
    }

    /**
     * A null encoder only logs and leaves any existing manager in place. When the view exists, the
     * new manager is wired to the fullscreen seek bar and time text.
     */
    private void initControlsManager(SelsatiaBaseEncoder playerEncoder) {
        Log.d(TAG, "#initControlsManager() called");
        if (playerEncoder == null) {
            Log.e(TAG, "initControlsManager(..) failed: playerEncoder is null");
        } else {
            controlsManager = getControlsManager(playerEncoder);
            VideoPlayerView view = videoPlayer.getView();
            if (controlsManager != null && view != null) {
                controlsManager
                        .addSeekBar(view.getProgressFullscreen())
                        .addTimeTextView(view.getPlayerTimeFull());
            }
        }
    }

    void releaseControlsManager() {
        Log.d(TAG, "#releaseControlsManager() called");
        if (controlsManager != null) {
            // Destroyed before the reference is dropped, so the next ready event starts from a
            // fresh manager.
            controlsManager.destroy();
            controlsManager = null;
        }
    }

    @Nullable
    private BaseControlsManager getControlsManager(@NonNull SelsatiaBaseEncoder playerEncoder) {
        if (playerEncoder instanceof SelsatiaConstantDvrEncoder) {
            Log.d(TAG, "getControlsManager(): new ControlsManagerConstantDvr(..)");
            return new ControlsManagerConstantDvr(this, videoPlayer.getContext());
        } else if (playerEncoder instanceof SelsatiaIncreasingDvrEncoder) {
            Log.d(TAG, "getControlsManager(): new ControlsManagerIncreasingDvr(..)");
            return new ControlsManagerIncreasingDvr(this, videoPlayer.getContext(), (SelsatiaIncreasingDvrEncoder) playerEncoder);
        } else if (playerEncoder instanceof SelsatiaCatchupEncoder) {
            Log.d(TAG, "getControlsManager(): new ControlsManagerCatchup(..)");
            return new ControlsManagerCatchup(this, videoPlayer.getContext());
        } else if (playerEncoder instanceof SelsatiaLiveTvEncoder) {
            Log.d(TAG, "getControlsManager(): return new ControlsManagerLiveTv(..)");
            return new ControlsManagerLiveTv(this, videoPlayer.getContext(), (SelsatiaLiveTvEncoder) playerEncoder);
        } else {
            throw new IllegalArgumentException("#getControlsManager(..) failed: Wrong type of Encoder");
        }
    }

    /**
     * Public entry for the end of an EPG program; it follows the same path as the player's
     * completion callback.
     */
    public void onEpgEventComplete() {
        GAnalytics.getInstance().onPlaybackComplete();
        onProgramFinished();
    }

    /**
     * Catchup pauses at the end and stops. Constant DVR and VOD startover loop back to the start.
     * Increasing DVR and BASIC report completion for the finished program and stop the view. Those
     * cases, and a null channel, then try the next program.
     */
    private void onProgramFinished() {
        Log.d(TAG, "#onProgramFinished()");

        if (channel != null) {
            if (channel.getLiveMode() == LiveMode.CATCHUP) {
                videoPlayer.pause();
                videoPlayer.setImageResourcePaused();
                return;
            }

            if (channel.getLiveMode() == LiveMode.STARTOVER) {
                switch (channel.getStartoverBehavior()) {
                    case INCREASING:
                        // TODO validation
                        videoPlayer.showLoading(true);
                        if (programs.first != null) {
                            videoPlayer.sendPlayerComplete(programs.first.getId());
                        }
                        videoPlayer.stopView();

                        break;
                    case CONSTANT:
                        //noinspection fallthrough
                    case VOD:
                        // Seeks to the window start and keeps playing instead of moving to another
                        // program.
                        setProgress(0D);
                        play();
                        return;
                }
            } else if (channel.getLiveMode() == LiveMode.BASIC) {
                videoPlayer.showLoading(true);
                if (programs.first != null) {
                    videoPlayer.sendPlayerComplete(programs.first.getId());
                }
                videoPlayer.stopView();
            }

        } else {
            Log.e(TAG, "onProgramFinished channel = null");
        }

        boolean isPlaybackSuccess = playNextProgram();
        Log.d(TAG, "playNextProgram() returned " + isPlaybackSuccess);
    }

    /**
     * If next program found - starts new playback.
     * If not found - switches the channel to constant DVR, informs the user and plays live.
     *
     * @return true if next program playback started, false - otherwise
     */
    private boolean playNextProgram() {
        // BASIC channels look up the pair at the current progress time; others look it up at the
        // next program's start. With no next program the pair becomes empty. A found program is
        // played from its start through play(channel, progress), keeping the current paused state.
        if (channel != null) {
            if (channel.getLiveMode() == LiveMode.BASIC) {
                Log.d(TAG, "progressTime: " + getProgressTime());
                programs = channel.getNearbyPrograms(getProgressTime());
            } else if (programs != null && programs.second != null) {
                programs = channel.getNearbyPrograms(programs.second.getStart().getTime());
            } else {
                programs = new Pair<>(null, null);
            }

            // Requests fresh channel data whenever the new pair is incomplete.
            checkForChannelUpdate();

            if (programs.first != null) {
                // The program's start time serves as the saved progress point.
                StandalonePlayerProgramProgress progress = new StandalonePlayerProgramProgress(
                        channel.getId(),
                        programs.first.getId(),
                        programs.first.getStart().getTime(),
                        isPaused());

                play(channel, progress);
                return true;
            }
        }

        //Normal behavior start here
        if (channel != null) {
            // Reached when no next program was found or the channel is null. The channel becomes
            // constant DVR, the user is told and live playback begins.
            channel.setStartoverBehavior(StartoverBehavior.CONSTANT);
        }

        showDialogBehaviorChanged();
        playLive(channel);
        return false;
    }

    /**
     * One listener shared by every player this wrapper creates. General and network errors differ
     * only in the reported code; DRM failures take their own path.
     */
    private final PlaybackErrorListener playerErrorListener = new PlaybackErrorListener() {
        @Override
        public void onPlayerError(Exception playerException) {
            handlePlayerCriticalError(playerException, Error.Codes.PLAYER_ERROR);
        }

        @Override
        public void onNetworkError(Exception playerException) {
            handlePlayerCriticalError(playerException, Error.Codes.PLAYER_ERROR_NETWORK);
        }

        @Override
        public void onDrmSessionManagerError(Exception exception) {
            handleDrmError(exception);
        }
    };

    /**
     * Needs a channel and a player, and is skipped while the player is buffering. The view's
     * surface is refreshed and attached before the asynchronous prepare; readiness then arrives
     * through onReadyToPlay.
     */
    private void preparePlayer() {
        if (channel == null) {
            Log.e(TAG, "Try to #preparePlayer() when channel is null");
        } else if (isPlayerNull()) {
            Log.e(TAG, "Try to #preparePlayer() when player is null");
        } else {
            SelsatiaBaseEncoder playerEncoder = prepareEncoder();
            if (playerEncoder != null) {
                if (!isBuffering()) {
                    videoPlayer.refreshSurfaceIfNeed();

                    if (videoPlayer.isSurfaceValid()) {
                        player.setSurface(videoPlayer.getSurface());
                    }
                    player.prepareStreamAsync(Uri.parse(playerEncoder.getVideoUrl()));
                } else {
                    Log.e(TAG, "#preparePlayer() failed: player is already preparing");
                }
            } else {
                Log.e(TAG, "#preparePlayer() failed: prepared encoder is null");
            }
        }
    }

    /**
     * Chooses the encoder from the live mode, startover behavior, program pair and start offset.
     * It returns null when a needed program is missing. In that case preparePlayer and
     * initControlsManager only log.
     */
    private SelsatiaBaseEncoder prepareEncoder() {
        SelsatiaBaseEncoder playerEncoder = null;
        if (channel == null) {
            Log.e(TAG, "Try to #prepareEncoder() when channel is null");
        } else {
            if (channel.getLiveMode() == LiveMode.STARTOVER) {
                switch (channel.getStartoverBehavior()) {
                    case INCREASING:
                        if (programs == null || programs.first == null) {
                            Log.e(TAG, "Try to #prepareEncoder() when programs is null #1");
                            // Tries to find the current program and requests channel data before
                            // giving up.
                            initPlayingProgram();
                            checkForChannelUpdate();

                            if (programs == null) {
                                Log.e(TAG, "Try to #prepareEncoder() when programs is null #2");
                                return null;
                            }
                            if (programs.first == null) {
                                Log.e(TAG, "Try to #prepareEncoder() when programs.first is null");
                                return null;
                            }
                        }

                        if (startFromProgress != PROGRAM_LIVE_TIME_POINT) {
                            playerEncoder = new SelsatiaIncreasingDvrEncoder(
                                    PlayerFactory.getStreamUrl(programs.first),
                                    programs.first.getStart(),
                                    programs.first.getStop(),
                                    startFromProgress);
                        } else {
                            playerEncoder = new SelsatiaIncreasingDvrEncoder(
                                    PlayerFactory.getStreamUrl(programs.first),
                                    programs.first.getStart(),
                                    programs.first.getStop());
                        }
                        break;
                    case CONSTANT:
                        if (startFromProgress != PROGRAM_LIVE_TIME_POINT) {
                            playerEncoder = new SelsatiaConstantDvrEncoder(
                                    PlayerFactory.getStreamUrl(channel),
                                    startFromProgress);
                        } else {
                            playerEncoder = new SelsatiaConstantDvrEncoder(
                                    PlayerFactory.getStreamUrl(channel));
                        }
                        break;
                    // VOD and any other startover behavior leave the encoder null in this mode.
                    default:
                        break;
                }
            } else if (channel.getLiveMode() == LiveMode.CATCHUP) {
                if (programs == null || programs.first == null) {
                    Log.e(TAG, "Try to #prepareEncoder() when programs.first is null");
                } else {

                    if (startFromProgress != PROGRAM_LIVE_TIME_POINT) {
                        playerEncoder = new SelsatiaCatchupEncoder(
                                PlayerFactory.getStreamUrl(programs.first),
                                startFromProgress);
                    } else {
                        playerEncoder = new SelsatiaCatchupEncoder(
                                PlayerFactory.getStreamUrl(programs.first));
                    }
                }
            } else {
                // Every mode other than startover and catchup gets a live TV encoder, with program
                // bounds when a current program is known.
                if (programs != null && programs.first != null) {
                    playerEncoder = new SelsatiaLiveTvEncoder(
                            PlayerFactory.getStreamUrl(channel),
                            programs.first.getStart(),
                            programs.first.getStop());
                } else {
                    playerEncoder = new SelsatiaLiveTvEncoder(PlayerFactory.getStreamUrl(channel));
                }
            }
        }
        return playerEncoder;
    }

    /**
     * With no player this reports false, the same as for a playing player.
     */
    public boolean isPaused() {
        return player != null && !player.isPlaying();
    }

    public boolean isBuffering() {
        return player != null && player.isBuffering();
    }

    public boolean canPlayWithoutPrepare() {
        return player != null && player.canPlayWithoutPrepare();
    }

    public boolean isPlayerNull() {
        return player == null;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void pause() {
        if (player != null) {
            player.pausePlayback();
            GAnalytics.getInstance().onPlaybackPaused();
        } else {
            Log.e(TAG, "pause() failed: player is null");
        }
    }

    /**
     * Detaches this wrapper's listeners and surface but leaves the player in PlayerHolder, so a
     * later createMediaPlayer can reuse it. The DVR delay is reset even when no player existed.
     */
    public void destroy() {
        if (player != null) {
            player.setVideoPlayerEventListener(null);
            player.setPlaybackErrorListener(null);
            player.clearSurface();
            releaseControlsManager();
            player = null;
        }
        currentDvrDelay = 0L;
    }

    /**
     * Stops only the metadata timer; the player is not touched.
     */
    public void stopDataUpdate() {
        stopMetadataUpdate();
    }

    /**
     * Start playing
     */
    public void play() {
        // Three outcomes: with no player it only logs; a ready but idle player gets a
        // mode-specific position check and then starts; a player not yet ready is prepared, and
        // playback begins from onReadyToPlay.
        Log.d(TAG, "#play");
        if (isPlayerNull()) {
            Log.e(TAG, "Try to #PlaySimple when player is null");
        } else if (canPlayWithoutPrepare()) {
            if (!isPlaying()) {
                if (channel != null && channel.getStartoverBehavior() == StartoverBehavior.CONSTANT) {
                    long playerDvr = getPlayerDvr();
                    // Negative distance of the paused frame behind now. A frame paused at 9:58 and
                    // resumed at 10:20 gives -22 min; against a 20 min window the point has
                    // expired, so live is forced.
                    long playerPausedFor = pauseTime - TimeManager.getInstance().getNormalizedTime();
                    if (isNeedSetLivePoint(playerDvr, playerPausedFor)) {
                        showDialogSeekExceeded();
                        setProgress(1D);
                    }
                } else if (channel != null && channel.getLiveMode() == LiveMode.CATCHUP) {
                    long playerDvr = Math.abs(getPlayerDvr());
                    long playTimeFromStart = getPlayerPositionFromStart();

                    final int offset = 2000;

                    // A catchup stream within 2 s of its end restarts from the beginning. With
                    // duration 3 600 000, position 3 599 000 passes the 3 598 000 threshold.
                    if (playTimeFromStart >= playerDvr - offset) {
                        videoPlayer.setImageResourcePlaying();
                        setProgress(0D);
                    }
                } else if (channel != null && channel.getLiveMode() == LiveMode.BASIC) {
                    if (programs != null && programs.first != null) {
                        // Resumes where a non-paused stream would be now. With offset 10 000 at
                        // 12:30:10 the target is 12:30:00; a window starting at 12:00:00 gives a
                        // seek to 1 800 000.
                        final long playerCurrentTimeUTS = System.currentTimeMillis() - basicChannelCurrentTimeOffset;
                        final long positionFromStart = playerCurrentTimeUTS - getAbsoluteTimeAtMinPos();
                        setPositionFromStart(positionFromStart);
                    }
                }

                player.startPlayback();
            }
        } else {
            preparePlayer();
        }
    }

    @SuppressWarnings("unused")
    private void setPositionFromCurrent(long positionFromCurrentMills) {
        if (channel == null || player == null) {
            Log.e(TAG, "setPositionFromCurrent(..) failed because channel = null || player == null");
        } else if (channel.getLiveMode() == LiveMode.BASIC) {
            Log.d(TAG, "setPositionFromCurrent(..) blocked: channel.getLiveMode() = LiveMode.BASIC");
        } else {
            if (player.canPlayWithoutPrepare()) {
                long positionFromStartMills = getPlayerPositionFromStart() + positionFromCurrentMills;
                setPositionFromStart(positionFromStartMills);
            } else {
                Log.e(TAG, "setPositionFromCurrent(..) failed because player can not perform Seek()");
            }
        }
    }

    /**
     * progress is a fraction of the seekable range, where 0 is the start and 1 the end. The result
     * goes through setPositionFromStart, which clamps it. Startover behaviors other than
     * increasing and constant are not seeked.
     */
    public void setProgress(double progress) {

        if ((channel == null || player == null) || !player.canPlayWithoutPrepare()) {
            Log.e(TAG, "setProgress(..) failed because player can not perform Seek()");
            return;
        }

        if (channel.getLiveMode() == LiveMode.BASIC && programs != null && programs.first != null) {
            final long programStartTime = programs.first.getStart().getTime();
            // Example: program starting 20:00 lasting 60 min at 0.5 targets 20:30; with the window
            // starting 19:50 the seek is 40 min.
            final long positionInProgram = (long) (programs.first.getDuration(false) * progress);
            setPositionFromStart(programStartTime + positionInProgram - getAbsoluteTimeAtMinPos());
        } else if (channel.getLiveMode() == LiveMode.CATCHUP) {
            setPositionFromStart((long) (getPlayerDvr() * progress));
        } else {
            switch (channel.getStartoverBehavior()) {
                case INCREASING:
                    if (programs != null && programs.first != null) {
                        // The increasing stream starts at the program start, so the fraction
                        // applies to the program duration.
                        setPositionFromStart((long) (programs.first.getDuration(false) * progress));
                    }
                    break;
                case CONSTANT: {
                    // Example: 0.1 of a 4 min window gives 24 000, which is raised to 30 000.
                    long position = (long) (getPlayerDvr() * progress);
                    // Keep at least 30 seconds from the start of the DVR window
                    if (position < 30000L) {
                        position = 30000L;
                    }
                    setPositionFromStart(position);
                    break;
                }
            }
        }
    }

    /**
     * Unlike setPositionFromStart, the result is passed to the player without clamping.
     */
    private void setPositionMillsFromLive(long positionFromLiveMillis) {
        if (player != null && player.canPlayWithoutPrepare()) {
            player.seekToPositionMs(player.getDurationMs() + positionFromLiveMillis);
            GAnalytics.getInstance().onPlaybackSeek();
        }
    }

    /**
     * Seeks relative to the window start. A negative request becomes 0, and one at or past the
     * window end becomes 5 s before it. Example: window 3 600 000 and request 3 700 000 seek to 3
     * 595 000.
     */
    public void setPositionFromStart(long positionFromStartMills) {
        if (player == null) {
            Log.e(TAG, "setPositionFromStart(..) failed: player is null");
        } else if (!player.canPlayWithoutPrepare()) {
            Log.e(TAG, "setPositionFromStart(..) failed: player.canPlayWithoutPrepare() == false");
        } else {
            // Need this to prevent rising of illegal event from library(like this [startTime: 116512 us, seekPositionUs: -8567 us]) )
            if (positionFromStartMills < 0L) {
                positionFromStartMills = 0L;
            }

            long playerDvr = getPlayerDvr();
            long abs = Math.abs(playerDvr);
            if (positionFromStartMills >= abs) {
                Log.d(TAG, String.format(
                        Locale.US,
                        "setPositionFromStart (seekPositionFromStart = %d), (playerDvr = %d)",
                        positionFromStartMills / 1000,
                        abs / 1000));
                positionFromStartMills = abs - 5 * 1000;
            }
            player.seekToPositionMs(positionFromStartMills);
            GAnalytics.getInstance().onPlaybackSeek();
        }
    }

    /**
     * True when the offset's magnitude exceeds the window length, meaning the target lies before
     * the window start. Example: window 1 200 000 and offset -1 320 000 give true.
     */
    private boolean isNeedSetLivePoint(long playerDvr, long playerPausedFor) {
        long abs1 = Math.abs(playerDvr);
        long abs2 = Math.abs(playerPausedFor);
        return abs1 < abs2;
    }

    /**
     * Switches an increasing DVR channel to constant DVR when it has no current program.
     *
     * @param channel current channel
     */
    private void updateStartoverBehavior(Channel channel) {
        if (channel != null && LiveMode.STARTOVER == channel.getLiveMode()) {
            if (StartoverBehavior.INCREASING == channel.getStartoverBehavior()) {
                // Uses System.currentTimeMillis, not TimeManager's normalized time, to find the
                // current program.
                if (channel.getPrograms().isEmpty()
                        || channel.getCurrentProgram(System.currentTimeMillis()) == null) {
                    channel.setStartoverBehavior(StartoverBehavior.CONSTANT);

                    Log.d(TAG, "Changing behavior of the current channel to the CONSTANT DVR");
                }
            }
        }
    }

    /**
     * Reports PLAYER_SEEK_EXCEEDED to the view's error listener with an OK handler that does
     * nothing; it only logs when no listener is set.
     */
    private void showDialogSeekExceeded() {
        if (videoPlayer.getErrorListener() != null) {
            videoPlayer.getErrorListener().onPlayerError(
                    Error.Codes.PLAYER_SEEK_EXCEEDED,
                    new ErrorDialog.OnErrorDialogListener() {
                        @Override
                        public void onOkClick(Error.Codes code) { }
                    }
            );
        } else {
            Log.e(TAG, "showDialogSeekExceeded() failed - errorHandler is null");
        }
    }

    /**
     * Reports CONTENT_NOT_AVAILABLE the same way; callers use it when the playback mode has
     * changed.
     */
    private void showDialogBehaviorChanged() {
        if (videoPlayer.getErrorListener() != null) {
            videoPlayer.getErrorListener().onPlayerError(
                    Error.Codes.CONTENT_NOT_AVAILABLE,
                    new ErrorDialog.OnErrorDialogListener() {
                        @Override
                        public void onOkClick(Error.Codes code) {
                        }
                    }
            );
        } else {
            Log.e(TAG, "showDialogBehaviorChanged() failed - errorHandler is null");
        }
    }

    /**
     * Starts the channel at a saved position. Each mode that finds what it needs stores the
     * progress, sets startFromProgress and calls playNew. Every failing branch falls through to
     * playLive.
     */
    public void play(Channel channel, StandalonePlayerProgramProgress standalonePlayerProgramProgress) {
        Log.d(TAG, "play(channel, standalonePlayerProgramProgress)");

        // Set first, so an isNeedRestartPlayer check during this start does not restart the
        // player.
        isRestoringPlaybackPosition = true;

        this.channel = Channel.copy(channel);

        if (this.channel != null && this.channel.getStartoverBehavior() == StartoverBehavior.INCREASING) {
            programs = this.channel.getProgramsPair(standalonePlayerProgramProgress.getProgramId(), true);
            if (programs == null || programs.first == null) {
                // An increasing channel whose saved program is unknown may become constant DVR
                // here and take the constant path below.
                updateStartoverBehavior(this.channel);
            }
        }

        if (this.channel == null || standalonePlayerProgramProgress == null) {
            Log.e(TAG, "play(Channel, StandalonePlayerProgramProgress) failed");
        } else {
            if (this.channel.getLiveMode() == LiveMode.CATCHUP) {
                programs = this.channel.getProgramsPair(standalonePlayerProgramProgress.getProgramId(), true);
                if (programs == null || programs.first == null) {
                    Log.e(TAG, "play(Channel, StandalonePlayerProgramProgress) failed");
                } else {
                    this.standalonePlayerProgramProgress = standalonePlayerProgramProgress;
                    startFromProgress = standalonePlayerProgramProgress.getProgramProgress();
                    playNew();
                    return;
                }
            }

            // BASIC sets no start offset because the live TV encoder takes none; the saved
            // progress is applied in onReadyToPlay.
            if (this.channel.getLiveMode() == LiveMode.BASIC) {
                programs = this.channel.getProgramsPair(standalonePlayerProgramProgress.getProgramId(), true);
                if (programs == null || programs.first == null) {
                    Log.e(TAG, "play(Channel, StandalonePlayerProgramProgress) failed");
                } else {
                    this.standalonePlayerProgramProgress = standalonePlayerProgramProgress;

                    playNew();
                    return;
                }
            }

            switch (this.channel.getStartoverBehavior()) {

                case INCREASING:
                    programs = this.channel.getProgramsPair(standalonePlayerProgramProgress.getProgramId(), true);
                    if (programs == null || programs.first == null) {
                        Log.e(TAG, "play(Channel, StandalonePlayerProgramProgress) failed");
                    } else {
                        this.standalonePlayerProgramProgress = standalonePlayerProgramProgress;
                        long programProgress = standalonePlayerProgramProgress.getProgramProgress();

                        // A saved absolute time inside the program becomes ms past its start;
                        // otherwise playback starts at live. For a 20:00–21:00 program, 20:15
                        // gives 900 000 and 21:10 gives live.
                        startFromProgress = programs.first.isShowInTime(programProgress)
                                ? programs.first.getPastTime(programProgress, false)
                                : PROGRAM_LIVE_TIME_POINT;

                        playNew();
                        return;
                    }

                    break;

                case CONSTANT:
                    this.standalonePlayerProgramProgress = standalonePlayerProgramProgress;
                    // The saved progress holds the absolute time of the save, so this difference
                    // is negative. Example: saved at 10:00 with position -120 000 and now 10:05
                    // gives -300 000, so the start is -420 000 and pauseTime is 9:58.
                    long delayBeforePause = standalonePlayerProgramProgress.getProgramProgress() -
                            TimeManager.getInstance().getNormalizedTime();
                    long positionInDvr = standalonePlayerProgramProgress.getPositionInDvr();

                    startFromProgress = positionInDvr + delayBeforePause;
                    setPauseTime(TimeManager.getInstance().getNormalizedTime() + startFromProgress);

                    long playerDvr = standalonePlayerProgramProgress.getPlayerDvr();

                    // When the saved window length is known and the point now lies before it, the
                    // dialog is shown and live playback takes over.
                    if (playerDvr != PLAYER_TIME_UNINITIALIZED) {
                        if (isNeedSetLivePoint(playerDvr, startFromProgress)) {
                            showDialogSeekExceeded();
                            break;
                        }
                    }

                    initPlayingProgram();
                    playNew();
                    return;

                case VOD:
                    this.standalonePlayerProgramProgress = standalonePlayerProgramProgress;
                    startFromProgress = standalonePlayerProgramProgress.getProgramProgress();

                    initPlayingProgram();
                    playNew();
                    return;
            }
        }

        playLive(this.channel);
    }

    /**
     * Applies refreshed channel data. The player is kept when the channel is equal and its player
     * is buffering or ready, unless the live mode changed (which shows a dialog) or the channel
     * moved from constant back to increasing DVR. The increasing encoder builds its URL from the
     * program, the constant one from the channel.
     */
    public void updateChannel(Channel channel) {
        Log.d(TAG, "#updateChannel(..) called");
        if (channel != null) {

            boolean equals = channel.equals(this.channel);
            boolean playerNull = isPlayerNull();
            boolean isBufferingOrCanPlaying = isBuffering() || canPlayWithoutPrepare();
            boolean needToRestartPlayer = true;

            if (equals && !playerNull && isBufferingOrCanPlaying) {
                needToRestartPlayer = false;
            }

            //Handle mode changing while playing
            if (!needToRestartPlayer) {
                // The comparison uses a copy adjusted by updateStartoverBehavior, so the incoming
                // argument is not changed.
                Channel copy = Channel.copy(channel);
                updateStartoverBehavior(copy);

                if (this.channel != null) {

                    if (!copy.getLiveMode().equals(this.channel.getLiveMode())) {
                        showDialogBehaviorChanged();
                        needToRestartPlayer = true;
                    }

                    if (copy.getStartoverBehavior() == StartoverBehavior.INCREASING
                            && this.channel.getStartoverBehavior() == StartoverBehavior.CONSTANT) {
                        needToRestartPlayer = true;
                    }
                }
            }
            Log.d(TAG, "#updateChannel(), needToRestartPlayer = " + needToRestartPlayer);

            this.channel = Channel.copy(channel);
            updateStartoverBehavior(this.channel);

            if (needToRestartPlayer) {
                playLive(this.channel);
            } else if (!isPlayerNull()) {
                if (LiveMode.BASIC == this.channel.getLiveMode()) {
                    // For BASIC, play() re-seeks an idle ready player to the wall-clock point and
                    // does nothing while it is playing.
                    play();
                }
                initPlayingProgram();
                videoPlayer.updateUiInfo(getChannel(), getProgram(), getProgramSecond());
                scheduleMetadataUpdate();
            }
        }
    }

    /**
     * Additional check for single program in catch-up less-interact ui
     *
     * @param newChannel src channel
     * @param maybeForceStartCurrentProgram if true, a change of the current program also restarts the player
     */
    public void maybeChangeChannel(Channel newChannel, boolean maybeForceStartCurrentProgram) {
        // On restart, playLive is called; otherwise the player is kept and the program pair, UI,
        // metadata timer and controls are refreshed. Catchup channels take their pair from the
        // channel's catchup program.
        Log.d(TAG, "#maybeChangeChannel(..) called");

        boolean needRestartPlayer = isNeedRestartPlayer(newChannel, maybeForceStartCurrentProgram);
        Log.d(TAG, "#maybeChangeChannel(), needToRestartPlayer = " + needRestartPlayer);
        this.channel = Channel.copy(newChannel);
        updateStartoverBehavior(this.channel);

        if (needRestartPlayer) {
            playLive(this.channel);
        } else {
            // TODO refactor
            if (this.channel != null && this.channel.getLiveMode() == LiveMode.CATCHUP) {
                initCatchUpProgram();
            } else {
                initPlayingProgram();
            }
            videoPlayer.updateUiInfo(getChannel(), getProgram(), getProgramSecond());
            videoPlayer.initUiAfterPrepared(getChannel());
            scheduleMetadataUpdate();
            if (controlsManager != null) {
                controlsManager.onReadyToPlay();
            }
        }
    }

    /**
     * Same as maybeChangeChannel(newChannel, false).
     *
     * @param newChannel src channel
     */
    public void maybeChangeChannel(Channel newChannel) {
        maybeChangeChannel(newChannel, false);
    }

    /**
     * Unlike updateChannel, a restore in progress counts as active. A different catchup program,
     * or with checkProgram a different current program, also forces a restart. A change from
     * catchup to another mode restarts without the dialog.
     */
    private boolean isNeedRestartPlayer(Channel newChannel, boolean checkProgram) {
        boolean isChannelsEqual = newChannel.equals(this.channel);
        boolean isPlayerNull = isPlayerNull();
        boolean isBufferingOrPlaying = isBuffering() || canPlayWithoutPrepare();
        boolean duringRestoring = isRestoringPlaybackPosition;

        boolean needToRestartPlayer = true;

        if (isChannelsEqual && !isPlayerNull && (isBufferingOrPlaying || duringRestoring)) {
            needToRestartPlayer = false;
        }

        if (newChannel.getLiveMode() == LiveMode.CATCHUP
                && this.channel != null
                && this.channel.getLiveMode() == LiveMode.CATCHUP) {

            // |= keeps an earlier true result.
            needToRestartPlayer |= newChannel.getCatchupProgram().getId() != this.channel.getCatchupProgram().getId();
        }

        if (checkProgram && newChannel.equals(this.channel) && newChannel.getCurrentProgram(System.currentTimeMillis()) != null) {
            if (programs.first != null) {
                needToRestartPlayer |= programs.first.getId() != newChannel.getCurrentProgram(System.currentTimeMillis()).getId();
            }
        }

        //Handle mode changing while playing
        if (!needToRestartPlayer) {
            Channel copy = Channel.copy(newChannel);
            updateStartoverBehavior(copy);

            if (this.channel != null) {

                if (!copy.getLiveMode().equals(this.channel.getLiveMode())) {
                    if (this.channel.getLiveMode() != LiveMode.CATCHUP) {
                        showDialogBehaviorChanged();
                    }
                    needToRestartPlayer = true;
                }

                if (copy.getStartoverBehavior() == StartoverBehavior.INCREASING
                        && this.channel.getStartoverBehavior() == StartoverBehavior.CONSTANT) {
                    showDialogBehaviorChanged();
                    needToRestartPlayer = true;
                }
            }
        }
        return needToRestartPlayer;
    }


    /**
     * Resets every position-related field before choosing programs. Because the pair and the DVR
     * delay were just cleared, getPlayerCurrentTime resolves to the current normalized time. The
     * pair is therefore the program on air now, except for catchup, which uses the channel's
     * catchup program.
     */
    public void playLive(Channel channel) {
        Log.d(TAG, "playLive(channel)");
        this.channel = Channel.copy(channel);
        startFromProgress = PROGRAM_LIVE_TIME_POINT;
        standalonePlayerProgramProgress = null;
        programs = null;
        currentDvrDelay = 0L;
        setPauseTime(TimeManager.getInstance().getNormalizedTime());

        if (this.channel == null || this.channel.getStartoverBehavior() != StartoverBehavior.INCREASING) {
            if (this.channel != null && this.channel.getLiveMode() == LiveMode.CATCHUP) {
                initCatchUpProgram();
            } else {
                initPlayingProgram();
                checkForChannelUpdate();
            }
        } else {
            initPlayingProgram();
            checkForChannelUpdate();
            // After the current program is looked up, an increasing channel with no program
            // covering now becomes constant DVR.
            updateStartoverBehavior(this.channel);
        }

        if (this.channel != null) {
            playNew();
        } else {
            Log.e(TAG, "#playLive(..) failed: channel is null");
        }
    }

    /**
     * The view is told of a new playback only when a previous player exists. The UI and timer are
     * refreshed before the player is obtained. Only a new player needs play() to prepare it; a
     * reused one was already set up by restoreSavedPlayer.
     */
    private void playNew() {
        Log.d(TAG, "#playNew()");
        if (!isPlayerNull()) {
            videoPlayer.onPlayNew();
        } else {
            Log.d(TAG, "#playNew() player is [null]");
        }
        videoPlayer.updateUiInfo(getChannel(), getProgram(), getProgramSecond());
        scheduleMetadataUpdate();
        PlayerCreationType playerCreationType = createMediaPlayer();
        if (playerCreationType == PlayerCreationType.NEW_NOT_PREPARED) {
            play();
        }
    }

    /**
     * These three D-pad actions do nothing unless the current controls implement DPadSeekable.
     */
    public void skipForward() {
        if (controlsManager instanceof ControlsManager.DPadSeekable) {
            ((ControlsManager.DPadSeekable) controlsManager).rewindForward();
        }
    }

    public void skipBack() {
        if (controlsManager instanceof ControlsManager.DPadSeekable) {
            ((ControlsManager.DPadSeekable) controlsManager).rewindBack();
        }
    }

    public void resetFastRewind() {
        if (controlsManager instanceof ControlsManager.DPadSeekable) {
            ((ControlsManager.DPadSeekable) controlsManager).resetFastRewind();
        }
    }

    /**
     * Requests fresh channel data when the channel, current program or next program is unknown, or
     * when DataManager holds no unexpired channels.
     */
    private void checkForChannelUpdate() {
        if ((channel == null || programs == null || programs.first == null || programs.second == null)
                || !DataManager.getInstance(videoPlayer.getContext()).containUnexpiredChannels()) {

            videoPlayer.requestChannelsUpdate(true);
            Log.d(TAG, "#checkForChannelUpdate: request for channels update");
        }
    }

    /**
     * Catchup has no next program, so second is null. A channel without a program list leaves the
     * pair unchanged.
     */
    private void initCatchUpProgram() {
        if (channel != null && channel.getPrograms() != null) {
            programs = new Pair<>(channel.getCatchupProgram(), null);
        }
    }

    /**
     * Looks up the pair around the frame being played, so the result follows seeks and the DVR
     * delay.
     */
    private void initPlayingProgram() {
        if (channel != null) {
            long currentPlayerTime = getPlayerCurrentTime();
            programs = channel.getNearbyPrograms(currentPlayerTime);
        }
    }

    /**
     * Always cancels the pending refresh first, so at most one is queued; only constant-DVR
     * startover channels get a new one. The delay is 1 s after the current program's stop; a stop
     * at 21:00:00 with now 20:59:30 gives 31 000. Past that, the next program's start is used, or
     * the 60 s fallback.
     */
    private void scheduleMetadataUpdate() {
        stopMetadataUpdate();
        if (channel == null) {
            Log.e(TAG, "#scheduleMetadataUpdate() failed: channels is null");
        } else if (channel.getLiveMode() == LiveMode.STARTOVER &&
                channel.getStartoverBehavior() == StartoverBehavior.CONSTANT) {

            if (programs != null && programs.first != null) {
                long updateDelay = programs.first.getStop().getTime() - TimeManager.getInstance().getNormalizedTime() + 1000;

                if (updateDelay > 0) {
                    Log.d(TAG, "scheduleMetadataUpdate(), updateDelay#1 = " + updateDelay);
                    updateDataHandler.postDelayed(uiMetadataUpdater, updateDelay);
                    return;
                }
            }

            long playerCurrentTime = getPlayerCurrentTime();
            Program nextProgram = channel.getNextProgram(playerCurrentTime);

            if (nextProgram != null) {
                long updateDelay = nextProgram.getStart().getTime() - TimeManager.getInstance().getNormalizedTime() + 1000;
                Log.d(TAG, "scheduleMetadataUpdate(), updateDelay#2 = " + updateDelay);
                updateDataHandler.postDelayed(uiMetadataUpdater, updateDelay);
            } else {
                Log.d(TAG, "scheduleMetadataUpdate(), DEFAULT_METADATA_UPDATE_MILLS = " + DEFAULT_METADATA_UPDATE_MILLS);
                updateDataHandler.postDelayed(uiMetadataUpdater, DEFAULT_METADATA_UPDATE_MILLS);
            }
        }
    }

    private void stopMetadataUpdate() {
        Log.d(TAG, "stopMetadataUpdate");
        // Has no effect when nothing is pending.
        updateDataHandler.removeCallbacks(uiMetadataUpdater);
    }

    /**
     * Re-derives the program pair, updates the UI and reschedules itself, forming a chain that
     * runs until stopMetadataUpdate or a schedule that posts nothing.
     */
    private final Runnable uiMetadataUpdater = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "uiMetadataUpdater run");
            initPlayingProgram();
            videoPlayer.updateUiInfo(getChannel(), getProgram(), getProgramSecond());
            scheduleMetadataUpdate();
        }
    };

}
