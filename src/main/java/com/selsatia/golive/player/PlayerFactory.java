/*
 * Builds the video player manager used for playback and resolves stream URLs. Each public call is
 * delegated to the single EXO constant of a private enum. To create a player, a player config is
 * built from the caller's event and error listeners, a logger adapter and the app name. It is
 * paired with a DRM config made of the device identifier, the licence URL and the DRM token
 * acquirer, and both go to VideoPlayerManagerFactory. Stream URLs are the Android video URL of a
 * program or channel and may be null.
 */
package com.selsatia.golive.player;

import android.content.Context;
import android.support.annotation.Nullable;

import com.selsatia.client.integrationlayer.api.DrmConfig;
import com.selsatia.client.integrationlayer.api.Logger;
import com.selsatia.client.integrationlayer.api.PlaybackErrorListener;
import com.selsatia.client.integrationlayer.api.VideoPlayerConfig;
import com.selsatia.client.integrationlayer.api.VideoPlayerEventListener;
import com.selsatia.client.integrationlayer.api.VideoPlayerManager;
import com.selsatia.client.integrationlayer.api.VideoPlayerManagerFactory;
import com.selsatia.golive.R;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.Program;
import com.selsatia.golive.player.drm.DrmTokenAcquirerImpl;
import com.selsatia.golive.utils.Log;

public final class PlayerFactory {

    /**
     * Adapter that routes the integration layer's logger callbacks, with or without a throwable,
     * to the same level of the app's Log utility; every player built here shares it.
     */
    private static Logger.ExternalLogger goLiveLogger = new Logger.ExternalLogger() {
        @Override
        public void d(String tag, String message, Throwable t) {
            Log.d(tag, message, t);
        }

        @Override
        public void v(String tag, String message, Throwable t) {
            Log.v(tag, message, t);
        }

        @Override
        public void i(String tag, String message, Throwable t) {
            Log.i(tag, message, t);
        }

        @Override
        public void w(String tag, String message, Throwable t) {
            Log.w(tag, message, t);
        }

        @Override
        public void e(String tag, String message, Throwable t) {
            Log.e(tag, message, t);
        }

        @Override
        public void d(String tag, String message) {
            Log.d(tag, message);
        }

        @Override
        public void v(String tag, String message) {
            Log.v(tag, message);
        }

        @Override
        public void i(String tag, String message) {
            Log.i(tag, message);
        }

        @Override
        public void w(String tag, String message) {
            Log.w(tag, message);
        }

        @Override
        public void e(String tag, String message) {
            Log.e(tag, message);
        }
    };

    private PlayerFactory() {
        //empty constructor
    }

    /**
     * Always uses the EXO implementation; switching players means changing the constant used here
     * and in both getStreamUrl methods.
     */
    public static VideoPlayerManager getPlayerInstance(Context context, VideoPlayerEventListener playerEventListener, PlaybackErrorListener playbackErrorListener, String licenceUrl) {
        return Player.EXO.getPlayerInstance(context, playerEventListener, playbackErrorListener, licenceUrl);
    }

    /**
     * The identifier is a hash of MAC and Android ID; this throws IllegalStateException if hashing
     * or encoding is unavailable.
     */
    public static String getDeviceId(Context context) {
        return AndroidDeviceIdentifier.getUniqueDeviceIdentifier(context);
    }

    @Nullable
    public static String getStreamUrl(Program program) {
        return Player.EXO.getStreamUrl(program);
    }

    @Nullable
    public static String getStreamUrl(Channel channelWithProgram) {
        return Player.EXO.getStreamUrl(channelWithProgram);
    }

    /**
     * Private strategy enum in which each constant supplies player creation and stream URL lookup;
     * EXO is the only constant.
     */
    private enum Player {
        EXO {
            @Override
            public VideoPlayerManager getPlayerInstance(Context context, VideoPlayerEventListener playerEventListener, PlaybackErrorListener playbackErrorListener, String licenceUrl) {
                // A null context is rejected up front because the app name, the device ID and the
                // manager factory all read from it.
                if (context == null) {
                    throw new IllegalArgumentException("PlayerFactory#getPlayerInstance(..) with a null context");
                }

                VideoPlayerConfig videoPlayerConfig = new VideoPlayerConfig(playerEventListener, playbackErrorListener, goLiveLogger, 100000L)
                        .withApplicationName(context.getResources().getString(R.string.app_name));

                // The acquirer is obtained through getInstance rather than created per player.
                DrmTokenAcquirerImpl acquirer = DrmTokenAcquirerImpl.getInstance();

                // The device ID is recomputed on each call, and the licence URL is passed to the
                // DRM config as given.
                String deviceId = getDeviceId(context);
                DrmConfig drmConfig = new DrmConfig(deviceId, licenceUrl, acquirer);

                return VideoPlayerManagerFactory.create(videoPlayerConfig, drmConfig, context);
            }

            @Nullable
            @Override
            public String getStreamUrl(Program program) {
                return program.getVideoUrlAndroid();
            }

            @Nullable
            @Override
            public String getStreamUrl(Channel channelWithProgram) {
                return channelWithProgram.getVideoUrlAndroid();
            }
        };

        public abstract VideoPlayerManager getPlayerInstance(Context context, VideoPlayerEventListener playerEventListener, PlaybackErrorListener playbackErrorListener, String licenceUrl);

        @Nullable
        public abstract String getStreamUrl(Channel channelWithProgram);

        @Nullable
        public abstract String getStreamUrl(Program program);
    }
}
