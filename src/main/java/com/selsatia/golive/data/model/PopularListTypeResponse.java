/*
 * Read-only name and description of one playlist type, filled by Gson from the JSON keys of the
 * same names.
 */
package com.selsatia.golive.data.model;

import com.google.gson.annotations.SerializedName;

public class PopularListTypeResponse {

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
