// Stand-in for the Cast Companion Library's VideoCastManager (the library is not served). No Cast
// device is reached: there is one pretend device, which a route button click connects to (a
// second click disconnects). While connected it keeps what loadMedia hands it and plays it on a
// clock: play/pause/stop/seek change its MediaStatus.PLAYER_STATE_* state and position, which the
// getters report. Like a receiver, it loads an item by reading its DASH manifest (the content id)
// on a background thread: a static manifest's mediaPresentationDuration becomes the media
// duration, a live (dynamic) one has none (-1); an unreadable manifest fails the load.
// Consumers are told of each change on the main thread, after the call returns.
// Calls that declare NoConnectionException throw it while no device is connected.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;
import android.view.View;

import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.android.libraries.cast.companionlibrary.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class VideoCastManager {

    private static final String TAG = "VideoCastManager";
    private static final String DEVICE_NAME = "Pretend Cast Device";

    private static VideoCastManager instance;

    private final CastConfiguration configuration;
    private final MediaRouteSelector routeSelector = new MediaRouteSelector.Builder()
            .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
            .build();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<VideoCastConsumerImpl> consumers = new CopyOnWriteArraySet<>();
    private int uiCounter;

    // The pretend device. sessionId is null while disconnected.
    private String sessionId;
    private MediaInfo mediaInfo;
    // The loaded item's length in ms as its manifest gives it, -1 for a live stream.
    private long duration = -1;
    // Counts loads, so that only the latest one in flight completes.
    private int loadCount;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    // Position in ms at positionTakenAt (SystemClock.elapsedRealtime()); it advances while playing.
    private long position;
    private long positionTakenAt;

    private VideoCastManager(CastConfiguration configuration) {
        this.configuration = configuration;
    }

    public static synchronized VideoCastManager initialize(Context context, CastConfiguration configuration) {
        if (instance == null) {
            instance = new VideoCastManager(configuration);
        }
        return instance;
    }

    /**
     * Before initialize() (the app skips it under JUnit) the manager is made here with a default
     * configuration instead of failing, so CastManager and its players work either way.
     */
    public static synchronized VideoCastManager getInstance() {
        if (instance == null) {
            LogUtils.LOGD(TAG, "getInstance() before initialize(); using a default configuration");
            instance = new VideoCastManager(new CastConfiguration.Builder(null).build());
        }
        return instance;
    }

    public synchronized void incrementUiCounter() {
        uiCounter++;
    }

    public synchronized void decrementUiCounter() {
        if (uiCounter > 0) {
            uiCounter--;
        }
    }

    public void addVideoCastConsumer(VideoCastConsumerImpl listener) {
        if (listener != null) {
            consumers.add(listener);
        }
    }

    public void removeVideoCastConsumer(VideoCastConsumerImpl listener) {
        consumers.remove(listener);
    }

    public MediaRouteSelector getMediaRouteSelector() {
        return routeSelector;
    }

    /**
     * Gives the button this manager's selector and its click action: connect to the pretend
     * device, or disconnect when already connected. Nothing happens while the button's selector
     * is empty.
     */
    public void addMediaRouterButton(MediaRouteButton button) {
        button.setRouteSelector(routeSelector);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((MediaRouteButton) view).getRouteSelector().isEmpty()) {
                    return;
                }
                if (isConnected()) {
                    disconnect();
                } else {
                    connect();
                }
            }
        });
    }

    private void connect() {
        final String newSessionId;
        synchronized (this) {
            if (sessionId != null) {
                return;
            }
            sessionId = UUID.randomUUID().toString();
            newSessionId = sessionId;
            mediaInfo = null;
            setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_NONE, 0);
        }
        LogUtils.LOGD(TAG, "connected to " + DEVICE_NAME + ", application " + configuration.applicationId
                + ", session " + newSessionId);
        notifyConsumers(new ConsumerCall() {
            @Override
            public void call(VideoCastConsumerImpl consumer) {
                // The pretend device cannot give ApplicationMetadata (no public constructor).
                consumer.onApplicationConnected(null, newSessionId, false);
            }
        });
    }

    public void disconnect() {
        synchronized (this) {
            if (sessionId == null) {
                return;
            }
            sessionId = null;
            mediaInfo = null;
            loadCount++;
            setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_NONE, 0);
        }
        LogUtils.LOGD(TAG, "disconnected from " + DEVICE_NAME);
        notifyConsumers(new ConsumerCall() {
            @Override
            public void call(VideoCastConsumerImpl consumer) {
                consumer.onDisconnected();
            }
        });
    }

    public synchronized boolean isConnected() {
        return sessionId != null;
    }

    public synchronized String getDeviceName() {
        return isConnected() ? DEVICE_NAME : null;
    }

    /**
     * While the manifest is read the device reports the new item as BUFFERING; then it plays (or
     * pauses) from the position and the consumers get onMediaLoadResult(SUCCESS). A manifest that
     * cannot be read leaves the item IDLE with IDLE_REASON_ERROR and the result is FAILED.
     */
    public void loadMedia(final MediaInfo media, final boolean autoPlay, final long position)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        final int load;
        synchronized (this) {
            checkConnectivity();
            mediaInfo = media;
            duration = -1;
            setState(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE, position);
            load = ++loadCount;
        }
        final String url = media == null ? null : media.getContentId();
        LogUtils.LOGD(TAG, "loadMedia " + url + ", autoPlay = " + autoPlay + ", position = " + position);
        new Thread(new Runnable() {
            @Override
            public void run() {
                long length;
                try {
                    length = readManifestDuration(url);
                } catch (Exception e) {
                    LogUtils.LOGD(TAG, "cannot read the manifest of " + url + ": " + e);
                    finishLoad(load, autoPlay, position, false, -1);
                    return;
                }
                finishLoad(load, autoPlay, position, true, length);
            }
        }, "PretendCastReceiver").start();
    }

    private void finishLoad(int load, boolean autoPlay, long position, boolean loaded, long length) {
        synchronized (this) {
            if (load != loadCount || sessionId == null) {
                return;
            }
            duration = length;
            if (loaded) {
                setState(autoPlay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
                        MediaStatus.IDLE_REASON_NONE, position);
            } else {
                setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR, position);
            }
        }
        final int statusCode = loaded ? CastStatusCodes.SUCCESS : CastStatusCodes.FAILED;
        notifyConsumers(new ConsumerCall() {
            @Override
            public void call(VideoCastConsumerImpl consumer) {
                consumer.onMediaLoadResult(statusCode);
            }
        });
        notifyStatusUpdated();
    }

    /**
     * The mediaPresentationDuration of a static DASH manifest in ms; -1 for a dynamic (live) one.
     */
    private static long readManifestDuration(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            Element mpd;
            try (InputStream in = connection.getInputStream()) {
                mpd = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            }
            String length = mpd.getAttribute("mediaPresentationDuration");
            if ("dynamic".equals(mpd.getAttribute("type")) || length.isEmpty()) {
                return -1;
            }
            return DatatypeFactory.newInstance().newDuration(length).getTimeInMillis(new java.util.Date(0));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * With nothing loaded, while loading or after a failed load this does nothing; a stopped or
     * finished item plays again (a finished one from the start).
     */
    public void play() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        synchronized (this) {
            checkConnectivity();
            if (mediaInfo == null || playerState == MediaStatus.PLAYER_STATE_PLAYING
                    || playerState == MediaStatus.PLAYER_STATE_BUFFERING
                    || idleReason == MediaStatus.IDLE_REASON_ERROR) {
                return;
            }
            long from = idleReason == MediaStatus.IDLE_REASON_FINISHED ? 0 : currentPosition();
            setState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE, from);
        }
        notifyStatusUpdated();
    }

    public void pause() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        synchronized (this) {
            checkConnectivity();
            if (playerState != MediaStatus.PLAYER_STATE_PLAYING) {
                return;
            }
            setState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE, currentPosition());
        }
        notifyStatusUpdated();
    }

    /**
     * The item stays loaded, IDLE with IDLE_REASON_CANCELED, at the position it was stopped.
     */
    public void stop() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        synchronized (this) {
            checkConnectivity();
            if (mediaInfo == null) {
                return;
            }
            setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED, currentPosition());
        }
        notifyStatusUpdated();
    }

    public void seek(long position) throws TransientNetworkDisconnectionException, NoConnectionException {
        seek(position, null);
    }

    /**
     * The callback gets SUCCESS, or INVALID_REQUEST when nothing is loaded, on the main thread.
     */
    public void seek(long position, final ResultCallback<RemoteMediaPlayer.MediaChannelResult> resultCallback)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        final boolean loaded;
        synchronized (this) {
            checkConnectivity();
            loaded = mediaInfo != null;
            if (loaded) {
                setState(playerState, idleReason, position);
            }
        }
        if (resultCallback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    resultCallback.onResult(new CastorMediaChannelResult(
                            loaded ? CastStatusCodes.SUCCESS : CastStatusCodes.INVALID_REQUEST));
                }
            });
        }
        if (loaded) {
            notifyStatusUpdated();
        }
    }

    public boolean isRemoteMediaPlaying() throws TransientNetworkDisconnectionException, NoConnectionException {
        synchronized (this) {
            checkConnectivity();
            currentPosition();
            return playerState == MediaStatus.PLAYER_STATE_PLAYING;
        }
    }

    public boolean isRemoteMediaPaused() throws TransientNetworkDisconnectionException, NoConnectionException {
        synchronized (this) {
            checkConnectivity();
            return playerState == MediaStatus.PLAYER_STATE_PAUSED;
        }
    }

    /**
     * The loaded item's duration from its manifest (-1 for a live stream or while loading); 0 when
     * nothing is loaded.
     */
    public synchronized long getMediaDuration() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mediaInfo == null ? 0 : duration;
    }

    public long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
        synchronized (this) {
            checkConnectivity();
            return currentPosition();
        }
    }

    public synchronized String getRemoteMediaUrl() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mediaInfo == null ? null : mediaInfo.getContentId();
    }

    public synchronized MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mediaInfo;
    }

    /**
     * Null while disconnected or with nothing loaded; otherwise a new MediaStatus built from the
     * pretend device's state on each call.
     */
    public MediaStatus getMediaStatus() {
        synchronized (this) {
            if (sessionId == null || mediaInfo == null) {
                return null;
            }
            long streamPosition = currentPosition();
            try {
                MediaStatus status = new MediaStatus(new JSONObject().put("mediaSessionId", 1));
                status.setMediaInfo(mediaInfo);
                status.setPlayerState(playerState);
                status.setIdleReason(idleReason);
                status.setStreamPosition(streamPosition);
                return status;
            } catch (JSONException e) {
                LogUtils.LOGD(TAG, "getMediaStatus failed: " + e);
                return null;
            }
        }
    }

    public synchronized int getIdleReason() {
        return idleReason;
    }

    /**
     * The pretend device selects no tracks.
     */
    public long[] getActiveTrackIds() {
        return null;
    }

    /**
     * The message only goes to the log; the pretend device sends no reply.
     */
    public void sendDataMessage(String namespace, String message)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        LogUtils.LOGD(TAG, "sendDataMessage namespace = " + namespace + ", message = " + message);
    }

    public void onFailed(final int resourceId, final int statusCode) {
        LogUtils.LOGD(TAG, "onFailed resourceId = " + resourceId + ", statusCode = " + statusCode);
        notifyConsumers(new ConsumerCall() {
            @Override
            public void call(VideoCastConsumerImpl consumer) {
                consumer.onFailed(resourceId, statusCode);
            }
        });
    }

    private synchronized void checkConnectivity() throws NoConnectionException {
        if (sessionId == null) {
            throw new NoConnectionException();
        }
    }

    private void setState(int playerState, int idleReason, long position) {
        this.playerState = playerState;
        this.idleReason = idleReason;
        this.position = position;
        this.positionTakenAt = SystemClock.elapsedRealtime();
    }

    /**
     * While playing, the position moves on with the clock; reaching a known stream duration
     * ends the item (IDLE, IDLE_REASON_FINISHED) and tells the consumers.
     */
    private long currentPosition() {
        if (playerState != MediaStatus.PLAYER_STATE_PLAYING) {
            return position;
        }
        long now = SystemClock.elapsedRealtime();
        long current = position + (now - positionTakenAt);
        if (duration > 0 && current >= duration) {
            setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED, duration);
            notifyStatusUpdated();
            return duration;
        }
        return current;
    }

    private void notifyStatusUpdated() {
        notifyConsumers(new ConsumerCall() {
            @Override
            public void call(VideoCastConsumerImpl consumer) {
                consumer.onRemoteMediaPlayerStatusUpdated();
            }
        });
    }

    private void notifyConsumers(final ConsumerCall call) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (VideoCastConsumerImpl consumer : consumers) {
                    call.call(consumer);
                }
            }
        });
    }

    private interface ConsumerCall {
        void call(VideoCastConsumerImpl consumer);
    }
}
