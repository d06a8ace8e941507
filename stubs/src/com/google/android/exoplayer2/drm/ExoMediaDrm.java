// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
package com.google.android.exoplayer2.drm;

/**
 * Unlike the library's interface, it declares no methods such as openSession or getKeyRequest.
 */
public interface ExoMediaDrm<T> {

    final class ProvisionRequest {

        private final byte[] data;
        private final String defaultUrl;

        public ProvisionRequest(byte[] data, String defaultUrl) {
            this.data = data;
            this.defaultUrl = defaultUrl;
        }

        public byte[] getData() {
            return data;
        }

        public String getDefaultUrl() {
            return defaultUrl;
        }
    }

    final class KeyRequest {

        private final byte[] data;

        public KeyRequest(byte[] data) {
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }
    }
}
