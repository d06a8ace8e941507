/*
 * Gson model of a version-check reply; the defaults VERSION_OK and an empty store URL apply when
 * the JSON omits those fields.
 */
package com.selsatia.golive.model;

import com.google.gson.annotations.SerializedName;

public class CheckVersionResponse
{
    @SerializedName("status")
    public Status status = Status.VERSION_OK;
    @SerializedName("appStoreUrl")
    public String appStoreUrl = "";

    public enum Status
    {
        @SerializedName("VERSION_OK")
        VERSION_OK,
        @SerializedName("FORCE_UPGRADE")
        FORCE_UPGRADE,
        @SerializedName("RECOMMENDED_UPGRADE")
        RECOMMENDED_UPGRADE,
    }
}
