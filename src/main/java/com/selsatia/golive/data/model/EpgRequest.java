/*
 * Body for the epg grid POST, which sends the channel ids under the JSON key channelsIds.
 */
package com.selsatia.golive.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EpgRequest {

    @SerializedName("channelsIds")
    private List<Integer> channelsIds;

    public EpgRequest(List<Integer> channelsIds) {
        this.channelsIds = channelsIds;
    }

}
