/*
 * Playback modes that Gson matches to lowercase JSON names. getSerializedName returns the same
 * lowercase text, for example catchup for CATCHUP, for use outside Gson.
 */
package com.selsatia.golive.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public enum LiveMode implements Serializable {
    @SerializedName("basic") BASIC("basic"),
    @SerializedName("startover") STARTOVER("startover"),
    @SerializedName("catchup") CATCHUP("catchup");

    private String serializedName;

    LiveMode(String serializedName) {
        this.serializedName = serializedName;
    }

    public String getSerializedName() {
        return serializedName;
    }
}
