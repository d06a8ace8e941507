/*
 * Declares the Retrofit 1 endpoints of the main service: login and token refresh, device
 * registration and removal, channel, device and licence lookups, search, playlists, usage
 * statistics, version check and the programme-guide grid. Each method is a synchronous call whose
 * annotation gives the HTTP verb and a path relative to the configured endpoint. @Path fills a
 * brace in the path, @Query appends a query parameter, @Body serializes an object as the request
 * body and @Field adds a form field. Results typed Answer have the shape AnswerDeserializer
 * builds.
 */
package com.selsatia.golive.data.service;

import com.selsatia.golive.data.LoadDataException;
import com.selsatia.golive.data.model.EpgEventResponse;
import com.selsatia.golive.data.model.EpgRequest;
import com.selsatia.golive.data.model.EpgResponse;
import com.selsatia.golive.data.model.PopularListTypeResponse;
import com.selsatia.golive.data.model.SearchEventsRequest;
import com.selsatia.golive.data.model.SearchEventsResponse;
import com.selsatia.golive.model.Authdata;
import com.selsatia.golive.model.BasToken;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.CheckVersionRequest;
import com.selsatia.golive.model.CheckVersionResponse;
import com.selsatia.golive.model.Device;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.model.LicenseServerUrl;
import com.selsatia.golive.model.ServiceDevice;
import com.selsatia.golive.model.UsingStatisticsRequest;

import java.util.ArrayList;

import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface BasApiData {

    String API_VERSION = "1.0";
    /**
     * login and refreshToken post to the same form-encoded URL and differ in their grant_type and
     * credential fields. grant_type takes the strings held by GrantType, and operatorId replaces
     * {operator_id}.
     */
    @POST("/oauth/{operator_id}/token")
    @FormUrlEncoded
    BasToken login(@Field("grant_type") String grantType, @Field("username") String username,
                   @Field("password") String password, @Field("scope") String scope, @Path("operator_id") String operatorId)
            throws LoadDataException;

    @POST("/oauth/{operator_id}/token")
    @FormUrlEncoded
    BasToken refreshToken(@Field("grant_type") String grantType, @Field("refresh_token") String refreshToken,
                          @Path("operator_id") String operatorId)
            throws LoadDataException;

    @POST("/logout")
    Void logout(@Query("scope") String scope) throws LoadDataException;

    /**
     * ArrayList<Channel> is the one result type for which AnswerDeserializer copies the reply's
     * token and token_expire onto each channel.
     */
    @GET("/api/devices/channels")
    Answer<ArrayList<Channel>> channels() throws LoadDataException;

    @POST("/api/devices")
    AccountIdMessage initDevice(@Body Device device)
            throws LoadDataException;

    /**
     * The custom DELETE_WITH_BODY annotation sends this request with the DELETE verb.
     */
    @DELETE_WITH_BODY("/api/devices/{device_id}")
    Void deleteDevice(@Path("device_id") String deviceId)
            throws LoadDataException;

    @GET("/api/devices")
    Answer<ArrayList<ServiceDevice>> devices()
            throws LoadDataException;

    @GET("/api/devices/token")
    Authdata authdata() throws LoadDataException;

    @GET("/api/search")
    Answer<ArrayList<EventItem>> catchup(@Query("q") String title) throws LoadDataException;

    @GET("/api/playlists")
    Answer<ArrayList<PopularListTypeResponse>> popularListTypes() throws LoadDataException;

    @GET("/api/playlists/{type}")
    Answer<ArrayList<EventItem>> popularEvents(@Path("type") String type) throws LoadDataException;

    @GET("/api/drm/widevine/config")
    LicenseServerUrl licenseServerUrl() throws LoadDataException;

    @POST("/api/devices/allowUsageStats")
    Void sendUsingStatistics(@Body UsingStatisticsRequest settings)
            throws LoadDataException;

    @POST("/api/notification/{operator_id}/checkversion")
    CheckVersionResponse checkVersion(@Body CheckVersionRequest request, @Path("operator_id") String operatorId)
            throws LoadDataException;

    @POST("/api/epg/grid")
    Answer<EpgResponse> getEpg(@Body EpgRequest request) throws LoadDataException;

    /**
     * Both ids go into the path, so channel 12 and programme 345 request /api/epg/grid/12/345.
     */
    @GET("/api/epg/grid/{channelId}/{programId}")
    Answer<EpgEventResponse> getEpgEvent(@Path("channelId") int channelId, @Path("programId") int programId) throws LoadDataException;

    @POST("/api/search/past")
    Answer<SearchEventsResponse> searchPastEvents(@Body SearchEventsRequest request) throws LoadDataException;

    @POST("/api/search/future")
    Answer<SearchEventsResponse> searchFutureEvents(@Body SearchEventsRequest request) throws LoadDataException;

    /**
     * The grant_type values for the token endpoint, where value holds the exact string sent in the
     * form.
     */
    enum GrantType {
        PASSWORD("password"),
        REFRESH_TOKEN("refresh_token");

        public final String value;

        GrantType(String value) {
            this.value = value;
        }
    }
}
