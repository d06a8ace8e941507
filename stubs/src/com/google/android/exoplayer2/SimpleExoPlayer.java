// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// A player that decodes nothing: prepare() goes to BUFFERING while the source loads its manifest,
// then to READY with the source's timeline and track groups (a failed load is reported through
// onPlayerError and the player goes IDLE). play/pause only start and stop a position clock, and the
// listeners are told on the player's Looper, as a real player reports asynchronously. A live window
// starts playing at its live edge, an on-demand one at its start; the position stays inside the
// window.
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

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    private final int[] rendererTrackTypes;
    private final TrackSelector trackSelector;
    private final Handler handler;
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<AnalyticsListener> analyticsListeners = new CopyOnWriteArrayList<>();
    private final List<TextOutput> textOutputs = new CopyOnWriteArrayList<>();

    private static final long SEGMENT_DURATION_MS = 4000;

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private int lastLoadTimeMs;
    private long lastBytesLoaded;
    /**
     * A real player's bandwidth meter reports as each segment loads while it plays; this one loads only the
     * manifest, so it reports that transfer once a segment's duration while playing.
     */
    private final Runnable bandwidthSample = new Runnable() {
        @Override
        public void run() {
            if (lastBytesLoaded > 0) {
                long bitrateEstimate = lastBytesLoaded * 8000 / Math.max(1, lastLoadTimeMs);
                AnalyticsListener.EventTime eventTime = newEventTime();
                for (AnalyticsListener listener : analyticsListeners) {
                    listener.onBandwidthEstimate(eventTime, lastLoadTimeMs, lastBytesLoaded, bitrateEstimate);
                }
            }
            updateSelectedTracks();
            handler.postDelayed(this, SEGMENT_DURATION_MS);
        }
    };
    private Timeline timeline = Timeline.EMPTY;
    private TrackSelectionArray trackSelections = new TrackSelectionArray();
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

    /**
     * No cues are ever passed to these outputs here, unlike the library, which hands subtitle cues
     * to them as they play.
     */
    public void addTextOutput(TextOutput output) {
        textOutputs.add(output);
    }

    /**
     * The surface is only kept; nothing is ever drawn to it, unlike the library, which renders
     * video onto it.
     */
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
        if (this.mediaSource != null) {
            this.mediaSource.releaseSource();
        }
        this.mediaSource = mediaSource;
        stopClock();
        basePositionMs = 0;
        timeline = Timeline.EMPTY;
        setState(STATE_BUFFERING);
        mediaSource.prepareSource(handler, new MediaSource.SourceInfoRefreshListener() {
            @Override
            public void onSourceInfoRefreshed(Timeline newTimeline, Object manifest, TrackGroupArray trackGroups) {
                timeline = newTimeline;
                Timeline.Window window = newTimeline.getWindow(0, new Timeline.Window());
                basePositionMs = window.isDynamic && window.durationMs != C.TIME_UNSET ? window.durationMs : 0;
                trackSelections = trackSelector.selectTracks(rendererTrackTypes, trackGroups);
                updateSelectedTracks();
                for (Player.EventListener listener : listeners) {
                    listener.onTimelineChanged(newTimeline, manifest, TIMELINE_CHANGE_REASON_PREPARED);
                }
                for (Player.EventListener listener : listeners) {
                    listener.onTracksChanged(trackGroups, trackSelections);
                }
                AnalyticsListener.EventTime eventTime = newEventTime();
                for (AnalyticsListener listener : analyticsListeners) {
                    listener.onTracksChanged(eventTime, trackGroups, trackSelections);
                }
                setState(STATE_READY);
            }

            @Override
            public void onLoadCompleted(int loadTimeMs, long bytesLoaded) {
                lastLoadTimeMs = loadTimeMs;
                lastBytesLoaded = bytesLoaded;
            }

            @Override
            public void onSourceError(IOException error) {
                setState(STATE_IDLE);
                ExoPlaybackException exception = new ExoPlaybackException(error);
                for (Player.EventListener listener : listeners) {
                    listener.onPlayerError(exception);
                }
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

    /**
     * The playback state is left as it is, unlike the library's player, which goes through
     * BUFFERING while a seek is carried out.
     */
    public void seekTo(long positionMs) {
        if (released) {
            return;
        }
        boolean running = clockStartRealtimeMs != C.TIME_UNSET;
        long durationMs = getDuration();
        basePositionMs = Math.max(0, durationMs != C.TIME_UNSET ? Math.min(positionMs, durationMs) : positionMs);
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
        long position = basePositionMs;
        if (clockStartRealtimeMs != C.TIME_UNSET) {
            position += SystemClock.elapsedRealtime() - clockStartRealtimeMs;
        }
        long durationMs = getDuration();
        // The position stops at the window's end and the state never becomes ENDED here, unlike
        // the library, which reports ENDED when playback finishes.
        return durationMs != C.TIME_UNSET ? Math.min(position, durationMs) : position;
    }

    /** The window's length, or C.TIME_UNSET before the source is prepared or when it is not known. */
    public long getDuration() {
        if (timeline.getWindowCount() == 0) {
            return C.TIME_UNSET;
        }
        return timeline.getWindow(0, new Timeline.Window()).durationMs;
    }

    public TrackSelectionArray getCurrentTrackSelections() {
        return trackSelections;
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
        if (mediaSource != null) {
            mediaSource.releaseSource();
        }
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
            handler.postDelayed(bandwidthSample, SEGMENT_DURATION_MS);
        } else if (!shouldRun) {
            stopClock();
        }
    }

    private void stopClock() {
        handler.removeCallbacks(bandwidthSample);
        basePositionMs = getCurrentPosition();
        clockStartRealtimeMs = C.TIME_UNSET;
    }

    /** As a real player does before each segment it loads. */
    private void updateSelectedTracks() {
        for (int i = 0; i < trackSelections.length; i++) {
            if (trackSelections.get(i) != null) {
                // The buffered duration is always passed as 0 here, unlike the library, which
                // passes how much media is buffered ahead of the position.
                trackSelections.get(i).updateSelectedTrack(getCurrentPosition() * 1000, 0, C.TIME_UNSET);
            }
        }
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
        return new AnalyticsListener.EventTime(getCurrentPosition());
    }
}
