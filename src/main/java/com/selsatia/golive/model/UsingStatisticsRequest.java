/*
 * Request body carrying one boolean under the JSON key allow, set from the constructor.
 */
package com.selsatia.golive.model;

import com.google.gson.annotations.SerializedName;

public class UsingStatisticsRequest {
    @SerializedName("allow")
    private boolean isAccepted;

    public UsingStatisticsRequest(boolean isAccepted) {
        this.isAccepted = isAccepted;
    }
}
