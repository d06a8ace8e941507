/*
 * Login credentials that Gson sends as username and password. deviceId has no @SerializedName, so
 * it travels under its own field name.
 */
package com.selsatia.golive.model;

import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName("username")
    public final String name;
    @SerializedName("password")
    public final String password;
    public final String deviceId;

    public User(String name, String password, String deviceId) {
        this.name = name;
        this.password = password;
        this.deviceId = deviceId;
    }
}
