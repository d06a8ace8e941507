// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// A player that decodes nothing: prepare() goes to BUFFERING and then READY, play/pause only start
// and stop a position clock, and the listeners are told on the player's Looper, as a real player
// reports asynchronously. The stream is never fetched, so there are no tracks and the duration and
// the window's wall-clock start are unknown (C.TIME_UNSET).
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    private final int[] rendererTrackTypes;
    private final TrackSelector trackSelector;
    private final Handler handler;
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<AnalyticsListener> analyticsListeners = new CopyOnWriteArrayList<>();
    private final List<TextOutput> textOutputs = new CopyOnWriteArrayList<>();

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private Timeline timeline = Timeline.EMPTY;
    private MediaSource mediaSource;
    private Surface surface;
    /** Position when the clock last started or stopped. */
    private long basePositionMs;
    /** elapsedRealtime when the position clock started, or C.TIME_UNSET while it stands. */
    private long clockStartRealtimeMs = C.TIME_UNSET;
    private boolean released;

    SimpleExoPlayer(RenderersFactory renderersFactory, TrackSelector trackSelector) {
        this.rendererTrackTypes = renderersFactory.getRendererTrackTypes();
        this.trackSelector = trackSelector;
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        this.handler = new Handler(looper);
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        analyticsListeners.add(listener);
    }

    public void addTextOutput(TextOutput output) {
        textOutputs.add(output);
    }

    public void setVideoSurface(Surface surface) {
        this.surface = surface;
    }

    public int getRendererCount() {
        return rendererTrackTypes.length;
    }

    public int getRendererType(int index) {
        return rendererTrackTypes[index];
    }

    public void prepare(MediaSource mediaSource) {
        if (released) {
            return;
        }
        this.mediaSource = mediaSource;
        stopClock();
        basePositionMs = 0;
        timeline = Timeline.EMPTY;
        setState(STATE_BUFFERING);
        final MediaSource preparing = mediaSource;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released || SimpleExoPlayer.this.mediaSource != preparing) {
                    return;
                }
                // The source is "prepared": one window, no tracks (nothing is decoded).
                timeline = new Timeline(1, C.TIME_UNSET);
                trackSelector.selectTracks(rendererTrackTypes.length);
                for (Player.EventListener listener : listeners) {
                    listener.onTimelineChanged(timeline, null, TIMELINE_CHANGE_REASON_PREPARED);
                }
                TrackSelectionArray selections = new TrackSelectionArray();
                for (Player.EventListener listener : listeners) {
                    listener.onTracksChanged(TrackGroupArray.EMPTY, selections);
                }
                AnalyticsListener.EventTime eventTime = newEventTime();
                for (AnalyticsListener listener : analyticsListeners) {
                    listener.onTracksChanged(eventTime, TrackGroupArray.EMPTY, selections);
                }
                setState(STATE_READY);
            }
        });
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (released || this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        updateClock();
        notifyStateChanged(playWhenReady, playbackState);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void seekTo(long positionMs) {
        if (released) {
            return;
        }
        boolean running = clockStartRealtimeMs != C.TIME_UNSET;
        basePositionMs = Math.max(0, positionMs);
        clockStartRealtimeMs = running ? SystemClock.elapsedRealtime() : C.TIME_UNSET;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : listeners) {
                    listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
                }
                for (Player.EventListener listener : listeners) {
                    listener.onSeekProcessed();
                }
            }
        });
    }

    public long getCurrentPosition() {
        if (clockStartRealtimeMs == C.TIME_UNSET) {
            return basePositionMs;
        }
        return basePositionMs + SystemClock.elapsedRealtime() - clockStartRealtimeMs;
    }

    /** Nothing about the stream is known, so neither is its duration. */
    public long getDuration() {
        return C.TIME_UNSET;
    }

    public Timeline getCurrentTimeline() {
        return timeline;
    }

    public int getCurrentWindowIndex() {
        return 0;
    }

    public void release() {
        stopClock();
        released = true;
        playbackState = STATE_IDLE;
        mediaSource = null;
        surface = null;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        analyticsListeners.clear();
        textOutputs.clear();
    }

    private void setState(int state) {
        playbackState = state;
        updateClock();
        notifyStateChanged(playWhenReady, state);
    }

    /** The position advances only while READY and asked to play. */
    private void updateClock() {
        boolean shouldRun = playWhenReady && playbackState == STATE_READY;
        if (shouldRun && clockStartRealtimeMs == C.TIME_UNSET) {
            clockStartRealtimeMs = SystemClock.elapsedRealtime();
        } else if (!shouldRun) {
            stopClock();
        }
    }

    private void stopClock() {
        basePositionMs = getCurrentPosition();
        clockStartRealtimeMs = C.TIME_UNSET;
    }

    private void notifyStateChanged(final boolean playWhenReady, final int state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
                AnalyticsListener.EventTime eventTime = newEventTime();
                for (AnalyticsListener listener : analyticsListeners) {
                    listener.onPlayerStateChanged(eventTime, playWhenReady, state);
                }
            }
        });
    }

    private AnalyticsListener.EventTime newEventTime() {
        return new AnalyticsListener.EventTime(SystemClock.elapsedRealtime(), getCurrentPosition());
    }
}
