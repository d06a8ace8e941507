// Stand-in for the Cast Companion Library's VideoCastConsumerImpl (the library is not served):
// a consumer of VideoCastManager events whose callbacks all do nothing until overridden.
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;

public class VideoCastConsumerImpl {

    public VideoCastConsumerImpl() {
    }

    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId,
                                       boolean wasLaunched) {
    }

    public void onApplicationConnectionFailed(int errorCode) {
    }

    public void onApplicationStopFailed(int errorCode) {
    }

    public void onMediaLoadResult(int statusCode) {
    }

    public void onRemoteMediaPlayerStatusUpdated() {
    }

    public void onDataMessageReceived(String message) {
    }

    public void onDataMessageSendFailed(int errorCode) {
    }

    public void onFailed(int resourceId, int statusCode) {
    }

    public void onDisconnected() {
    }

    public void onConnectionSuspended(int cause) {
    }

    public void onConnectivityRecovered() {
    }

    public void onCastAvailabilityChanged(boolean castPresent) {
    }
}
