/*
 * Holds the shared date patterns, per-thread date formatters, HTTP header names and the
 * OkHttpClient factory used by the backend services. DataService reads the header constants: the
 * request names when adding the token, and the response names when deriving server time.
 */
package com.selsatia.golive.data.service;

import android.annotation.SuppressLint;
import android.content.Context;

import com.selsatia.golive.App;
import com.selsatia.golive.R;
import com.selsatia.golive.utils.Log;
import com.squareup.okhttp.OkHttpClient;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class ServiceConstants {

    /**
     * The Z letter reads and writes a numeric zone offset such as +0000. The Gson converters in
     * DataService and ImageService use this pattern for Date fields.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    /**
     * The quoted parts are literal, so a time formats as golive- followed by the eight-digit date,
     * T, the six-digit time and .jpg.
     */
    public static final String PREVIEW_FILE_NAME_FORMAT = "'golive-'yyyyMMdd'T'HHmmss'.jpg'";

    /**
     * Parses times written in UTC with a literal trailing Z. ThreadLocal gives each thread its own
     * instance because SimpleDateFormat keeps mutable state.
     */
    public static final ThreadLocal<DateFormat> INPUT_DATE_FORMATTER = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            SimpleDateFormat result = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            result.setTimeZone(TimeZone.getTimeZone("GMT+0000"));
            return result;
        }
    };

    /**
     * Same pattern and zone as INPUT_DATE_FORMATTER, kept as a separate per-thread instance for
     * formatting outgoing times.
     */
    public static final ThreadLocal<DateFormat> OUTPUT_DATE_FORMATTER = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            SimpleDateFormat result = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            result.setTimeZone(TimeZone.getTimeZone("GMT+0000"));
            return result;
        }
    };

    /**
     * Throws even when called through reflection, so no instance is ever created.
     */
    private ServiceConstants() {
        throw new IllegalAccessError("Utility class");
    }

    public static final class Request {

        public static final String AUTHORIZATION = "Authorization";
        public static final String VERSION = "Accept-Version";

        private Request() {
            throw new IllegalAccessError("Utility class");
        }
    }

    public static final class Response {

        public static final String AUTHENTICATE = "WWW-Authenticate";
        public static final String BAS_TIME = "BAS-Time";

        /**
         * OkHttp adds these headers itself, holding the local send and receive times in epoch
         * milliseconds.
         */
        public static final String LOCAL_SENT = "OkHttp-Sent-Millis";
        public static final String LOCAL_RECEIVED = "OkHttp-Received-Millis";

        private Response() {
            throw new IllegalAccessError("Utility class");
        }
    }

    /**
     * Builds a new client on every call. On a TV dongle the connect, read and write timeouts all
     * take the value of the integer resource. Elsewhere only the connect timeout is set, to 5
     * seconds, and read and write keep OkHttp's defaults. Any exception is rethrown unchecked.
     */
    public static OkHttpClient getOkHttpClient(Context context) {
        try {
            OkHttpClient client = new OkHttpClient();
            if (App.isTvDongle()) {
                final long mills = context.getResources().getInteger(R.integer.selsatia_http_timeout_dongle);
                client.setConnectTimeout(mills, TimeUnit.MILLISECONDS);
                client.setReadTimeout(mills, TimeUnit.MILLISECONDS);
                client.setWriteTimeout(mills, TimeUnit.MILLISECONDS);
            } else {
                client.setConnectTimeout(5_000, TimeUnit.MILLISECONDS);
            }
            return client;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static SSLSocketFactory getTrustAllFactory() {
        // Create a trust manager that does not validate certificate chains
        final TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {

            @SuppressLint("TrustAllX509TrustManager")
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            @SuppressLint("TrustAllX509TrustManager")
            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        }};

        // Install the all-trusting trust manager
        SSLContext sc;
        try {
            sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, null);
            return sc.getSocketFactory();
        } catch (Exception e) {
            Log.e(ServiceConstants.class.getName(), e.getMessage(), e);
            return null;
        }
    }



}
