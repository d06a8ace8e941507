/*
 * Bundles the settings a DRM license request needs: a device id, the license server URL and a
 * DrmTokenAcquirer that supplies the authentication token. Values are set once in the constructor
 * and exposed through getters only.
 */
package com.selsatia.client.integrationlayer.api;

public class DrmConfig {
    private final String deviceId;
    private final String licenseServerUrl;
    private DrmTokenAcquirer tokenAcquirer;

    public DrmConfig(String deviceId, String licenseServerUrl, DrmTokenAcquirer tokenAcquirer) {
        this.deviceId = deviceId;
        this.licenseServerUrl = licenseServerUrl;
        this.tokenAcquirer = tokenAcquirer;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getLicenseServerUrl() {
        return licenseServerUrl;
    }

    public DrmTokenAcquirer getTokenAcquirer() {
        return tokenAcquirer;
    }
}
