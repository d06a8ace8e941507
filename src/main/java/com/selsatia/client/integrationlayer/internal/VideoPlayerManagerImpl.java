/*
 * Wraps an ExoPlayer instance to play DASH streams protected by Widevine DRM behind the
 * VideoPlayerManager API. prepareStreamAsync validates the address, releases any previous player
 * and builds a new one: track selector with bitrate capping, DRM session manager, HTTP data
 * sources and a DASH media source. The instance listens to that player for state changes, errors
 * and subtitle cues and forwards them to the listeners held in VideoPlayerConfig. Subtitle and
 * audio track lists are rebuilt on each state change and pushed to the listener only when their
 * contents differ. Track choices are applied as overrides on the DefaultTrackSelector.
 */
package com.selsatia.client.integrationlayer.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Surface;

import com.selsatia.client.integrationlayer.R;
import com.selsatia.client.integrationlayer.api.AudioTrack;
import com.selsatia.client.integrationlayer.api.BaseTrack;
import com.selsatia.client.integrationlayer.api.DrmConfig;
import com.selsatia.client.integrationlayer.api.Logger;
import com.selsatia.client.integrationlayer.api.PlaybackErrorListener;
import com.selsatia.client.integrationlayer.api.SubtitleTrack;
import com.selsatia.client.integrationlayer.api.VideoPlayerConfig;
import com.selsatia.client.integrationlayer.api.VideoPlayerEventListener;
import com.selsatia.client.integrationlayer.api.VideoPlayerManager;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DefaultDrmSessionEventListener;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoPlayerManagerImpl implements VideoPlayerManager, Player.EventListener, TextRenderer.Output {

    /**
     * Log tag passed to both Logger and android.util.Log.
     */
    private static final String TAG = "VideoPlayerManagerImpl";

    private final Context activityContext;
    private final VideoPlayerConfig videoPlayerConfig;
    private final DrmConfig drmConfig;
    private final StateChangeHandler stateChangeHandler;
    /**
     * Null before the first prepareStreamAsync and after releasePlayer; almost every public method
     * checks it and falls back to a no-op or C.TIME_UNSET.
     */
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private Uri contentUri;
    /**
     * Runs StateChangeHandler events posted from onPlayerStateChanged; releasePlayer drops its
     * pending messages and nulls it so no queued event reaches a reset handler.
     */
    @Nullable
    private Handler stateHandler;
    @Nullable
    private PlaybackErrorListenerProxy playerErrorListenerFacade;
    @Nullable
    private EventLogger eventLogger;
    /**
     * Last valid surface handed to setSurface; kept even while no player exists so preparePlayer
     * can attach it to the next player.
     */
    private Surface surface;
    /**
     * Cached results of the last track scan; they start and are reset to empty lists, so getters
     * never return null.
     */
    private List<SubtitleTrack> currentSubtitleTrackList = Collections.emptyList();
    private List<AudioTrack> currentAudioTrackList = Collections.emptyList();
    private Handler mainHandler;
    /**
     * Static, so bandwidth estimates are shared by every instance and carry over from one player
     * session to the next.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    private LimitUpperBitrateControlImpl limitUpperBitrateControl;
    /**
     * Process-wide cookie store installed as the java.net default, so HTTP requests made through
     * HttpURLConnection keep cookies only for the server that set them.
     */
    private static final CookieManager defaultCookieManager;

    static {
        defaultCookieManager = new CookieManager();
        defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Lets TracksProvider build either SubtitleTrack or AudioTrack from the same renderer, group
     * and track indices.
     */
    private interface TrackFactory<T extends BaseTrack> {
        T newTrack(int rendererIndex, int groupIndex, int trackIndex, @Nullable String language);
    }

    /**
     * Lists the tracks of one type that the player can actually decode.
     */
    private class TracksProvider<T extends BaseTrack> {
        @NonNull
        private List<T> getTracks(boolean isPlaybackStateIdle, int trackType, TrackFactory<T> trackFactory) {
            if (isPlaybackStateIdle) {
                return Collections.emptyList();
            }
            // we don't know at this point - maybe exoplayer was not initialized yet
            if (player == null || trackSelector == null || trackSelector.getCurrentMappedTrackInfo() == null) {
                return Collections.emptyList();
            }
            final MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            TrackGroupArray trackGroups = null;
            int requiredRendererIndex = 0;
            // Check for availability of required track type
            for (int i = 0; i < player.getRendererCount(); i++) {
                if (player.getRendererType(i) == trackType) {
                    requiredRendererIndex = i;
                    trackGroups = mappedTrackInfo.getTrackGroups(requiredRendererIndex);
                    break;
                }
            }

            // A fresh list, so callers may keep it as the new cached list.
            final List<T> trackList = new ArrayList<>();
            // groups for required track type was not found
            if (trackGroups == null) {
                return trackList;
            }
            for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                final TrackGroup trackGroup = trackGroups.get(groupIndex);
                for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                    // Tracks the renderer cannot handle are left out, so a listed track is one
                    // that selecting should be able to play.
                    if (mappedTrackInfo.getTrackSupport(requiredRendererIndex, groupIndex, trackIndex) == RendererCapabilities.FORMAT_HANDLED) {
                        trackList.add(trackFactory.newTrack(
                                requiredRendererIndex,
                                groupIndex,
                                trackIndex,
                                trackGroup.getFormat(trackIndex).language
                        ));
                    }
                }
            }
            return trackList;
        }
    }

    /**
     * Answers LimitedBitrateTrackSelection whether the top bitrate should be capped right now.
     */
    private class LimitUpperBitrateControlImpl implements LimitedBitrateTrackSelection.LimitUpperBitrateControl {

        private PlayerSettings playerSettings;
        private ConnectivityManager connectivityManager;

        private LimitUpperBitrateControlImpl(PlayerSettings playerSettings, ConnectivityManager connectivityManager) {
            this.playerSettings = playerSettings;
            this.connectivityManager = connectivityManager;
        }

        @Override
        public boolean isLimitedBitrate() {
            // Both conditions must hold: an active mobile connection and the user setting for low
            // quality on mobile networks.
            return isMobileNetwork() && playerSettings.isLowVideoQualityInMobileNetwork();
        }

        /**
         * Reports false when the system service or active network is unavailable, so a missing
         * connection never triggers the cap.
         */
        private boolean isMobileNetwork() {
            if (connectivityManager != null) {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null) {
                    return activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
                }
            }
            return false;
        }
    }

    /**
     * Takes the listener from the config immediately so StateChangeHandler can report events as
     * soon as a player exists.
     */
    public VideoPlayerManagerImpl(
            @NonNull VideoPlayerConfig videoPlayerConfig,
            @NonNull DrmConfig drmConfig,
            @NonNull Context context) {
        activityContext = context;
        this.videoPlayerConfig = videoPlayerConfig;
        this.drmConfig = drmConfig;

        stateChangeHandler = new StateChangeHandler(videoPlayerConfig.getVideoPlayerEventListener());
        limitUpperBitrateControl = new LimitUpperBitrateControlImpl(
                PlayerSettings.getInstance(context),
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)
        );
        // Installs the shared cookie manager before any player makes HTTP requests.
        setCookieManager();
    }

    @Override
    public void startPlayback() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void pausePlayback() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * Does nothing but log when no player has been prepared.
     */
    @Override
    public void seekToPositionMs(long positionMs) {
        Logger.d(TAG, "#seekToPositionMs(" + positionMs + ") called");
        if (player != null) {
            player.seekTo(positionMs);
        }
    }

    @Override
    public long getCurrentPositionMs() {
        if (player != null) {
            return player.getCurrentPosition();
        } else {
            return C.TIME_UNSET;
        }
    }

    @Override
    public long getDurationMs() {
        if (player != null) {
            return player.getDuration();
        } else {
            return C.TIME_UNSET;
        }
    }

    @Override
    public long getAbsoluteTimeAtMinPos() {
        if (player != null && player.getCurrentTimeline() != null) {
            try {
                final Timeline.Window window = new Timeline.Window();
                // An empty timeline has no window at the current index; the resulting
                // IndexOutOfBoundsException is logged and C.TIME_UNSET returned.
                player.getCurrentTimeline().getWindow(player.getCurrentWindowIndex(), window);
                return window.windowStartTimeMs;
            } catch (IndexOutOfBoundsException e) {
                Logger.e(TAG, "Can't get window start time", e);
            }
        }
        return C.TIME_UNSET;
    }

    @Override
    public void prepareStreamAsync(@NonNull Uri uri) {
        // An invalid address is only logged; the current player and contentUri are left untouched.
        if (!isValidUri(uri)) {
            return;
        }
        contentUri = uri;
        loadStreamInternal();
    }

    private boolean isValidUri(@NonNull Uri uri) {
        boolean isValid = true;
        final String scheme = uri.getScheme();
        if (scheme == null || (!scheme.equals("http") && !scheme.equals("https"))) {
            Logger.e(TAG, "isValidUri = false: Invalid http(s) address");
            isValid = false;
        }
        try {
            new URL(uri.toString());
        } catch (MalformedURLException e) {
            Logger.e(TAG, "isValidUri = false: Invalid http(s) address");
            isValid = false;
        }
        return isValid;
    }

    @Override
    public boolean isPlaying() {
        // Reports the intent to play rather than actual playback; a buffering player with
        // playWhenReady set counts as playing.
        return player != null ? player.getPlayWhenReady() : false;
    }

    private void loadStreamInternal() {
        // A fresh player is always built: the old one is released first so listeners, handlers and
        // track lists never span two streams.
        if (contentUri != null) {
            releasePlayer();
            preparePlayer(contentUri);
        }
    }

    @Nullable
    private VideoPlayerEventListener getVideoPlayerEventListener() {
        return videoPlayerConfig.getVideoPlayerEventListener();
    }

    private void preparePlayer(@NonNull final Uri contentUri) {
        // Handlers with no Looper argument bind to the calling thread's looper, so this method
        // must run on a thread that has one, and state events are later processed on that same
        // thread.
        stateHandler = new Handler();
        mainHandler = new Handler();
        // Re-reads the listener because releasePlayer cleared the one held by StateChangeHandler.
        stateChangeHandler.setPlayerEventListener(videoPlayerConfig.getVideoPlayerEventListener());

        this.contentUri = contentUri;
        Logger.d(TAG, "preparePlayer() called, uri:" + contentUri);

        // Created before the DRM session manager so an UnsupportedDrmException thrown while
        // building it can already be forwarded to the error listener.
        playerErrorListenerFacade = new PlaybackErrorListenerProxy(videoPlayerConfig.getPlayerErrorListener());

        LimitedBitrateTrackSelection.Factory adaptiveVideoTrackSelectionFactory =
                new LimitedBitrateTrackSelection.Factory(
                        BANDWIDTH_METER,
                        limitUpperBitrateControl,
                        videoPlayerConfig.getLimitedBitrate()
                );

        // Video selections are built by the limited-bitrate factory, which consults
        // limitUpperBitrateControl and the configured limit.
        trackSelector = new DefaultTrackSelector(adaptiveVideoTrackSelectionFactory);

        String userAgent = Util.getUserAgent(activityContext, videoPlayerConfig.getApplicationName());

        final WidevineMediaDrmCallback drmCallback = new WidevineMediaDrmCallback(
                drmConfig.getLicenseServerUrl(),
                drmConfig.getDeviceId(),
                drmConfig.getTokenAcquirer(),
                userAgent
        );
        // May be null when Widevine is unavailable; the null is passed straight to
        // ExoPlayerFactory.
        final DrmSessionManager<FrameworkMediaCrypto> drmSessionManager = getDrmSessionManager(drmCallback);
        player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(activityContext), trackSelector, new DefaultLoadControl(), drmSessionManager);
        // Registered before prepare so no state change or error from this stream is missed.
        player.addListener(this);
        eventLogger = new EventLogger(trackSelector, videoPlayerConfig.getVideoPlayerEventListener());
        player.addAnalyticsListener(eventLogger);
        player.addTextOutput(this);

        // Applies a surface supplied before the player existed; an invalid stored surface is
        // skipped.
        if (surface != null && surface.isValid()) {
            Logger.d(TAG, "#preparePlayer()#player.setSurface(..)");
            player.setVideoSurface(surface);
        }

        // Media chunks are fetched through sources that report to the shared bandwidth meter,
        // feeding the bitrate estimates used by track selection.
        DataSource.Factory dataSourceFactory = buildDataSourceFactory(BANDWIDTH_METER, buildHttpDataSourceFactory());

        DashMediaSource.Factory factory = new DashMediaSource.Factory(
                new DefaultDashChunkSource.Factory(dataSourceFactory),
                buildDataSourceFactory(null, new DefaultHttpDataSourceFactory(userAgent)));

        DashMediaSource mediaSource = factory.createMediaSource(contentUri);

        player.prepare(mediaSource);

        // Scans tracks straight away, treating the state as not idle; a scan that finds nothing
        // yet yields empty lists.
        checkTracksAvailability(false);
    }

    /**
     * A null bandwidthMeter makes the resulting factory skip transfer reporting.
     */
    private DataSource.Factory buildDataSourceFactory(@Nullable DefaultBandwidthMeter bandwidthMeter,
                                                      HttpDataSource.Factory httpDataSourceFactory) {
        return new DefaultDataSourceFactory(activityContext, bandwidthMeter,
                httpDataSourceFactory);
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory() {
        return new DefaultHttpDataSourceFactory(Util.getUserAgent(activityContext, videoPlayerConfig.getApplicationName()), BANDWIDTH_METER);
    }

    /**
     * Builds a Widevine session manager whose key requests go through drmCallback. Session errors
     * arrive on mainHandler and are forwarded to the current error proxy; key load, restore and
     * remove events are only logged.
     */
    private DrmSessionManager<FrameworkMediaCrypto> getDrmSessionManager(WidevineMediaDrmCallback drmCallback) {
        DrmSessionManager<FrameworkMediaCrypto> drmSessionManager = null;
        try {
            DefaultDrmSessionManager<FrameworkMediaCrypto> defaultDrmSessionManager = new DefaultDrmSessionManager<>(
                    C.WIDEVINE_UUID,
                    FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID),
                    drmCallback,
                    null);

            // mainHandler must already be set, which preparePlayer ensures by creating it first.
            defaultDrmSessionManager.addListener(mainHandler, new DefaultDrmSessionEventListener() {
                @Override
                public void onDrmKeysLoaded() {
                    Logger.d(TAG, "onDrmKeysLoaded()");
                }

                @Override
                public void onDrmSessionManagerError(Exception e) {
                    Logger.e(TAG, "onDrmSessionManagerError() ", e);
                    if (null != playerErrorListenerFacade) {
                        playerErrorListenerFacade.onDrmSessionManagerError(e);
                    } else {
                        Logger.e(TAG, "onDrmSessionManagerError() has not been handled - playerErrorListenerFacade is null");
                    }
                }

                @Override
                public void onDrmKeysRestored() {
                    Logger.d(TAG, "onDrmKeysRestored()");
                }

                @Override
                public void onDrmKeysRemoved() {
                    Logger.d(TAG, "onDrmKeysRemoved()");
                }
            });
            drmSessionManager = defaultDrmSessionManager;
        } catch (UnsupportedDrmException e) {
            String type;
            // Any reason other than an unsupported scheme is reported with the generic DRM error
            // string; the string only goes into the log.
            if (e.reason != UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) {
                type = activityContext.getString(R.string.integration_layer_error_drm_unknown);
            } else {
                type = activityContext.getString(R.string.integration_layer_error_drm_unsupported_scheme);
            }
            Logger.e(TAG, "UnsupportedDrmException occurred, type = " + type, e);
            if (null != playerErrorListenerFacade) {
                playerErrorListenerFacade.onDrmSessionManagerError(e);
            } else {
                Logger.e(TAG, "UnsupportedDrmException has not been handled - playerErrorListenerFacade is null");
            }
        }
        return drmSessionManager;
    }

    @Override
    public void destroyPlayer() {
        releasePlayer();
    }

    @Override
    public boolean canPlayWithoutPrepare() {
        if (player != null) {
            final int state = player.getPlaybackState();
            switch (state) {
                case Player.STATE_READY:
                case Player.STATE_BUFFERING:
                case Player.STATE_ENDED:
                    return true;
            }
        }
        return false;
    }

    @Override
    public boolean isBuffering() {
        return player != null && player.getPlaybackState() == Player.STATE_BUFFERING;
    }

    @Nullable
    @Override
    public Uri getCurrentUri() {
        return contentUri;
    }

    /**
     * Does nothing when no player exists, so onPlayerDestroyed fires at most once per prepared
     * player.
     */
    private void releasePlayer() {
        if (player != null) {
            // Removed before release so the teardown does not call back into this instance.
            player.removeListener(this);
            if (stateHandler != null) {
                stateHandler.removeCallbacksAndMessages(null);
                stateHandler = null;
            }
            // Listener cleared before reset so the reset itself reports nothing.
            stateChangeHandler.setPlayerEventListener(null);
            stateChangeHandler.reset();
            currentSubtitleTrackList = Collections.emptyList();
            currentAudioTrackList = Collections.emptyList();
            player.release();
            player = null;
            if (null != eventLogger) {
                eventLogger = null;
            }

            if (null != playerErrorListenerFacade) {
                playerErrorListenerFacade.endSession();
                playerErrorListenerFacade = null;
            }

            // Notified through the config listener, which is still set even though
            // StateChangeHandler's copy was cleared above.
            if (getVideoPlayerEventListener() != null) {
                getVideoPlayerEventListener().onPlayerDestroyed();
            }
        }
    }

    @Override
    public void setSurface(@NonNull final Surface surface) {
        Logger.d(TAG, "#setSurface() called");
        // An invalid surface also detaches any previously stored one from the player.
        if (!surface.isValid()) {
            Logger.e(TAG, "Surface is not valid according to Surface#isValid");
            clearSurface();
            return;
        }
        this.surface = surface;
        if (player != null) {
            player.setVideoSurface(surface);
        } else {
            Logger.d(TAG, "#setSurface() action postponed: player is null");
        }
    }

    @Override
    public void removeSurface(@NonNull Surface surface) {
        Logger.d(TAG, "#removeSurface() called");
        // Ignores surfaces other than the stored one, so a stale removal cannot detach a newer
        // surface; with no player the stored surface is kept.
        if (player != null && surface == this.surface) {
            Logger.d(TAG, "#removeSurface() called: surface removed");
            this.surface = null;
            player.setVideoSurface(null);
        }
    }

    @Override
    public void clearSurface() {
        Logger.d(TAG, "#clearSurface() called");
        this.surface = null;
        if (player != null) {
            player.setVideoSurface(null);
        }
    }

    /**
     * Stored in both places: StateChangeHandler for the running session and the config for
     * sessions built by later preparePlayer calls.
     */
    @Override
    public void setVideoPlayerEventListener(VideoPlayerEventListener videoPlayerEventListener) {
        stateChangeHandler.setPlayerEventListener(videoPlayerEventListener);
        videoPlayerConfig.setVideoPlayerEventListener(videoPlayerEventListener);
    }

    @Override
    public void setPlaybackErrorListener(PlaybackErrorListener errorListener) {
        // The config copy serves future sessions; the proxy, if a session is running, switches
        // delegate immediately.
        videoPlayerConfig.setPlayerErrorListener(errorListener);
        if (null != playerErrorListenerFacade) {
            playerErrorListenerFacade.setDelegate(errorListener);
        }
    }

    @Override
    @NonNull
    public List<SubtitleTrack> getSubtitleTrackList() {
        // Only refreshed while a VideoPlayerEventListener is set, because the availability checks
        // return early without one.
        return currentSubtitleTrackList;
    }

    @NonNull
    @Override
    public List<AudioTrack> getAudioTrackList() {
        return currentAudioTrackList;
    }

    @NonNull
    @Override
    public SubtitleTrack getSelectedSubtitleTrack() {
        // All listed tracks share one renderer, so the first track's renderer index locates the
        // override.
        if (currentSubtitleTrackList != null && currentSubtitleTrackList.size() > 0) {
            final int rendererIndex = currentSubtitleTrackList.get(0).getRendererIndex();
            final MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            final TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
            DefaultTrackSelector.Parameters trackParameters = trackSelector.getParameters();
            DefaultTrackSelector.SelectionOverride override = trackParameters.getSelectionOverride(rendererIndex, trackGroups);
            // With no override the renderer may still be playing an automatically chosen track,
            // yet DISABLED_TRACK is returned.
            if (override != null) {
                final int groupIndex = override.groupIndex;

                for (SubtitleTrack subtitleTrack : currentSubtitleTrackList) {
                    // Matches on group and track index. For an override of group 0 track 1,
                    // SubtitleTrack(2, 0, 1) is returned.
                    if (subtitleTrack.getGroupIndex() == groupIndex && override.containsTrack(subtitleTrack.getTrackIndex()))
                        return subtitleTrack;
                }
            }
        }
        return SubtitleTrack.DISABLED_TRACK;
    }

    @NonNull
    @Override
    public AudioTrack getSelectedAudioTrack() {
        if (currentAudioTrackList != null && currentAudioTrackList.size() > 0) {
            final int rendererIndex = currentAudioTrackList.get(0).getRendererIndex();
            final MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            final TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
            DefaultTrackSelector.Parameters trackParameters = trackSelector.getParameters();
            DefaultTrackSelector.SelectionOverride override = trackParameters.getSelectionOverride(rendererIndex, trackGroups);
            if (override != null) {
                final int groupIndex = override.groupIndex;

                for (AudioTrack audioTrack : currentAudioTrackList) {
                    if (audioTrack.getGroupIndex() == groupIndex && override.containsTrack(audioTrack.getTrackIndex()))
                        return audioTrack;
                }
            }
        }
        return AudioTrack.DISABLED_TRACK;
    }

    @Override
    public void setSelectedSubtitleTrack(@NonNull SubtitleTrack subtitleTrack) {
        setSelectedTrack(subtitleTrack, SubtitleTrack.DISABLED_TRACK, C.TRACK_TYPE_TEXT);
    }

    @Override
    public void setSelectedAudioTrack(@NonNull AudioTrack audioTrack) {
        setSelectedTrack(audioTrack, AudioTrack.DISABLED_TRACK, C.TRACK_TYPE_AUDIO);
    }


    /**
     * Selecting the disabled track resolves the renderer by type, because that track carries no
     * usable renderer index. Its overrides are cleared; a text renderer is also disabled, while
     * any other renderer stays enabled and leaves the choice to the track selector. Any other track becomes a single-track override on
     * its own renderer.
     */
    private void setSelectedTrack(@NonNull BaseTrack track, @NonNull BaseTrack disabledTrack, int trackType) {
        if (player == null || trackSelector == null || trackSelector.getCurrentMappedTrackInfo() == null) {
            Logger.w(TAG, "setSelectedTrack() failed: player or trackSelector is null");
            return;
        }

        // Stays -1 when the player has no renderer of the requested type, which ends the call
        // below.
        int rendererIndex = -1;
        if (disabledTrack.equals(track)) {
            for (int i = 0; i < player.getRendererCount(); i++) {
                if (player.getRendererType(i) == trackType) {
                    rendererIndex = i;
                    break;
                }
            }
        } else {
            rendererIndex = track.getRendererIndex();
        }
        if (rendererIndex < 0) {
            Logger.e(TAG, "setSelectedTrack() failed: rendererIndex is invalid");
            return;
        }

        DefaultTrackSelector.SelectionOverride override;
        if (disabledTrack.equals(track)) {
            override = null;
        } else {
            // A single-track override: group and track indices come from the track as built by
            // TracksProvider.
            override = new DefaultTrackSelector.SelectionOverride(track.getGroupIndex(), track.getTrackIndex());
        }
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);

        DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.buildUponParameters();
        // Passing false re-enables the renderer, so choosing a subtitle after disabling subtitles
        // turns the text renderer back on; only the disabled text track passes true.
        parametersBuilder.setRendererDisabled(rendererIndex, override == null && trackType == C.TRACK_TYPE_TEXT);
        if (override != null) {
            parametersBuilder.setSelectionOverride(rendererIndex, trackGroups, override);
        } else {
            parametersBuilder.clearSelectionOverrides(rendererIndex);
        }
        // Applying the parameters makes the track selector reselect tracks for the running player.
        trackSelector.setParameters(parametersBuilder);
    }

    private void checkTracksAvailability(boolean isPlaybackStateIdle) {
        checkSubtitleTracksAvailability(isPlaybackStateIdle);
        checkAudioTracksAvailability(isPlaybackStateIdle);
    }

    /**
     * Skipped entirely with no listener, so the cached list is not updated either.
     */
    private void checkSubtitleTracksAvailability(boolean isPlaybackStateIdle) {
        if (videoPlayerConfig.getVideoPlayerEventListener() == null) {
            return;
        }
        final TracksProvider<SubtitleTrack> subtitlesProvider = new TracksProvider<>();
        final List<SubtitleTrack> trackList = subtitlesProvider.getTracks(isPlaybackStateIdle, C.TRACK_TYPE_TEXT, new TrackFactory<SubtitleTrack>() {
            @Override
            public SubtitleTrack newTrack(int rendererIndex, int groupIndex, int trackIndex, @Nullable String language) {
                return new SubtitleTrack(rendererIndex, groupIndex, trackIndex, language);
            }
        });

        // The cache and the callback change together, so listeners only see real changes.
        if (trackListChanged(currentSubtitleTrackList, trackList)) {
            currentSubtitleTrackList = trackList;
            videoPlayerConfig.getVideoPlayerEventListener().onSubtitleListChanged(trackList);
        }
    }

    private void checkAudioTracksAvailability(boolean isPlaybackStateIdle) {
        if (videoPlayerConfig.getVideoPlayerEventListener() == null) {
            return;
        }
        final TracksProvider<AudioTrack> audioTracksProvider = new TracksProvider<>();
        final List<AudioTrack> trackList = audioTracksProvider.getTracks(isPlaybackStateIdle, C.TRACK_TYPE_AUDIO, new TrackFactory<AudioTrack>() {
            @Override
            public AudioTrack newTrack(int rendererIndex, int groupIndex, int trackIndex, @Nullable String language) {
                return new AudioTrack(rendererIndex, groupIndex, trackIndex, language);
            }
        });

        if (trackListChanged(currentAudioTrackList, trackList)) {
            currentAudioTrackList = trackList;
            videoPlayerConfig.getVideoPlayerEventListener().onAudioListChanged(trackList);
        }
    }

    /**
     * Compares the lists as multisets using the tracks' equals, ignoring order. Old [A, B] and new
     * [B, A] remove each other, leaving nothing, so false. Old [A, A] and new [A] leave one A, so
     * true. New [A, C] against old [A] returns true when C cannot be removed. A null old list
     * always counts as changed.
     */
    protected static <M extends BaseTrack> boolean trackListChanged(@Nullable final List<M> oldTracks,
                                                                    @NonNull final List<M> newTracks) {
        if (oldTracks == null) {
            return true;
        }
        // Copied so removals do not touch the caller's cached list.
        final List<M> oldTracksCopy = new ArrayList<>(oldTracks);
        for (M newTrack : newTracks) {
            if (oldTracksCopy.remove(newTrack)) {
                continue;
            }
            return true;
        }
        return !oldTracksCopy.isEmpty();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        Logger.d(TAG, "onTimelineChanged(" + timeline + ")");
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Logger.d(TAG, "onRepeatModeChanged(" + repeatMode + ")");
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Logger.d(TAG, "onShuffleModeEnabledChanged(" + shuffleModeEnabled + ")");
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        Logger.d(TAG, "onPositionDiscontinuity(" + reason + ")");
    }

    @Override
    public void onSeekProcessed() {
        Logger.d(TAG, "onSeekProcessed()");
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Logger.d(TAG, "onLoadingChanged(" + isLoading + ")");
    }

    @Override
    public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
        logStateChange(playWhenReady, playbackState);
        if (stateHandler != null) {
            // Posted rather than run inline, so StateChangeHandler handles the event after this
            // callback returns; after release stateHandler is null and the event is dropped.
            stateHandler.post(new Runnable() {
                @Override
                public void run() {
                    stateChangeHandler.processEvent(playWhenReady, playbackState);
                }
            });
        }
        // The idle state empties both track lists, and the listener is told if they had content.
        checkTracksAvailability(playbackState == Player.STATE_IDLE);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // Formats speed and pitch to two decimals, e.g. speed 1.5 logs as 1.50.
        Log.d(TAG, "playbackParameters " + String.format(
                "[speed=%.2f, pitch=%.2f]",
                playbackParameters.speed,
                playbackParameters.pitch
        ));
    }

    private void logStateChange(boolean playWhenReady, int playbackState) {
        String stateString = "playWhenReady=" + playWhenReady + ", playbackState=";
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                stateString += "buffering";
                break;
            case Player.STATE_ENDED:
                stateString += "ended";
                break;
            case Player.STATE_IDLE:
                stateString += "idle";
                break;
            case Player.STATE_READY:
                stateString += "ready";
                break;
            default:
                stateString += "unknown";
                break;
        }
        Logger.d(TAG, stateString);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Errors arriving after release, when the proxy is null, are dropped without logging.
        if (null != playerErrorListenerFacade) {
            playerErrorListenerFacade.onPlayerError(error);
        }
    }

    @Override
    public void onCues(List<Cue> cues) {
        // Cues are passed through unchanged; nothing is buffered when no listener is set.
        if (videoPlayerConfig.getVideoPlayerEventListener() != null) {
            videoPlayerConfig.getVideoPlayerEventListener().onCuesReceived(cues);
        }
    }

    private void setCookieManager() {
        // Identity check avoids re-installing, but any other default cookie handler in the process
        // is replaced.
        if (CookieHandler.getDefault() != defaultCookieManager) {
            CookieHandler.setDefault(defaultCookieManager);
        }
    }

}
