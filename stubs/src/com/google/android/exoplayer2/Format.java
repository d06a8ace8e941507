// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// A track's format: what the project reads and what the stand-in needs to map it to a renderer.
package com.google.android.exoplayer2;

public final class Format {

    /** The track's id in its manifest (a DASH Representation id), or null. */
    public final String id;
    /** The sample MIME type (e.g. "video/mp4", "audio/mp4", "text/vtt"), or null. */
    public final String sampleMimeType;
    /** Bitrate in bits per second, or -1 if unknown. */
    public final int bitrate;
    public final String language;

    public Format(String id, String sampleMimeType, int bitrate, String language) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.bitrate = bitrate;
        this.language = language;
    }

    /** The C.TRACK_TYPE_* of the format, from its MIME type; -1 if none fits. */
    public int getTrackType() {
        String mime = sampleMimeType == null ? "" : sampleMimeType;
        if (mime.startsWith("video/")) {
            return C.TRACK_TYPE_VIDEO;
        } else if (mime.startsWith("audio/")) {
            return C.TRACK_TYPE_AUDIO;
        } else if (mime.startsWith("text/") || mime.startsWith("application/ttml")) {
            return C.TRACK_TYPE_TEXT;
        }
        return -1;
    }
}
