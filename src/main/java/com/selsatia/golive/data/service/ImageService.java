/*
 * Fetches channel preview and thumbnail data from the backend through its own Retrofit adapter.
 * The adapter is built like the one in DataService but with a plain OkClient and no token
 * interceptor. The constructor sets it up once. The public methods then call it, and on any
 * exception they log it, send an analytics error event and return null or an empty list.
 */
package com.selsatia.golive.data.service;

import android.content.Context;
import android.support.annotation.Nullable;

import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.data.LoadDataException;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.model.Thumb;
import com.selsatia.golive.utils.Log;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Client;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class ImageService {

    private static final String TAG = ImageService.class.getName();

    /**
     * Every Retrofit failure becomes a LoadDataException, which the public methods below catch
     * along with any other exception.
     */
    private static ErrorHandler errorHandler = new ErrorHandler() {

        @Override
        public Throwable handleError(RetrofitError cause) {
            return new LoadDataException(cause);
        }
    };

    private BasApiImages imageService;
    private Context context;

    public ImageService(Context context) {
        this(context, Settings.getInstance(context).getBackendBaseUrl());
    }

    private ImageService(Context context, @Nullable String basEndpoint) {
        this.context = context;
        initService(basEndpoint);
    }

    /**
     * With a null or blank endpoint, the method logs the problem and leaves imageService null.
     */
    private void initService(String endpoint) {
        if (endpoint == null || endpoint.trim().length() == 0) {
            Log.e(TAG, "ImageService() creation error: endPoint == null or endPoint is empty string");
            return;
        }

        final GsonBuilder gsonBuilder = new GsonBuilder();
        final GsonConverter converter = new GsonConverter(gsonBuilder.setDateFormat(ServiceConstants.DATE_TIME_FORMAT).create());
        final OkHttpClient okHttpClient = ServiceConstants.getOkHttpClient(context);
        final Client client = new OkClient(okHttpClient);

        final RestAdapter adapter = new RestAdapter.Builder()
                .setClient(client)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setEndpoint(endpoint)
                .setErrorHandler(errorHandler)
                .setConverter(converter)
                .build();

        imageService = adapter.create(BasApiImages.class);
    }


    public String getPreviewImageName(int channelId) {
        try {
            // Returns only the url field of the preview thumb. A null body makes that field access
            // fail, and the catch turns it into a null result.
            Thumb thumb = imageService.getPreview(channelId);
            return thumb.url;
        } catch (Exception e) {
            AnalyticsManager.getInstance().sendErrorEvent("Error message - BAS error", e.getMessage());

            Log.w(TAG, "getPreviewImageName() failed, e = " + e);
        }
        return null;
    }

    public ArrayList<Thumb> getThumbs(int channelId, int count, long startTime, long endTime) {
        // Both timestamps are rounded down to the whole minute

        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(startTime);
        cal.set(Calendar.SECOND, 0);
        // The pattern has no milliseconds field, so leftover milliseconds do not appear in the
        // output. The time is formatted in GMT with a literal Z.
        String start = ServiceConstants.OUTPUT_DATE_FORMATTER.get().format(cal.getTime());

        cal.setTimeInMillis(endTime);
        cal.set(Calendar.SECOND, 0);
        String end = ServiceConstants.OUTPUT_DATE_FORMATTER.get().format(cal.getTime());

        try {
            return imageService.getThumbs(channelId, count, start, end);
        } catch (Exception e) {
            Log.w(TAG, "getThumbs() failed, e = " + e);
            AnalyticsManager.getInstance().sendErrorEvent("Error message - BAS error", e.getMessage());
            // On failure the method returns an empty list rather than null, so callers can iterate
            // the result directly.
            return new ArrayList<>(0);
        }
    }

    public Thumb getThumb(int id) {
        try {
            return imageService.getThumb(id);
        } catch (Exception e) {
            AnalyticsManager.getInstance().sendErrorEvent("Error message - BAS error", e.getMessage());
            Log.w(TAG, "getThumb() failed, e = " + e);
            return null;
        }
    }

}
