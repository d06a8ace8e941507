// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// The stand-in player's timeline: empty before prepare, then a single window taken from the source's
// manifest. A live (dynamic) window grows with the elapsed time since the manifest was read, up to
// its maximum length (the time-shift buffer depth); after that its start moves forward instead.
package com.google.android.exoplayer2;

import android.os.SystemClock;

public class Timeline {

    public static final Timeline EMPTY = new Timeline(0, C.TIME_UNSET, C.TIME_UNSET, false, C.TIME_UNSET);

    private final int windowCount;
    private final long windowStartTimeMs;
    private final long durationMs;
    private final boolean isDynamic;
    private final long maxDurationMs;
    private final long createdRealtimeMs;

    /**
     * @param windowStartTimeMs wall-clock time of the window start when created, or C.TIME_UNSET
     * @param durationMs window length when created, or C.TIME_UNSET
     * @param isDynamic whether the window grows (a live stream)
     * @param maxDurationMs the longest a dynamic window gets, or C.TIME_UNSET for no limit
     */
    public Timeline(int windowCount, long windowStartTimeMs, long durationMs, boolean isDynamic,
            long maxDurationMs) {
        this.windowCount = windowCount;
        this.windowStartTimeMs = windowStartTimeMs;
        this.durationMs = durationMs;
        this.isDynamic = isDynamic;
        this.maxDurationMs = maxDurationMs;
        this.createdRealtimeMs = SystemClock.elapsedRealtime();
    }

    public int getWindowCount() {
        return windowCount;
    }

    public Window getWindow(int windowIndex, Window window) {
        if (windowIndex < 0 || windowIndex >= windowCount) {
            throw new IndexOutOfBoundsException("window " + windowIndex + " of " + windowCount);
        }
        long duration = durationMs;
        long start = windowStartTimeMs;
        if (isDynamic && durationMs != C.TIME_UNSET) {
            duration = durationMs + SystemClock.elapsedRealtime() - createdRealtimeMs;
            if (maxDurationMs != C.TIME_UNSET && duration > maxDurationMs) {
                if (start != C.TIME_UNSET) {
                    start += duration - maxDurationMs;
                }
                duration = maxDurationMs;
            }
        }
        window.windowStartTimeMs = start;
        window.durationMs = duration;
        window.isDynamic = isDynamic;
        return window;
    }

    public static final class Window {
        /** Wall-clock time of the window's start in ms, or C.TIME_UNSET. */
        public long windowStartTimeMs = C.TIME_UNSET;
        /** Length of the window in ms, or C.TIME_UNSET. */
        public long durationMs = C.TIME_UNSET;
        /** Whether the window grows (live). */
        public boolean isDynamic;
    }
}
