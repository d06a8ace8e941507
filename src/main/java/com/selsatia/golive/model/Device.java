package com.selsatia.golive.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the device registration request (POST /api/devices): this device's identifier.
 */
public class Device {

    @SerializedName("deviceId")
    private String deviceId;

    public Device(String deviceId) {
        this.deviceId = deviceId;
    }
}
