/*
 * Request body carrying one push token, serialized by Gson under the key pushToken.
 */
package com.selsatia.golive.model;

import com.google.gson.annotations.SerializedName;

public class PushTokenRequest {
    @SerializedName("pushToken")
    private String token;

    public PushTokenRequest(String token) {
        this.token = token;
    }
}
