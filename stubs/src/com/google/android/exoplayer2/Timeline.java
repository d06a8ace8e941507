// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// The stand-in player's timeline: empty before prepare, then a single window whose wall-clock start
// is C.TIME_UNSET unless known.
package com.google.android.exoplayer2;

public class Timeline {

    public static final Timeline EMPTY = new Timeline(0, C.TIME_UNSET);

    private final int windowCount;
    private final long windowStartTimeMs;

    Timeline(int windowCount, long windowStartTimeMs) {
        this.windowCount = windowCount;
        this.windowStartTimeMs = windowStartTimeMs;
    }

    public int getWindowCount() {
        return windowCount;
    }

    public Window getWindow(int windowIndex, Window window) {
        if (windowIndex < 0 || windowIndex >= windowCount) {
            throw new IndexOutOfBoundsException("window " + windowIndex + " of " + windowCount);
        }
        window.windowStartTimeMs = windowStartTimeMs;
        return window;
    }

    public static final class Window {
        /** Wall-clock time of the window's start in ms, or C.TIME_UNSET. */
        public long windowStartTimeMs = C.TIME_UNSET;
    }
}
