/*
 * Public contract for driving playback. Clients set listeners and a Surface, prepare a stream from
 * a Uri, then start, pause and seek, and query position and duration. They can also inspect and
 * select audio and subtitle tracks, and finally destroy the player. VideoPlayerManagerFactory
 * returns the implementation.
 */
package com.selsatia.client.integrationlayer.api;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Surface;

import java.util.List;

public interface VideoPlayerManager {
    /**
     * Equal to Long.MIN_VALUE + 1.
     */
    long TIME_UNSET = -9223372036854775807L;

    void setVideoPlayerEventListener(VideoPlayerEventListener videoPlayerEventListener);

    void setPlaybackErrorListener(PlaybackErrorListener playerErrorListener);

    void setSurface(@NonNull Surface surface);

    void removeSurface(@NonNull Surface surface);

    void clearSurface();

    boolean canPlayWithoutPrepare();

    void prepareStreamAsync(@NonNull Uri uri);

    @Nullable
    Uri getCurrentUri();

    void startPlayback();

    void pausePlayback();

    long getDurationMs();

    long getCurrentPositionMs();

    boolean isPlaying();

    boolean isBuffering();

    @NonNull
    List<SubtitleTrack> getSubtitleTrackList();

    @NonNull
    List<AudioTrack> getAudioTrackList();

    @NonNull
    SubtitleTrack getSelectedSubtitleTrack();

    @NonNull
    AudioTrack getSelectedAudioTrack();

    void setSelectedSubtitleTrack(@NonNull SubtitleTrack subtitle);

    void setSelectedAudioTrack(@NonNull AudioTrack audio);

    void seekToPositionMs(long positionMs);

    void destroyPlayer();

    long getAbsoluteTimeAtMinPos();
}
