/*
 * Collects the listeners, the limitedBitrate value and the application name that
 * VideoPlayerManagerFactory passes to the player. Constructing it also installs the optional
 * ExternalLogger. Listeners can be replaced later through setters, while limitedBitrate is fixed
 * at construction.
 */
package com.selsatia.client.integrationlayer.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class VideoPlayerConfig {
    private static final String TAG = VideoPlayerConfig.class.getName();
    public static final String DEFAULT_APPLICATION_NAME = "GoLive Android";
    private String applicationName = DEFAULT_APPLICATION_NAME;
    private final long limitedBitrate;
    private VideoPlayerEventListener videoPlayerEventListener;
    private PlaybackErrorListener playerErrorListener;


    public VideoPlayerConfig(@NonNull VideoPlayerEventListener videoPlayerEventListener,
                             @NonNull PlaybackErrorListener playerErrorListener,
                             @Nullable Logger.ExternalLogger externalLogger,
                             long limitedBitrate) {

        // Missing listeners are only logged, not rejected, so a config with null listeners is
        // still built. This check runs before the external logger below is installed, so its
        // messages go to whatever logger was set earlier, or nowhere.
        verifyRequiredArguments(videoPlayerEventListener, playerErrorListener);
        this.videoPlayerEventListener = videoPlayerEventListener;
        this.playerErrorListener = playerErrorListener;
        // Replaces the process-wide Logger target, so creating another config with a null logger
        // silences logging everywhere.
        Logger.setExternalLogger(externalLogger);
        this.limitedBitrate = limitedBitrate;
    }

    private void verifyRequiredArguments(VideoPlayerEventListener videoPlayerEventListener, PlaybackErrorListener playerErrorListener) {
        if (videoPlayerEventListener == null) {
            Logger.e(TAG, "VideoPlayerEventListener not specified");
        }
        if (playerErrorListener == null) {
            Logger.e(TAG, "playerErrorListener not specified");
        }
    }

    public long getLimitedBitrate() {
        return limitedBitrate;
    }

    @Nullable
    public VideoPlayerEventListener getVideoPlayerEventListener() {
        return videoPlayerEventListener;
    }

    public void setVideoPlayerEventListener(@Nullable VideoPlayerEventListener videoPlayerEventListener) {
        this.videoPlayerEventListener = videoPlayerEventListener;
    }

    @Nullable
    public String getApplicationName() {
        return applicationName;
    }

    /**
     * Returns this so the call can be chained onto the constructor. A null name is stored as is.
     */
    @NonNull
    public VideoPlayerConfig withApplicationName(String applicationName) {
        this.applicationName = applicationName;
        return this;
    }

    @Nullable
    public PlaybackErrorListener getPlayerErrorListener() {
        return playerErrorListener;
    }

    public void setPlayerErrorListener(PlaybackErrorListener playerErrorListener) {
        this.playerErrorListener = playerErrorListener;
    }

}
