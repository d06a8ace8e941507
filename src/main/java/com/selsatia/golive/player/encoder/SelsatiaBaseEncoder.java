/*
 * Base for the player's stream descriptors. It holds a non-null video URL, maps a null URL to the
 * empty string, and defines equality on that URL alone.
 */
package com.selsatia.golive.player.encoder;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;

public abstract class SelsatiaBaseEncoder implements Serializable {

    private static final long serialVersionUID = -2768465037425982254L;
    private @NonNull String videoUrl;

    public SelsatiaBaseEncoder(@Nullable String videoUrl) {
        this.videoUrl = videoUrl != null ? videoUrl : "";
    }

    public @NonNull String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl != null ? videoUrl : "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SelsatiaBaseEncoder)) return false;

        SelsatiaBaseEncoder that = (SelsatiaBaseEncoder) o;

        if (!videoUrl.equals(that.videoUrl)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return videoUrl.hashCode();
    }
}
