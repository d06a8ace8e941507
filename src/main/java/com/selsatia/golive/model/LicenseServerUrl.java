/*
 * Holds one URL string read by Gson from the JSON key licenseServerUrl.
 */
package com.selsatia.golive.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LicenseServerUrl implements Serializable {
    @SerializedName("licenseServerUrl")
    public String licenseServerUrl;
}
