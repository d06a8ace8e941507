/*
 * Abstract set of callbacks for player state changes: audio and subtitle track list updates,
 * subtitle cues as ExoPlayer Cue objects, video size, readiness, buffering, pause, start,
 * completion and destruction. It also implements EventLogger.BitrateChangedListener, so a concrete
 * subclass must implement that interface's methods as well.
 */
package com.selsatia.client.integrationlayer.api;

import com.selsatia.client.integrationlayer.internal.EventLogger;
import com.google.android.exoplayer2.text.Cue;

import java.util.List;

public abstract class VideoPlayerEventListener implements EventLogger.BitrateChangedListener {

    public abstract void onAudioListChanged(List<AudioTrack> audioTracks);

    public abstract void onCuesReceived(List<Cue> cues);

    public abstract void onSubtitleListChanged(List<SubtitleTrack> subtitleTracks);

    public abstract void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

    public abstract void onReadyToPlay();

    public abstract void onBufferingStatusChanged(boolean isBuffering);

    public abstract void onPlaybackPaused();

    public abstract void onPlaybackStarted();

    public abstract void onComplete();

    public abstract void onPlayerDestroyed();
}
