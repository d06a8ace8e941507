/*
 * Retrofit 1 endpoints for a channel's images: a single thumb, a preview, or a list of thumbs. For
 * example, getThumbs(7, 10, s, e) requests /api/channels/7/images/thumbs with count=10 and with
 * startTime and endTime set to s and e.
 */
package com.selsatia.golive.data.service;

import com.selsatia.golive.data.LoadDataException;
import com.selsatia.golive.model.Thumb;

import java.util.ArrayList;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public interface BasApiImages {

    @GET("/api/channels/{channel_id}/images/thumb")
    Thumb getThumb(@Path("channel_id") int channelId) throws LoadDataException;

    @GET("/api/channels/{channel_id}/images/preview")
    Thumb getPreview(@Path("channel_id") int channelId) throws LoadDataException;

    @GET("/api/channels/{channel_id}/images/thumbs")
    ArrayList<Thumb> getThumbs(@Path("channel_id") int channelId, @Query("count") int count,
                               @Query("startTime") String startTime, @Query("endTime") String endTime) throws LoadDataException;

}
