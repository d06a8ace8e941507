/*
 * Reports failed seeks on the cast device: when a MediaChannelResult is unsuccessful, onResult
 * passes the seek-failure string resource and the status code to the VideoCastManager's onFailed.
 * Successful results are ignored.
 */
package com.selsatia.golive.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

public class SeekResultCallback implements ResultCallback<RemoteMediaPlayer.MediaChannelResult> {
    private VideoCastManager videoCastManager;

    public SeekResultCallback(VideoCastManager videoCastManager) {
        this.videoCastManager = videoCastManager;
    }

    @Override
    public void onResult(@NonNull RemoteMediaPlayer.MediaChannelResult result) {
        if (!result.getStatus().isSuccess()) {
            videoCastManager.onFailed(com.selsatia.golive.R.string.ccl_failed_seek, result.getStatus().getStatusCode());
        }
    }
}
