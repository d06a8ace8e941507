// Stand-in for the Cast Companion Library's CastConfiguration and its Builder (the library is not
// served). Only the receiver application id is kept; the other options do not apply to the
// stand-in VideoCastManager and its pretend device, so the builder just accepts them.
package com.google.android.libraries.cast.companionlibrary.cast;

import com.google.android.libraries.cast.companionlibrary.cast.dialog.video.VideoMediaRouteDialogFactory;

import java.util.Locale;

public class CastConfiguration {

    final String applicationId;

    CastConfiguration(String applicationId) {
        this.applicationId = applicationId;
    }

    public static class Builder {

        private final String applicationId;

        public Builder(String applicationId) {
            this.applicationId = applicationId;
        }

        public Builder enableAutoReconnect() {
            return this;
        }

        public Builder enableCaptionManagement() {
            return this;
        }

        public Builder enableDebug() {
            return this;
        }

        public Builder enableLockScreen() {
            return this;
        }

        public Builder enableNotification() {
            return this;
        }

        public Builder enableWifiReconnection() {
            return this;
        }

        public Builder setLaunchOptions(boolean relaunchIfRunning, Locale locale) {
            return this;
        }

        public Builder setMediaRouteDialogFactory(VideoMediaRouteDialogFactory factory) {
            return this;
        }

        public Builder addNotificationAction(int actionType, boolean showInCompatView) {
            return this;
        }

        public Builder addNamespace(String namespace) {
            return this;
        }

        public Builder setForwardStep(int lengthInSeconds) {
            return this;
        }

        public CastConfiguration build() {
            return new CastConfiguration(applicationId);
        }
    }
}
