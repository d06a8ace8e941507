/*
 * Describes one service device exchanged through Gson. The constructor never leaves the readable
 * name null, and the id getter turns a null id into an empty string.
 */
package com.selsatia.golive.model;

import android.support.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ServiceDevice implements Serializable {

    @Expose
    private String friendlyName;
    /**
     * Gson reads and writes this field under the JSON key deviceId.
     */
    @Expose
    @SerializedName("deviceId")
    private String cxDeviceId;
    @Expose
    private boolean operatorControlled;
    @Expose
    @SerializedName("deviceType")
    private String type;

    public ServiceDevice(String friendlyName, String cxDeviceId, boolean operatorControlled, String type) {
        // A null name becomes "Unknown Device", which backs the @NonNull on getFriendlyName.
        if (friendlyName == null) {
            this.friendlyName = "Unknown Device";
        } else {
            this.friendlyName = friendlyName;
        }
        this.cxDeviceId = cxDeviceId;
        this.operatorControlled = operatorControlled;
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getCxDeviceId() {
        if (cxDeviceId == null)
            return "";

        return cxDeviceId;
    }

    @NonNull
    public String getFriendlyName() {
        return friendlyName;
    }
}
