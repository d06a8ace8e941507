/*
 * Wraps a Retrofit REST adapter for the backend API and turns its calls into blocking methods that
 * return model objects or throw LoadDataException. The constructor builds the adapter from the
 * configured base URL. It wires in a request interceptor that adds the bearer token, an error
 * handler that converts transport failures, a Gson converter with per-type Answer deserializers,
 * and an HTTP client that passes server time to TimeManager. The current BasToken is shared state:
 * login and the refresh methods replace it, and each later request reads it in the interceptor.
 * Methods that get an Answer wrapper pass it through checkError before returning its payload.
 */
package com.selsatia.golive.data.service;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.URLUtil;

import com.selsatia.golive.App;
import com.selsatia.golive.data.LoadDataException;
import com.selsatia.golive.data.Settings;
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
import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.model.LicenseServerUrl;
import com.selsatia.golive.model.Program;
import com.selsatia.golive.model.ServiceDevice;
import com.selsatia.golive.model.User;
import com.selsatia.golive.model.UsingStatisticsRequest;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.TimeManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Client;
import retrofit.client.Header;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class DataService {

    private static final String TAG = DataService.class.getName();

    /**
     * Current access token. While it is null, requests go out without the Authorization and
     * Accept-Version headers. It is written by login, the refresh methods and setBasToken.
     */
    private BasToken basToken;
    /**
     * Retrofit proxy for the API. It stays null when the constructor gets no base URL, and the
     * methods that check for that throw LoadDataException.
     */
    private BasApiData basApiData;

    /**
     * Runs on each outgoing request and reads basToken at that moment, so a token set after
     * construction applies to the next call. Example: tokenType "Bearer" and token "abc" give the
     * header value "Bearer abc".
     */
    private RequestInterceptor requestInterceptor = new RequestInterceptor() {

        @Override
        public void intercept(final RequestFacade request) {
            if (basToken != null) {
                final String bearer = basToken.tokenType + ' ' + basToken.token;
                request.addHeader(ServiceConstants.Request.AUTHORIZATION, bearer);
                request.addHeader(ServiceConstants.Request.VERSION, "1.0");
            }
        }
    };

    /**
     * Retrofit calls this for network, HTTP and conversion failures. The underlying exception is
     * logged when there is one, otherwise the RetrofitError itself is logged. The
     * LoadDataException returned here is thrown from the API call in place of the original error.
     */
    private ErrorHandler errorHandler = new ErrorHandler() {

        @Override
        public Throwable handleError(RetrofitError cause) {
            if (cause != null) {
                Throwable throwable = cause.getCause();
                if (throwable != null) {
                    Log.e(TAG, throwable.toString());
                } else {
                    Log.e(TAG, cause.toString());
                }
            }
            return new LoadDataException(cause);
        }
    };

    public DataService(Context context) {
        this(context, Settings.getInstance(context).getBackendBaseUrl());
    }

    /**
     * Returns early on a null or blank URL and leaves basApiData null instead of throwing, so
     * construction itself does not fail.
     */
    private DataService(Context context, @Nullable String basEndPoint) {
        if (basEndPoint == null || basEndPoint.trim().length() == 0) {
            Log.e(TAG, "DataService() creation error: endPoint == null or endPoint is empty string");
            return;
        }

        // Wrapping the configured OkHttpClient lets each response be inspected for timing headers
        // before Retrofit converts it.
        final Client client = new InterceptingOkHttpClient(ServiceConstants.getOkHttpClient(context));

        basApiData = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setEndpoint(basEndPoint)
                .setRequestInterceptor(requestInterceptor)
                .setErrorHandler(errorHandler)
                .setConverter(initConverter())
                .setClient(client)
                .build()
                .create(BasApiData.class);
    }


    /**
     * Gson matches adapters by the exact parameterized type. Each Answer<T> the API returns
     * therefore gets an AnswerDeserializer that is told the payload type T. An Answer of any other
     * type falls back to Gson's default reflection. The date format set here applies to Date
     * fields that Gson handles itself.
     */
    private GsonConverter initConverter() {

        Type answerChannels = new TypeToken<Answer<ArrayList<Channel>>>() {
        }.getType();
        Type listChannels = new TypeToken<ArrayList<Channel>>() {
        }.getType();

        Type answerSearchEvents = new TypeToken<Answer<SearchEventsResponse>>() {
        }.getType();
        Type listSearchEvents = new TypeToken<SearchEventsResponse>() {
        }.getType();

        Type answerPopularEvents = new TypeToken<Answer<ArrayList<EventItem>>>() {
        }.getType();
        Type listPopularEvents = new TypeToken<ArrayList<EventItem>>() {
        }.getType();

        Type answerPopularListTypes = new TypeToken<Answer<ArrayList<PopularListTypeResponse>>>() {
        }.getType();
        Type listPopularListTypes = new TypeToken<ArrayList<PopularListTypeResponse>>() {
        }.getType();

        Type answerDevices = new TypeToken<Answer<ArrayList<ServiceDevice>>>() {
        }.getType();
        Type listDevices = new TypeToken<ArrayList<ServiceDevice>>() {
        }.getType();

        Type answerEpg = new TypeToken<Answer<EpgResponse>>() {
        }.getType();
        Type singleEpg = new TypeToken<EpgResponse>() {
        }.getType();

        Type answerEpgEvent = new TypeToken<Answer<EpgEventResponse>>() {
        }.getType();
        Type singleEpgEvent = new TypeToken<EpgEventResponse>() {
        }.getType();

        Gson gson = new GsonBuilder()
                .setDateFormat(ServiceConstants.DATE_TIME_FORMAT)
                .registerTypeAdapter(answerChannels, new AnswerDeserializer<>(listChannels))
                .registerTypeAdapter(answerPopularEvents, new AnswerDeserializer<>(listPopularEvents))
                .registerTypeAdapter(answerSearchEvents, new AnswerDeserializer<>(listSearchEvents))
                .registerTypeAdapter(answerPopularListTypes, new AnswerDeserializer<>(listPopularListTypes))
                .registerTypeAdapter(answerDevices, new AnswerDeserializer<>(listDevices))
                .registerTypeAdapter(answerEpg, new AnswerDeserializer<>(singleEpg))
                .registerTypeAdapter(answerEpgEvent, new AnswerDeserializer<>(singleEpgEvent))
                .create();
        return new GsonConverter(gson);
    }


    /**
     * Retrofit client that passes each exchange through unchanged. When the server time header and
     * both local send and receive stamps are present, it also reports the server clock to
     * TimeManager.
     */
    @Deprecated
    private static class InterceptingOkHttpClient extends OkClient {

        /**
         * SimpleDateFormat keeps mutable state, so each thread gets its own parser. The Z pattern
         * letter expects a numeric offset such as +0000.
         */
        private final ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>() {
            @Override
            protected DateFormat initialValue() {
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            }
        };

        public InterceptingOkHttpClient() {
            super();
        }

        public InterceptingOkHttpClient(OkHttpClient client) {
            super(client);
        }

        @Override
        public Response execute(final Request request) throws IOException {
            final Response response = super.execute(request);

            if (response == null)
                return null;

            final List<Header> headers = response.getHeaders();

            if (headers == null)
                return response;

            final int headersSize = headers.size();

            Date serverDate = null;
            long sentTime = 0;
            long receivedTime = 0;

            // Header names are compared case-insensitively. A later header with the same name
            // overwrites the value read earlier.
            for (int i = 0; i < headersSize; i++) {
                try {
                    if (ServiceConstants.Response.BAS_TIME.equalsIgnoreCase(headers.get(i).getName())) {
                        serverDate = dateFormat.get().parse(headers.get(i).getValue());
                    } else if (ServiceConstants.Response.LOCAL_SENT.equalsIgnoreCase(headers.get(i).getName())) {
                        sentTime = Long.parseLong(headers.get(i).getValue());
                    } else if (ServiceConstants.Response.LOCAL_RECEIVED.equalsIgnoreCase(headers.get(i).getName())) {
                        receivedTime = Long.parseLong(headers.get(i).getValue());
                    }
                } catch (ParseException | NumberFormatException e) {
                    // Stop at the first malformed header, keeping the values read so far
                    break;
                }
            }

            // All three values are needed. A zero stamp means that header was absent, so no
            // correction is made from a partial set.
            if (serverDate != null && sentTime > 0 && receivedTime > 0) {
                timeCorrection(serverDate.getTime(), sentTime, receivedTime);
            }

            return response;
        }

        /**
         * Estimates the local moment the server stamped its time as the midpoint of the round
         * trip. Example: sent at 1000 ms and received at 1400 ms give a duration of 400 and a
         * local time of 1200, which is paired with the server time.
         */
        private void timeCorrection(long serverDate, long sentTime, long receivedTime) {
            long responseDuration = receivedTime - sentTime;
            long localTime = sentTime + responseDuration / 2;
            TimeManager.getInstance().setServerTime(serverDate, localTime);
        }
    }


    public void setBasToken(BasToken basToken) {
        this.basToken = basToken;
    }

    public BasToken getCurrentBasToken(){
        return basToken;
    }

    /**
     * Stores the returned token so later requests carry it. A null basApiData fails with
     * UNSPECIFIED_ERROR before any network call. The operator id is read from Settings on every
     * call.
     */
    public BasToken login(User user) throws LoadDataException {
        if (basApiData == null) {
            throw new LoadDataException(Error.Codes.UNSPECIFIED_ERROR);
        }
        final String operatorId = Settings.getInstance(App.getContext()).getOperatorId();
        basToken = basApiData.login(BasApiData.GrantType.PASSWORD.value, user.name, user.password, user.deviceId, operatorId);
        return basToken;
    }

    /**
     * Exchanges the given refresh token for a new token and replaces the stored one. The stored
     * token is unchanged until the call returns, so the interceptor still attaches it to this
     * request.
     */
    public BasToken refreshToken(@NonNull String basToken) throws LoadDataException {
        final String operatorId = Settings.getInstance(App.getContext()).getOperatorId();
        if (basApiData == null) {
            throw new LoadDataException(Error.Codes.NOT_AUTHENTICATED);
        }
        this.basToken = basApiData.refreshToken(BasApiData.GrantType.REFRESH_TOKEN.value, basToken, operatorId);
        return this.basToken;
    }

    /**
     * Clears the stored token before the call, so the interceptor sends the refresh request
     * without the old Authorization header. With no stored token it makes no request and returns
     * null. If the request throws, the stored token stays null.
     */
    public BasToken refreshCurrentToken() throws LoadDataException {
        if (basToken != null) {
            String currentRefreshToken = basToken.refreshToken;
            setBasToken(null);
            final String operatorId = Settings.getInstance(App.getContext()).getOperatorId();
            basToken = basApiData.refreshToken(BasApiData.GrantType.REFRESH_TOKEN.value, currentRefreshToken, operatorId);
        }
        return basToken;
    }

    public void logout(final String deviceId) throws LoadDataException {
        basApiData.logout(deviceId);
    }

    public AccountIdMessage initDevice(Device device) throws LoadDataException {
        return basApiData.initDevice(device);
    }

    /**
     * Unwraps the channel list, then normalises each channel and its programs in place before
     * returning that same list.
     */
    public ArrayList<Channel> getChannels() throws LoadDataException {
        if (basApiData == null) {
            Log.d(getClass().getName(), "getChannels() failed because basApiData = null || device = null");
            throw new LoadDataException(Error.Codes.UNSPECIFIED_ERROR);
        }

        Answer<ArrayList<Channel>> getChannelsAnswer = basApiData.channels();
        // checkError must run before getData, so that a null or error answer never reaches the
        // null-field pass.
        checkError(getChannelsAnswer);
        removeNullsOnDateFields(getChannelsAnswer.getData());
        return getChannelsAnswer.getData();
    }

    /**
     * Expects a non-null list whose channels each return a non-null program list. fixNullFields is
     * applied to every channel and every program in place.
     */
    private void removeNullsOnDateFields(@NonNull final ArrayList<Channel> channels) {
        for (Channel channel : channels) {
            channel.fixNullFields();
            List<Program> programs = channel.getPrograms();
            for (Program program : programs) {
                program.fixNullFields();
            }
        }
    }

    /**
     * This and the methods below that use Answer share one shape: call the API, let checkError
     * throw on a null or error answer, then return the payload.
     */
    public SearchEventsResponse searchPastEvents(SearchEventsRequest request) throws LoadDataException {
        Answer<SearchEventsResponse> getSearchPastEventsAnswer = basApiData.searchPastEvents(request);
        checkError(getSearchPastEventsAnswer);
        return getSearchPastEventsAnswer.getData();
    }

    public SearchEventsResponse searchFutureEvents(SearchEventsRequest request) throws LoadDataException {
        Answer<SearchEventsResponse> getSearchFutureEventsAnswer = basApiData.searchFutureEvents(request);
        checkError(getSearchFutureEventsAnswer);
        return getSearchFutureEventsAnswer.getData();
    }

    public ArrayList<PopularListTypeResponse> getPopularListTypes() throws LoadDataException {
        Answer<ArrayList<PopularListTypeResponse>> getPopularListTypesAnswer = basApiData.popularListTypes();
        checkError(getPopularListTypesAnswer);
        return getPopularListTypesAnswer.getData();
    }

    public ArrayList<EventItem> getPopularEvents(String popularListType) throws LoadDataException {
        Answer<ArrayList<EventItem>> getPopularEventsAnswer = basApiData.popularEvents(popularListType);
        checkError(getPopularEventsAnswer);
        return getPopularEventsAnswer.getData();
    }

    public ArrayList<ServiceDevice> getDevices() throws LoadDataException {
        Answer<ArrayList<ServiceDevice>> getDevicesAnswer = basApiData.devices();
        checkError(getDevicesAnswer);
        return getDevicesAnswer.getData();
    }

    public void deleteDevice(String device) throws LoadDataException {
        basApiData.deleteDevice(device);
    }

    /**
     * Rejects a response whose token is null, so callers only receive authdata that carries a
     * token.
     */
    public Authdata getAuthdata() throws LoadDataException {
        if (basApiData == null) {
            Log.e(TAG, "#getAuthdata() call failed because basApiData = null || device = null");
            throw new LoadDataException(Error.Codes.UNSPECIFIED_ERROR);
        }

        Authdata authdata = basApiData.authdata();
        if (authdata.token == null) {
            Log.e(TAG, "#getAuthdata() call failed: null token in response");
            throw new LoadDataException(Error.Codes.UNSPECIFIED_ERROR);
        }

        return authdata;
    }

    /**
     * A null request returns null without contacting the server. Otherwise the operator id from
     * Settings is sent with the request.
     */
    public CheckVersionResponse checkVersion(CheckVersionRequest request) throws LoadDataException {
        if (request != null) {
            final String operatorId = Settings.getInstance(App.getContext()).getOperatorId();
            return basApiData.checkVersion(request, operatorId);
        } else {
            return null;
        }
    }

    public void sendUsingStatistics(UsingStatisticsRequest statisticsRequest) throws LoadDataException {
        basApiData.sendUsingStatistics(statisticsRequest);
    }

    /**
     * Throws UNSPECIFIED_ERROR when the body is null or its URL fails URLUtil.isValidUrl, so only
     * a URL that URLUtil accepts is returned.
     */
    public LicenseServerUrl getLicenseServerUrl() throws LoadDataException {
        LicenseServerUrl licenseServerUrl = basApiData.licenseServerUrl();

        if (licenseServerUrl == null || !URLUtil.isValidUrl(licenseServerUrl.licenseServerUrl)) {
            Log.e(TAG, "#getLicenseServerUrl() failed: url is invalid");
            throw new LoadDataException(Error.Codes.UNSPECIFIED_ERROR);
        }

        return licenseServerUrl;
    }

    public EpgResponse getEpg(EpgRequest epgRequest) throws LoadDataException {
        Answer<EpgResponse> getEpgAnswer = basApiData.getEpg(epgRequest);
        checkError(getEpgAnswer);
        return getEpgAnswer.getData();
    }

    public EpgEventResponse getEpgEvent(int channelId, int eventId) throws LoadDataException {
        Answer<EpgEventResponse> getEpgAnswer = basApiData.getEpgEvent(channelId, eventId);
        checkError(getEpgAnswer);
        return getEpgAnswer.getData();
    }

    /**
     * Single gate for Answer wrappers: a missing answer, or one reporting an error, becomes a
     * LoadDataException carrying what Error.getError derives from it.
     */
    private void checkError(Answer answer) throws LoadDataException {
        if (answer == null || answer.hasError()) {
            throw new LoadDataException(Error.getError(answer));
        }
    }
}
