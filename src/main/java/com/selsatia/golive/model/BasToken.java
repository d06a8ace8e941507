/*
 * Immutable token reply whose fields Gson maps from snake_case JSON keys: access token, token
 * type, refresh token and lifetime.
 */
package com.selsatia.golive.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BasToken implements Serializable
{
    @SerializedName("expires_in")
    public final long expires_in;
    @SerializedName("access_token")
    public final String token;
    @SerializedName("token_type")
    public final String tokenType;
    @SerializedName("refresh_token")
    public final String refreshToken;

    /**
     * Lets code build a token directly, with arguments in field order.
     */
    public BasToken(long expires_in, String token, String tokenType, String refreshToken)
    {
        this.expires_in = expires_in;
        this.token = token;
        this.tokenType = tokenType;
        this.refreshToken = refreshToken;
    }
}
