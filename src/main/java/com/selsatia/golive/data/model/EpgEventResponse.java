/*
 * Holds one programme-guide event read from JSON by Gson: an id, a description, a preview URL, the
 * dash and hls strings and the time from which it is available. There are no setters, so the
 * constructor is the only way to set the fields. equals and hashCode use the id and the four
 * strings but leave availabilityTime out, so two events that differ only in that time count as
 * equal and hash alike.
 */
package com.selsatia.golive.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class EpgEventResponse implements Serializable {

    @SerializedName("id")
    private int id;

    @SerializedName("description")
    private String description;

    @SerializedName("previewUrl")
    private String previewUrl;

    @SerializedName("dash")
    private String dash;

    @SerializedName("hls")
    private String hls;

    @SerializedName("availabilityTime")
    private Date availabilityTime;

    public EpgEventResponse(int id, String description, String previewUrl, String dash, String hls, Date availabilityTime) {
        this.id = id;
        this.description = description;
        this.previewUrl = previewUrl;
        this.dash = dash;
        this.hls = hls;
        this.availabilityTime = availabilityTime;
    }

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public String getDash() {
        return dash;
    }

    public String getHls() {
        return hls;
    }

    public Date getAvailabilityTime() {
        return availabilityTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals an EpgEventResponse.
        if (o == null || getClass() != o.getClass()) return false;

        EpgEventResponse that = (EpgEventResponse) o;

        if (id != that.id) return false;
        if (description != null ? !description.equals(that.description) : that.description != null)
            return false;
        if (previewUrl != null ? !previewUrl.equals(that.previewUrl) : that.previewUrl != null)
            return false;
        if (dash != null ? !dash.equals(that.dash) : that.dash != null) return false;
        return !(hls != null ? !hls.equals(that.hls) : that.hls != null);
    }

    @Override
    public int hashCode() {
        // Each field is folded in with the multiplier 31, and a null counts as 0. For id 5 with
        // every string null the steps are 155, 4805, 148955 and then 4617605.
        int result = id;
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (previewUrl != null ? previewUrl.hashCode() : 0);
        result = 31 * result + (dash != null ? dash.hashCode() : 0);
        result = 31 * result + (hls != null ? hls.hashCode() : 0);
        return result;
    }
}
