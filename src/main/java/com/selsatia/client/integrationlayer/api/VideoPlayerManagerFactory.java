/*
 * Entry point that builds a new VideoPlayerManagerImpl on every call from the given player config,
 * DRM config and Android Context.
 */
package com.selsatia.client.integrationlayer.api;

import android.content.Context;
import android.support.annotation.NonNull;

import com.selsatia.client.integrationlayer.internal.VideoPlayerManagerImpl;

public class VideoPlayerManagerFactory {
    @NonNull
    public static VideoPlayerManager create(@NonNull VideoPlayerConfig playerConfig, DrmConfig drmConfig, @NonNull Context context) {
        return new VideoPlayerManagerImpl(playerConfig, drmConfig, context);
    }
}
