package com.selsatia.golive.data.service;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to the device registration (POST /api/devices): the OTT account the device belongs to.
 * SecureStorage keeps it as JSON.
 */
public class AccountIdMessage {

    @SerializedName("ottAccountId")
    private String ottAccountId;
}
