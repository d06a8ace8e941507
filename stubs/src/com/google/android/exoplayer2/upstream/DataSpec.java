// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// Describes one request: where, and what body to POST (if any).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class DataSpec {

    /** The server may send the body gzip-compressed. */
    public static final int FLAG_ALLOW_GZIP = 1;

    public final Uri uri;
    /** Body to POST, or null for a GET. */
    public final byte[] postBody;

    public DataSpec(Uri uri, byte[] postBody, long absoluteStreamPosition, long position, long length,
            String key, int flags) {
        this.uri = uri;
        this.postBody = postBody;
    }
}
