// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// Constants the project and this stand-in use.
package com.google.android.exoplayer2;

import java.util.UUID;

public final class C {

    /** A time or duration that is not known. Equal to -Long.MAX_VALUE. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    /** A length that is not known (read to the end). */
    public static final int LENGTH_UNSET = -1;
    /** Returned by a read when the input has ended. */
    public static final int RESULT_END_OF_INPUT = -1;

    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;
    public static final int TRACK_TYPE_METADATA = 4;

    public static final int SELECTION_REASON_INITIAL = 1;
    public static final int SELECTION_REASON_ADAPTIVE = 3;

    /** The Widevine DRM system id. */
    public static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    private C() {
    }
}
