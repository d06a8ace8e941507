/*
 * Drives playback on a Cast receiver through the companion library's VideoCastManager and keeps
 * local playback-position state. The play methods pass through startPlayingCastTask. For
 * increasing-startover or BASIC channels with a program, that step routes through
 * PlayCastTaskIncreasing: it reads timing data from the stream on a worker thread and shifts the
 * start position, then loads media on the main thread. Otherwise it calls runCast directly.
 * runCast builds a MediaInfo whose custom JSON carries the license URL, token, start position and
 * audio language, then onReady loads it. progressTime, realTimeOffset and isPaused track local
 * state between these calls, and the worker thread writes increasingPlaybackDateMills.
 */
package com.selsatia.golive.cast;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.selsatia.client.integrationlayer.api.AudioTrack;
import com.selsatia.golive.analytics.GAnalytics;
import com.selsatia.golive.cast.controls.CastControllerCatchup;
import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.model.BasToken;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.LiveMode;
import com.selsatia.golive.model.Pair;
import com.selsatia.golive.model.Program;
import com.selsatia.golive.model.StartoverBehavior;
import com.selsatia.golive.ui.player.VideoPlayerView;
import com.selsatia.golive.utils.Log;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CastPlayerWrap {
    private static final String TAG = CastPlayerWrap.class.getName();
    private static final String KEY_CUSTOM_DATA_STREAM_TYPE = "stream_type";
    private static final String KEY_CUSTOM_DATA_SENDER_VERSION = "senderVersion";
    private static final String KEY_CUSTOM_DATA_DATE = "date";
    private static final String CUSTOM_DATA_STREAM_TYPE_LIVE = "live";
    private static final String KEY_CUSTOM_DATA_LICENSE_URL = "licenseUrl";
    private static final String KEY_CUSTOM_DATA_ACCESS_TOKEN = "accessToken";
    private static final String KEY_CUSTOM_DATA_BAS_URL = "basUrl";
    private static final String KEY_CUSTOM_DATA_OPERATOR_ID = "operatorId";
    /**
     * Sent as the license URL or access token when DataManager has neither.
     */
    private static final String DEFAULT_CAST_KEY = "default";
    /**
     * Sent as the receiver name when the cast manager reports none.
     */
    private static final String DEFAULT_RECEIVER_NAME = "Chromecast";
    /**
     * Takes one string and one integer argument, filled in by getMediaInfo.
     */
    private static final String CUSTOM_DATA_SENDER_VERSION_FORMAT = "Widevine/%1$s(%2$d)";
    private static final String KEY_CUSTOM_START_POSITION = "startPosition";
    private static final String KEY_CUSTOM_DATA_RECEIVER_NAME = "receiverName";
    private static final String KEY_CUSTOM_DATA_AUDIO_TRACK_INFO = "audioTrack";
    /**
     * Custom message namespace used by selectAudioTrack to switch the receiver's audio language.
     */
    private static final String AUDIO_CHANNEL_NAMESPACE = "urn:x-cast:com.google.cast.golive.CastPlayer.AudioTrack";
    /**
     * Margin used by togglePlayback to decide a catchup stream has played to its end. Example:
     * duration 600000 and progress 598000 gives 598000 + 3000 = 601000, which exceeds the
     * duration, so resuming restarts the event.
     */
    private static final long CAST_PLAY_END_AHEAD_MS = 3000L;

    /**
     * Builds the custom-data JSON sent with each loadMedia call; the data parameter carries the
     * formatted date string. The base URL, operator id and audio language come from Settings at
     * call time, not from the channel.
     */
    private static JSONObject getCustomData(@NonNull Context context,
                                            @Nullable LiveMode liveMode,
                                            String castReceiverName,
                                            @Nullable Long startOverPosition,
                                            String licenseServerUrl,
                                            String accessToken,
                                            String data,
                                            String senderVersion,
                                            String operatorId) throws JSONException {
        JSONObject jsonObj = new JSONObject();

        jsonObj.put(KEY_CUSTOM_DATA_DATE, data);
        jsonObj.put(KEY_CUSTOM_DATA_SENDER_VERSION, senderVersion);
        jsonObj.put(KEY_CUSTOM_DATA_LICENSE_URL, licenseServerUrl);
        // JSONObject.put removes the key when the value is null, so a null start position leaves
        // startPosition out of the payload.
        jsonObj.put(KEY_CUSTOM_START_POSITION, startOverPosition);

        // Any mode except CATCHUP, including a null mode, marks the stream live; catchup omits the
        // key entirely.
        if (liveMode != LiveMode.CATCHUP) {
            jsonObj.put(KEY_CUSTOM_DATA_STREAM_TYPE, CUSTOM_DATA_STREAM_TYPE_LIVE);
        }
        jsonObj.put(KEY_CUSTOM_DATA_ACCESS_TOKEN, accessToken);
        jsonObj.put(KEY_CUSTOM_DATA_RECEIVER_NAME, castReceiverName != null ? castReceiverName : DEFAULT_RECEIVER_NAME);
        jsonObj.put(KEY_CUSTOM_DATA_BAS_URL, Settings.getInstance(context).getBackendBaseUrl());
        jsonObj.put(KEY_CUSTOM_DATA_OPERATOR_ID, operatorId);
        // Uses the stored audio language, or the disabled track's language code when none was
        // saved.
        jsonObj.put(KEY_CUSTOM_DATA_AUDIO_TRACK_INFO, buildAudioTrackInfo(Settings.getInstance(context).getAudioTrackLangCode(AudioTrack.DISABLED_TRACK.getLanguageCode())));

        return jsonObj;
    }

    @Nullable
    public static String getUrl(Channel channel, Program program) {
        String videoUrl = null;
        if (channel == null) {
            Log.e(TAG, "#getUrl() failed: channel is null");
            return null;
        }

        LiveMode liveMode = channel.getLiveMode();
        if (liveMode != null) {
            if (liveMode == LiveMode.CATCHUP && program != null) {
                videoUrl = program.getVideoUrlAndroid();
                Log.d(TAG, "URL program CATCHUP = " + videoUrl);
            } else if (liveMode == LiveMode.STARTOVER &&
                    channel.getStartoverBehavior() == StartoverBehavior.INCREASING &&
                    program != null) {
                videoUrl = program.getVideoUrlAndroid();
                Log.d(TAG, "URL program INCREASING = " + videoUrl);
            } else {
                videoUrl = channel.getVideoUrlAndroid();
                Log.d(TAG, "URL channel = " + videoUrl);
            }
        } else {
            videoUrl = channel.getVideoUrlAndroid();
            Log.d(TAG, "URL channel = " + videoUrl);
        }
        return videoUrl;
    }

    @Nullable
    public static Channel updateStartoverBehavior(@Nullable Channel channel) {
        if (channel != null) {
            // Increasing startover needs a program covering the current time. With no programs, or
            // none current now, the channel falls back to CONSTANT, so getUrl will then return the
            // channel URL.
            if (LiveMode.STARTOVER == channel.getLiveMode()
                    && StartoverBehavior.INCREASING == channel.getStartoverBehavior()
                    && (channel.getPrograms().isEmpty() || channel.getCurrentProgram(System.currentTimeMillis()) == null)) {
                channel.setStartoverBehavior(StartoverBehavior.CONSTANT);
                Log.d(TAG, "Changing behavior of the current channel to the CONSTANT DVR");
            }
        }
        return channel;
    }

    private VideoCastManager mCastManager;
    @Nullable
    private VideoPlayerView videoPlayerView;
    private Context context;
    private CastManagerInterface castManager;
    /**
     * Stays -1 until setProgressTime is called; togglePlayback's catchup end check and
     * getRealProgressTime read it.
     */
    private long progressTime = -1;
    /**
     * Written by PlayCastTaskIncreasing on its worker thread and read through the getters from
     * other threads, hence volatile. Starts as (-1, -1). A lookup result replaces it, and an
     * IOException leaves the previous pair.
     */
    private volatile Pair<Long, Long> increasingPlaybackDateMills = new Pair<>(-1L, -1L);
    private VideoCastConsumer castConsumer;
    /**
     * Updated by togglePlayback and checkPaused, and not by the receiver's own status changes.
     */
    private boolean isPaused;
    /**
     * Contains delta between current wall clock time and Cast start watching position
     */
    private long realTimeOffset;

    public CastPlayerWrap(CastManagerInterface castManager, Context context,
                          @Nullable VideoPlayerView videoPlayerView) {
        mCastManager = VideoCastManager.getInstance();
        this.videoPlayerView = videoPlayerView;
        this.context = context;
        this.castManager = castManager;
        // A single consumer bound to this wrapper; setCastConsumer and removeCastConsumer register
        // and unregister this same object.
        castConsumer = new VideoCastConsumer(context, castManager, this);
    }

    void incrementUiCounter() {
        mCastManager.incrementUiCounter();
    }

    public VideoCastManager getCastManager() {
        return mCastManager;
    }

    public VideoCastConsumer getCastConsumer() {
        return castConsumer;
    }

    void decrementUiCounter() {
        mCastManager.decrementUiCounter();
    }

    @Nullable
    MediaStatus getMediaStatus() {
        return mCastManager.getMediaStatus();
    }

    /**
     * The offset is recomputed only while remote media is playing, so a paused or idle receiver
     * keeps the last offset. Example: current time 1000000 and progress 400000 give an offset of
     * 600000.
     */
    public void setProgressTime(long progressTime) {
        Log.d(TAG, "setting progress time = " + progressTime);
        this.progressTime = progressTime;
        if (isRemoteMediaPlaying()) {
            realTimeOffset = System.currentTimeMillis() - progressTime;
        }
    }

    void setCastConsumer() {
        Log.d(TAG, "#setCastConsumer()");
        // Removing before adding means repeated calls leave exactly one registration.
        mCastManager.removeVideoCastConsumer(castConsumer);
        mCastManager.addVideoCastConsumer(castConsumer);
    }

    void removeCastConsumer() {
        Log.d(TAG, "#removeCastConsumer()");
        mCastManager.removeVideoCastConsumer(castConsumer);
    }

    public void setVideoPlayerView(@Nullable VideoPlayerView videoPlayerView) {
        this.videoPlayerView = videoPlayerView;
    }

    public long getRealTimeOffset() {
        return realTimeOffset;
    }

    /**
     * Pauses when remote media is playing; otherwise resumes, with special cases for catchup and
     * BASIC channels. Connection and cast failures are only logged, and isPaused keeps its old
     * value when that happens.
     */
    void togglePlayback() {
        try {
            if (mCastManager.isRemoteMediaPlaying()) {
                mCastManager.pause();
                isPaused = true;
            } else {
                // A failed duration lookup returns -1, which is below progressTime + 3000 for any
                // non-negative progress, so the catchup restart branch is taken then too.
                if (castManager.getChannel() != null
                        && castManager.getChannel().getLiveMode() == LiveMode.CATCHUP
                        && getMediaDuration() < progressTime + CAST_PLAY_END_AHEAD_MS) {
                    long safeEndPositionMS = 0;
                    if (castManager.getCastController() != null) {
                        // In CATCHUP mode the controller must be a CastControllerCatchup, or this
                        // cast throws ClassCastException. The restart position comes from the seek
                        // bar, and falls back to 0 when that position is itself within the end
                        // margin.
                        safeEndPositionMS = ((CastControllerCatchup) castManager.getCastController()).getEventProgressBySeekBar();
                        if (safeEndPositionMS >= getMediaDuration() - CAST_PLAY_END_AHEAD_MS) {
                            safeEndPositionMS = 0;
                        }
                    }

                    Log.d(TAG, "restart catchup event with " + safeEndPositionMS + " position");
                    play(castManager.getChannel(), castManager.getProgram(), safeEndPositionMS, false);
                }
                // CATCHUP is not BASIC, so after a catchup restart the else branch also calls
                // mCastManager.play(). A BASIC channel instead reloads at the current wall-clock
                // time; with a program this goes through the increasing lookup.
                if (castManager.getChannel() != null && castManager.getChannel().getLiveMode() == LiveMode.BASIC) {
                    play(castManager.getChannel(), castManager.getProgram(), System.currentTimeMillis(), false);
                } else {
                    mCastManager.play();
                }
                isPaused = false;
            }
        } catch (TransientNetworkDisconnectionException | NoConnectionException | CastException e) {
            Log.e(TAG, "togglePlayback() failed: ", e);
        }
    }

    public void stop() {
        try {
            mCastManager.stop();
        } catch (TransientNetworkDisconnectionException | NoConnectionException | CastException e) {
            Log.e(TAG, "stop() failed: ", e);
        }
    }

    /**
     * Negative positions are only logged. The analytics seek event is recorded only when the
     * library call did not throw.
     */
    public void seek(long position) {
        Log.d(TAG, "seek() called with: position = [" + position + "]");
        if (position >= 0) {
            try {
                mCastManager.seek(position);
                GAnalytics.getInstance().onPlaybackSeek();
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                Log.e(TAG, "seek() failed: ", e);
            }
        } else {
            Log.e(TAG, "seek failed: position < 0");
        }
    }

    /**
     * Same rules as seek(long); the callback goes to the library and receives the receiver's
     * result.
     */
    public void seek(long position, ResultCallback<RemoteMediaPlayer.MediaChannelResult> callback) {
        Log.d(TAG, "seek() called with: position = [" + position + "]");
        if (position >= 0) {
            try {
                mCastManager.seek(position, callback);
                GAnalytics.getInstance().onPlaybackSeek();
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                Log.e(TAG, "seek() failed: ", e);
            }
        } else {
            Log.e(TAG, "seek failed: position < 0");
        }
    }

    String getCastName() {
        return mCastManager.getDeviceName();
    }

    void disconnect() {
        mCastManager.disconnect();
    }

    /**
     * Connection failures are reported as not playing.
     */
    boolean isRemoteMediaPlaying() {
        boolean value = false;
        try {
            value = mCastManager.isRemoteMediaPlaying();
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            Log.e(TAG, "isRemoteMediaPlaying failed: ", e);
        }
        return value;
    }

    /**
     * Returns -1 when the receiver cannot be reached, which callers comparing durations must allow
     * for.
     */
    public long getMediaDuration() {
        long value = -1;
        try {
            value = mCastManager.getMediaDuration();
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            Log.e(TAG, "getMediaDuration failed: ", e);
        }
        return value;
    }

    public long getCurrentMediaPosition() {
        long value = -1;
        try {
            value = mCastManager.getCurrentMediaPosition();
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            Log.e(TAG, "getCurrentMediaPosition failed: ", e);
        }
        return value;
    }

    /**
     * startTime is in milliseconds. Increasing-startover and BASIC channels get the stream-based
     * start adjustment here.
     */
    public void play(Channel channel, Program program, long startTime, boolean paused) {
        Log.d(TAG, "CastPlayerWrap play, create progress = " + startTime);
        startPlayingCastTask(channel, program, startTime, paused, true);
    }

    /**
     * Loads directly without the stream lookup. The log line dereferences both channel and
     * program, so neither may be null.
     */
    public void playWithoutPlaybackCalculation(Channel channel,
                                               Program program,
                                               long startTime,
                                               boolean paused) {
        Log.d(TAG, "#playWithoutPlaybackCalculation channel id = " + channel.getId()
                + ", program id = " + program.getId() + ", progress = " + startTime);
        startPlayingCastTask(channel, program, startTime, paused, false);
    }

    /**
     * channel must be non-null. Example: STARTOVER with INCREASING behavior, a program and the
     * flag set goes through the background task. STARTOVER with CONSTANT behavior, or any call
     * with a null program, loads at once.
     */
    private void startPlayingCastTask(Channel channel,
                                      Program program,
                                      long startTime,
                                      boolean paused,
                                      boolean isProgramStartCalculate) {
        if (((channel.getLiveMode() == LiveMode.STARTOVER &&
                channel.getStartoverBehavior() == StartoverBehavior.INCREASING)
                || channel.getLiveMode() == LiveMode.BASIC)
                && isProgramStartCalculate && program != null) {
            new PlayCastTaskIncreasing(channel, program, startTime, paused).execute();
        } else {
            runCast(channel, program, startTime, paused);
        }
    }

    private void runCast(Channel channel, Program program, long startTime, boolean paused) {
        if (videoPlayerView != null) {
            videoPlayerView.showLoading(true);
        }
        // getMediaInfo takes seconds for the custom-data startPosition, while onReady receives
        // milliseconds. Example: 90500 ms becomes 90 in the JSON and stays 90500 for loadMedia.
        MediaInfo mediaInfo = getMediaInfo(channel, program, startTime / 1000);
        if (mediaInfo != null) {
            onReady(mediaInfo, !paused, startTime);
        } else {
            Log.e(TAG, "PlayCastTask failed: mediaInfo is null");
        }
    }

    private void onReady(MediaInfo media, boolean autoPlay, long startPoint) {
        try {
            Log.d(TAG, "mCastManager.loadMedia, mediaInfo.contentId = " + media.getContentId()
                    + ", startPoint, mills = " + startPoint);
            // startPoint is passed in milliseconds as the receiver's initial position. If
            // loadMedia throws, the catch below skips the playback-flag reset and icon update.
            mCastManager.loadMedia(media, autoPlay, startPoint);
            // Clears the manager's started flag for each new load.
            castManager.setPlaybackStarted(false);
            if (videoPlayerView != null) {
                // The player icon reflects the requested state rather than the receiver's reported
                // state.
                if (autoPlay) {
                    videoPlayerView.setImageResourcePlaying();
                } else {
                    videoPlayerView.setImageResourcePaused();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exception load view e = ", e);
        }
    }

    public boolean isCastConnected() {
        return mCastManager.isConnected();
    }

    /**
     * Returns null when the channel is missing or getUrl finds no URL. A JSONException leaves
     * customData null, and the MediaInfo is still built without it.
     */
    private MediaInfo getMediaInfo(Channel channel, Program program, long startTimeSeconds) {
        JSONObject customData = null;
        if (channel == null) {
            Log.e(TAG, "#getMediaInfo(..) failed: channel is null");
            return null;
        }
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        // The title comes from the program when there is one, otherwise from the channel name.
        if (program != null) {
            movieMetadata.putString(MediaMetadata.KEY_TITLE, program.getTitle());
        } else {
            movieMetadata.putString(MediaMetadata.KEY_TITLE, channel.getName());
        }
        String urlPath = getUrl(channel, program);
        if (urlPath == null) {
            Log.e(TAG, "#getMediaInfo(..) failed: url is null");
            return null;
        }
        String imUrl = channel.getLogoImageUrl();
        // A logo is attached only when the URL is non-empty.
        if (imUrl != null && !imUrl.isEmpty()) {
            movieMetadata.addImage(new WebImage(Uri.parse(imUrl)));
        }

        try {
            Log.d(TAG, "getMediaInfo(), Start time seconds = " + startTimeSeconds);
            String licenseServerUrl = DataManager.getInstance(context).getLicenseServerUrl();
            if (licenseServerUrl == null || licenseServerUrl.isEmpty()) {
                licenseServerUrl = DEFAULT_CAST_KEY;
                Log.w(TAG, "getCustomData: licenseUrl is null, using default value");
            }
            String accessToken;
            BasToken accessTokenVO = DataManager.getInstance(context).getSavedBasToken();
            if (accessTokenVO != null) {
                accessToken = accessTokenVO.token;
            } else {
                accessToken = DEFAULT_CAST_KEY;
                Log.e(TAG, "getCustomData: access token is null, using default value");
            }
            // Formats the current local time with a numeric zone offset; Locale.US keeps digits
            // and field formatting independent of the device locale.
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Calendar.getInstance().getTime());
            String senderVersion = String.format(Locale.US, CUSTOM_DATA_SENDER_VERSION_FORMAT, "2.186.5566", 5566);
            String operatorId = Settings.getInstance(context).getOperatorId();
            customData = getCustomData(context, channel.getLiveMode(), castManager.getCastName(), startTimeSeconds, licenseServerUrl, accessToken, date, senderVersion, operatorId);
        } catch (JSONException e) {
            Log.e(TAG, "#getMediaInfo.getCustomData() failed:", e);
        }

        // Built with STREAM_TYPE_NONE and a DASH content type for every channel mode; live versus
        // catchup is signalled only through the custom data.
        return new MediaInfo.Builder(urlPath)
                .setStreamType(MediaInfo.STREAM_TYPE_NONE)
                .setContentType("application/dash+xml")
                .setCustomData(customData)
                .setMetadata(movieMetadata)
                .build();

    }

    /**
     * Returns null when the receiver cannot be reached.
     */
    String getCurrentMediaUrl() {
        String url = null;
        try {
            url = mCastManager.getRemoteMediaUrl();
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            Log.e(TAG, "#getCurrentMediaUrl() failed: ", e);
        }
        return url;
    }

    /**
     * The last value given to setProgressTime, or -1 if it was never set.
     */
    long getRealProgressTime() {
        return progressTime;
    }

    int getIdleReason() {
        return mCastManager.getIdleReason();
    }

    public boolean isPaused() {
        return isPaused;
    }

    /**
     * On a connection failure isPaused keeps its previous value.
     */
    public void checkPaused() {
        try {
            isPaused = mCastManager.isRemoteMediaPaused();
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            Log.e(TAG, "#checkPaused() failed: No connection to cast; e = ", e);
        }
    }

    /**
     * Returns null both when no remote media is loaded and when the connection fails.
     */
    @Nullable
    public List<MediaTrack> getMediaTracks() {
        try {
            if (mCastManager.getRemoteMediaInformation() == null) {
                return null;
            }
            return mCastManager.getRemoteMediaInformation().getMediaTracks();
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            Log.e(TAG, "#getMediaTracks() failed: No connection to cast; e = ", e);
            return null;
        }
    }

    public long[] getSelectedTracks() {
        return mCastManager.getActiveTrackIds();
    }

    /**
     * Sends the same JSON shape that getCustomData embeds, so switching tracks mid-playback and
     * starting a load use one format.
     */
    public void selectAudioTrack(AudioTrack audioTrack) {
        try {
            mCastManager.sendDataMessage(AUDIO_CHANNEL_NAMESPACE, buildAudioTrackInfo(audioTrack.getLanguageCode()));
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            Log.e(TAG, "#selectAudioTrack() failed: No connection to cast; e = ", e);
        }
    }

    /**
     * The language code is inserted without escaping, so it must contain no quote or backslash for
     * valid JSON. Example: "en" yields {"langISO":"","matchISOLangs":["en"],"langName":""}.
     */
    private static String buildAudioTrackInfo(String language) {
        return "{\"langISO\":\"\",\"matchISOLangs\":[\"" + language + "\"],\"langName\":\"\"}";
    }

    /**
     * The first value of the last stored lookup, or -1 before any task has stored one.
     */
    public long getIncreasingPlaybackDateMills() {
        return increasingPlaybackDateMills.first;
    }

    public long getIncreasingStartTimeMills() {
        return increasingPlaybackDateMills.second;
    }

    /**
     * Inner class rather than static, so it can update the outer realTimeOffset and
     * increasingPlaybackDateMills and call runCast.
     */
    private class PlayCastTaskIncreasing extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the requested start in milliseconds; doInBackground may replace it with the
         * position inside the stream.
         */
        long castPlayerStartProgressMills;
        protected Channel channel;
        private Program program;
        /**
         * The task's own paused request, separate from the outer isPaused field.
         */
        private boolean isPaused;

        PlayCastTaskIncreasing(@NonNull Channel channel,
                               @NonNull Program program,
                               long castPlayerStartProgressMills,
                               boolean isPaused) {
            Log.d(TAG, "PlayCastTaskIncreasing is running, timeOfEventToStart = " +
                    castPlayerStartProgressMills);
            this.castPlayerStartProgressMills = castPlayerStartProgressMills;
            this.channel = channel;
            this.program = program;
            this.isPaused = isPaused;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the lookup, so the loading indicator appears while
            // the network work is in progress.
            if (videoPlayerView != null) {
                videoPlayerView.showLoading(true);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                increasingPlaybackDateMills = IncreasingStreamHelper.getPlaybackDateMills(program.getVideoUrlAndroid(), program.getStart());
                if (increasingPlaybackDateMills.first == -1) {
                    Log.e(TAG, "PlayCastTaskIncreasing#doInBackground: increasingPlaybackDateMills == -1");
                    return null;
                }
            } catch (IOException e) {
                Log.e(TAG, "doInBackground failed. ", e);
                return null;
            }
            Log.d(TAG, "PlayCastTaskIncreasing result: parsedAvailabilityStart = " +
                    increasingPlaybackDateMills.first + " with (parsedAvailabilityStart+firstChunkTimeOffset) = " +
                    increasingPlaybackDateMills.second);

            /**
             * Calculating start time, that needs to be set in Cast by multicast protocol
             */
            castPlayerStartProgressMills = castPlayerStartProgressMills - program.getStart().getTime() +
                    increasingPlaybackDateMills.second - increasingPlaybackDateMills.first;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread even after a failed lookup, so the media then loads at the
            // unadjusted start time. The offset is computed from the same value passed to runCast.
            realTimeOffset = System.currentTimeMillis() - castPlayerStartProgressMills;
            runCast(channel, program, castPlayerStartProgressMills, isPaused);
        }
    }
}
