/*
 * Gson-mapped holder for a single token string read from JSON.
 */
package com.selsatia.golive.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Authdata implements Serializable
{
    @SerializedName("token")
    public String token;
}
