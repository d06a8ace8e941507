/*
 * Gson request body for a version check that sends os as Android along with the given app version.
 */
package com.selsatia.golive.model;

import com.google.gson.annotations.SerializedName;

public class CheckVersionRequest
{
    @SerializedName("os")
    private String os = "Android";

    @SerializedName("appVersion")
    private String appVersion;

    public CheckVersionRequest(String appVersion)
    {
        this.appVersion = appVersion;
    }
}
