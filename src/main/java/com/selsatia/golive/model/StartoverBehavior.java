/*
 * Startover modes that Gson reads from lowercase names. NONE has no @SerializedName, so Gson
 * matches it only by the exact text NONE.
 */
package com.selsatia.golive.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Startover behavior of a live stream.
 */
public enum  StartoverBehavior implements Serializable {
    @SerializedName("increasing") INCREASING,
    @SerializedName("constant") CONSTANT,
    @SerializedName("vod") @Deprecated VOD,
    NONE;
}
