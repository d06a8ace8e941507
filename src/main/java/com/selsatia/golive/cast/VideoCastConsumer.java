/*
 * Handles Cast companion library callbacks, keeping the local player screen, the
 * CastManagerInterface state and analytics in step with the receiver. On application connect it
 * takes the channel, program and position from the local player, starts the same content on the
 * cast device through CastPlayerWrap, and tears down the local player. Status updates are acted on
 * only while the receiver's media URL matches the URL built for the current channel and program.
 * They drive the loading indicator, the play and pause icons, playback analytics, a delayed
 * nudge-seek when buffering stalls, and a restart near the end of a finished catchup event.
 */
package com.selsatia.golive.cast;

import android.content.Context;
import android.os.Handler;

import com.selsatia.golive.analytics.GAnalytics;
import com.selsatia.golive.analytics.events.EvPlaybackStarted;
import com.selsatia.golive.cast.controls.CastControllerCatchup;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.LiveMode;
import com.selsatia.golive.model.Program;
import com.selsatia.golive.player.PlayerHolder;
import com.selsatia.golive.ui.player.VideoPlayerView;
import com.selsatia.golive.utils.Log;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.util.concurrent.atomic.AtomicBoolean;

public class VideoCastConsumer extends VideoCastConsumerImpl {

    private static final String TAG = VideoCastConsumer.class.getName();
    private Context context;
    private CastManagerInterface castManager;
    private CastPlayerWrap castPlayerWrap;
    /**
     * Holds the last bitrate received as a data message (-1 when unparseable); it is re-sent to
     * analytics each time a playback start is reported.
     */
    private long bitrateCachedValue;
    /**
     * Holds the playing state last reported to analytics. It is reset to false wherever
     * onPlaybackComplete is sent, so the next PLAYING update produces a fresh start event.
     */
    private boolean lastIsPlaybackPlaying;
    /**
     * A Handler built with the no-argument constructor binds to the looper of the constructing
     * thread, so this object must be created on a thread with a Looper; drmSeek runs on that
     * thread.
     */
    private Handler stateHandler = new Handler();
    /**
     * Set to false while buffering or paused and to true on PLAYING, so a drmSeek that fires after
     * playback resumed does nothing.
     */
    private AtomicBoolean isPlayingForSeek = new AtomicBoolean(true);
    /**
     * Posted 15 s after a buffering update; if playback has still not resumed, it moves the
     * position forward by 100 ms. Errors from the seek are only logged.
     */
    Runnable drmSeek = new Runnable() {
        @Override
        public void run() {
            if (!isPlayingForSeek.get()) {
                try {
                    Log.e(TAG, "playerIdleStateSeeking");
                    playerIdleStateSeeking();
                } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                    Log.e(TAG, "Can't perform seeking; e = ", e);
                }
            }
        }
    };
    /**
     * Set from the media duration when a catchup channel loads; checkIsCatchupEventEnded uses it
     * once and then zeroes it, so a second FINISHED idle does not restart playback again.
     */
    private long catchupDuration = 0;

    public VideoCastConsumer(Context context, CastManagerInterface castManager, CastPlayerWrap castPlayerWrap) {
        super();
        this.context = context;
        this.castManager = castManager;
        this.castPlayerWrap = castPlayerWrap;
    }

    @Override
    public void onMediaLoadResult(int statusCode) {
        super.onMediaLoadResult(statusCode);

        Log.d(TAG, "#onMediaLoadResult(), statusCode = " + statusCode);
        // Controls are recreated and the timer restarted whatever statusCode is, including failure
        // codes.
        castManager.createNewControls();
        castManager.restartControlsTimer();

        if(getVideoPlayerView() != null) {
            getVideoPlayerView().initUiAfterPrepared(castManager.getChannel());
            // The duration is recorded only for catchup channels and only when a player view
            // exists; without it, the end-of-event restart logs an error instead.
            if (castManager.getChannel() != null && castManager.getChannel().getLiveMode() == LiveMode.CATCHUP) {
                catchupDuration = castPlayerWrap.getMediaDuration();
                Log.d(TAG, "onMediaLoadResult; catchupDuration = " + catchupDuration);
            }
        } else {
            Log.e(TAG, "onMediaLoadResult failed: videoPlayerView is null");
        }
    }

    private VideoPlayerView getVideoPlayerView() {
        return castManager.getVideoPlayerView();
    }

    @Override
    public void onFailed(int resourceId, int statusCode) {
        Log.d(TAG, "onFailed, status code = " + statusCode);
        String reason = "Not Available";
        // A resourceId of 0 or less, or a missing context, leaves the generic "Not Available"
        // reason; every failure is counted as a playback error and ends the session.
        if (resourceId > 0 && context != null) {
            reason = context.getString(resourceId);
        }

        GAnalytics.getInstance().onPlaybackError();
        Log.e(TAG, "Action failed, reason:  " + reason + ", status code: " + statusCode);
        castManager.disconnect();
    }

    @Override
    public void onApplicationConnectionFailed(int errorCode) {
        Log.d(TAG, "onApplicationConnectionFailed, status code = " + errorCode);
    }

    @Override
    public void onApplicationStopFailed(int errorCode) {
        Log.d(TAG, "onApplicationStopFailed, status code = " + errorCode);
        // Unlike a failed connection, a failed stop also disconnects.
        castManager.disconnect();
    }

    @Override
    public void onDataMessageSendFailed(int errorCode) {
        Log.d(TAG, "onDataMessageSendFailed, status code = " + errorCode);
    }

    @Override
    public void onRemoteMediaPlayerStatusUpdated() {
        super.onRemoteMediaPlayerStatusUpdated();

        String currentRemoteUrl = castPlayerWrap.getCurrentMediaUrl();
        // A null wrapUrl or any mismatch with the receiver's URL sends the update to the else
        // branch, which treats it as playback completion instead of updating the UI.
        String wrapUrl = CastPlayerWrap.getUrl(castManager.getChannel(), castManager.getProgram());
        MediaStatus mediaStatus = castPlayerWrap.getMediaStatus();
        if(mediaStatus == null) {
            Log.e(TAG, "onRemoteMediaPlayerStatusUpdated failed: mediaStatus is null");
            return;
        }

        int playerState = mediaStatus.getPlayerState();
        logState(playerState);

        if(wrapUrl != null && wrapUrl.equals(currentRemoteUrl)) {
            castManager.setPlayerState(playerState);
            // PLAYING and PAUSED hide the loader; IDLE and other states leave it as it is.
            if (playerState == MediaStatus.PLAYER_STATE_BUFFERING) {
                if (getVideoPlayerView() != null) {
                    getVideoPlayerView().showLoading(true);
                }
            } else if (playerState == MediaStatus.PLAYER_STATE_PLAYING || playerState == MediaStatus.PLAYER_STATE_PAUSED) {
                if (getVideoPlayerView() != null) {
                    getVideoPlayerView().showLoading(false);
                }
            }

            if (playerState == MediaStatus.PLAYER_STATE_IDLE) {
                // The finished-catchup check runs before the playback-started flag is cleared.
                checkIsCatchupEventEnded();
                castManager.setPlaybackStarted(false);
            }

            VideoPlayerView videoPlayerView = getVideoPlayerView();
            if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
                castManager.setPlaybackStarted(true);
                isPlayingForSeek.set(true);
                // Cancels any pending nudge-seek because playback has resumed.
                stateHandler.removeCallbacks(drmSeek);
                if(videoPlayerView != null) {
                    videoPlayerView.setImageResourcePlaying();
                }
                sendPlaybackAnalytics(true);
            } else if (playerState == MediaStatus.PLAYER_STATE_PAUSED) {
                isPlayingForSeek.set(false);
                // The paused icon is shown only once playback has started, so a pause before the
                // first play keeps the current icon.
                if(videoPlayerView != null && castManager.isPlaybackStarted()) {
                    videoPlayerView.setImageResourcePaused();
                }
                sendPlaybackAnalytics(false);
            }

            // while buffering, schedule a small seek in case playback does not resume
            if (playerState == MediaStatus.PLAYER_STATE_BUFFERING) {
                isPlayingForSeek.set(false);
                // Removing before posting keeps at most one pending nudge: repeated buffering
                // updates restart the 15 s window instead of stacking seeks.
                stateHandler.removeCallbacks(drmSeek);
                stateHandler.postDelayed(drmSeek, 15000);
            }
        } else {
            Log.d(TAG, "#onRemoteMediaPlayerStatusUpdated(); skipping event: wrapUrl not equals with currentRemoteUrl");
            GAnalytics.getInstance().onPlaybackComplete();
            // Cleared so that a later PLAYING on the expected URL reports a new playback start.
            lastIsPlaybackPlaying = false;
        }
    }

    /**
     * When a catchup channel goes idle because the media finished, replays from 2 s before the
     * end; for example, a duration of 3,600,000 ms restarts at 3,598,000. The controller must be a
     * CastControllerCatchup here, or the cast throws.
     */
    private void checkIsCatchupEventEnded() {
        if (castPlayerWrap.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED &&
                castManager.getChannel() != null && castManager.getChannel().getLiveMode() == LiveMode.CATCHUP) {
            Channel channel = castManager.getChannel();
            if (catchupDuration > 0) {
                CastControllerCatchup catchupControls = (CastControllerCatchup) castManager.getCastController();
                if (catchupControls != null) {
                    catchupControls.onEventEnd();
                    long playStartFrom = catchupDuration - 2000;
                    catchupDuration = 0;
                    // The final true fills the same argument that onApplicationConnected takes
                    // from isPaused().
                    castPlayerWrap.play(channel, castManager.getProgram(), playStartFrom, true);
                }
            } else {
                Log.e(TAG, "When a catchup event is finishing, duration = " + catchupDuration);
            }
        }
    }

    /**
     * Reports only changes of state: the sequence PLAYING, PLAYING, PAUSED sends one start event
     * and one pause event. A start with no channel or program updates lastIsPlaybackPlaying but
     * sends nothing.
     */
    private void sendPlaybackAnalytics(boolean isPlaying) {
        if (lastIsPlaybackPlaying != isPlaying) {
            lastIsPlaybackPlaying = isPlaying;

            if (isPlaying) {
                Channel channel = castManager.getChannel();
                Program program = castManager.getProgram();

                if (channel == null || program == null) {
                    Log.d(TAG, "onPlaybackStarted GA event not sent: channel or program is null");
                } else {
                    GAnalytics.getInstance().onPlaybackStarted(
                            new EvPlaybackStarted(channel.getId(), program.getStart(), program.getStop(), channel.getLiveMode()));
                    GAnalytics.getInstance().onBitrateChanged(bitrateCachedValue);
                }
            } else {
                GAnalytics.getInstance().onPlaybackPaused();
            }
        }
    }

    private void logState(int playerState) {
        if (playerState == MediaStatus.PLAYER_STATE_BUFFERING) {
            Log.d(TAG, "player state = PLAYER_STATE_BUFFERING");
        } else if (playerState == MediaStatus.PLAYER_STATE_IDLE) {
            Log.d(TAG, "player state = PLAYER_STATE_IDLE");
        } else if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            Log.d(TAG, "player state = PLAYER_STATE_PLAYING");
        } else if (playerState == MediaStatus.PLAYER_STATE_PAUSED) {
            Log.d(TAG, "player state = PLAYER_STATE_PAUSED");
        } else {
            Log.d(TAG, "player state other, state " + playerState);
        }
    }

    /**
     * Moves the position 100 ms past its current value; a position of 0 or less is left alone.
     */
    public void playerIdleStateSeeking() throws TransientNetworkDisconnectionException, NoConnectionException {
        long _position = castPlayerWrap.getCurrentMediaPosition();
        Log.d(TAG, "current position = " + _position);
        if(_position > 0) {
            castPlayerWrap.seek(_position + 100);
        }
    }

    @Override
    public void onDataMessageReceived(String message) {
        super.onDataMessageReceived(message);

        Log.d(TAG, "onDataMessageReceived, msg = " + message);
        long result;
        try {
            // The receiver's message is expected to be a decimal bitrate; any other text is stored
            // and reported as -1.
            result = Long.parseLong(message);
        } catch (NumberFormatException e) {
            Log.e(TAG, "onDataMessageReceived failed: long parsing exception");
            result = -1;
        }

        bitrateCachedValue = result;
        GAnalytics.getInstance().onBitrateChanged(result);
    }

    @Override
    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
        Log.d(TAG, "#onApplicationConnected() wasLaunched = " + wasLaunched);

        VideoPlayerView videoPlayerView = getVideoPlayerView();
        if(videoPlayerView != null) {
            // The local player's channel decides the outcome: with a channel, playback moves to
            // the receiver; without one, a freshly launched application is disconnected, and a
            // rejoined session (wasLaunched false) is left alone.
            Channel channel = videoPlayerView.getChannelFromExo();
            if (channel != null) {
                // Ends the local playback session in analytics before casting starts, and resets
                // the edge state so the cast's first PLAYING is reported.
                GAnalytics.getInstance().onPlaybackComplete();
                lastIsPlaybackPlaying = false;

                LiveMode liveMode = channel.getLiveMode();
                Log.d(TAG, "onApplicationConnected: Live mode = " + liveMode.name());
                castManager.setChannel(channel);
                Program program = videoPlayerView.getProgramFromExo();
                castManager.setProgram(program);

                // The meaning of the start point depends on the live mode; see getStartProgress.
                long startPoint = getStartProgress(channel, videoPlayerView);

                Log.d(TAG, "#onApplicationConnected start point = " + startPoint);
                boolean paused = videoPlayerView.isPaused();
                castPlayerWrap.play(channel, program, startPoint, paused);

                // The local player is destroyed only after play has been called with its position
                // and paused state.
                videoPlayerView.destroyPlayer();
                PlayerHolder.destroyPlayer();

                videoPlayerView.showCastScreen(true);
                videoPlayerView.maybeShowFullscreenControls(false);

            } else if (wasLaunched) {
                Log.e(TAG, "channel is null");
                castPlayerWrap.disconnect();
            }
        } else {
            Log.e(TAG, "onApplicationConnected failed: videoPlayerView is null");
        }
    }

    /**
     * NONE gives 0; INCREASING startover and CATCHUP give the local player's progress; CONSTANT
     * startover and BASIC give the current wall-clock time. Any unmatched mode or behaviour
     * reaches the same log and returns 0, as a null channel does.
     */
    private long getStartProgress(Channel channel, VideoPlayerView videoPlayerView) {
        if (channel != null) {
            switch (channel.getLiveMode()) {
            case STARTOVER:
                switch (channel.getStartoverBehavior()) {
                case NONE:
                    return 0;
                case INCREASING:
                    return videoPlayerView.getProgressTime();
                case CONSTANT:
                    return System.currentTimeMillis();
                default:
                    break;
                }

                break;
            case BASIC:
                return System.currentTimeMillis();
            case CATCHUP:
                return videoPlayerView.getProgressTime();
            default:
                break;
            }
        }

        Log.e(TAG, "#getStartProgress() failed: channel = null");
        return 0;
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "onDisconnected");

        // Cancels any pending nudge-seek so it cannot run after the session has ended.
        stateHandler.removeCallbacks(drmSeek);
        castManager.onDisconnected();
        GAnalytics.getInstance().onPlaybackComplete();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e(TAG, "onConnectionSuspended");

    }

    @Override
    public void onConnectivityRecovered() {
        Log.e(TAG, "onConnectivityRecovered");
    }

    @Override
    public void onCastAvailabilityChanged(boolean castPresent) {
        Log.e(TAG, "onCastAvailabilityChanged");
    }



}
