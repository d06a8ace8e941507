/*
 * Handles Widevine DRM network requests for the player. Provisioning uses the default URL supplied
 * by the request. A license key request is posted to a fixed server URL, together with a custom
 * JSON header that carries a freshly acquired authentication token and the device id. Both paths
 * go through executePost, which sends one HTTP POST and reads the whole response into memory.
 */
package com.selsatia.client.integrationlayer.internal;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;

import com.selsatia.client.integrationlayer.api.DrmTokenAcquirer;
import com.selsatia.client.integrationlayer.api.Logger;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class WidevineMediaDrmCallback implements MediaDrmCallback {

    private static final String TAG = WidevineMediaDrmCallback.class.getName();

    /**
     * The license server reads the JSON built by buildCustomDataHeader from this header.
     */
    public static final String HEADER_SELSATIA_CUSTOM_DATA = "Selsatia-Custom-Data";

    private final String licenseServerUrl;
    private final String deviceId;
    private DrmTokenAcquirer tokenAcquirer;
    private final HttpDataSource.Factory dataSourceFactory;

    public WidevineMediaDrmCallback(
            String licenseServerUrl,
            String deviceId,
            DrmTokenAcquirer tokenAcquirer,
            String userAgent) {
        this.licenseServerUrl = licenseServerUrl;
        this.deviceId = deviceId;
        this.tokenAcquirer = tokenAcquirer;
        // Each POST creates its own data source from this factory, so headers set for one request
        // never carry over to another.
        this.dataSourceFactory = new DefaultHttpDataSourceFactory(userAgent);
    }

    @Override
    public byte[] executeProvisionRequest(
            UUID uuid,
            ExoMediaDrm.ProvisionRequest request) throws Exception {
        Logger.w(TAG, "#executeProvisionRequest(..) called: default implementation used");
        // The signed request data is appended as a query parameter, converted to a String with the
        // platform default charset; the POST body is empty and no extra headers are sent.
        String url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData());
        return executePost(url, new byte[0], null);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws Exception {
        String url = licenseServerUrl;

        // A token is requested on every key request; no token is cached between calls.
        String authToken = tokenAcquirer.acquireAuthenticationToken();
        Map<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Content-Type", "application/octet-stream");

        requestProperties.put(HEADER_SELSATIA_CUSTOM_DATA, buildCustomDataHeader(authToken, deviceId));

        return executePost(url, request.getData(), requestProperties);
    }

    /**
     * Builds a fixed-layout JSON object in which only the token and device id vary; both are
     * escaped so that a quote in either value cannot end its string early.
     */
    public static String buildCustomDataHeader(@NonNull final String authToken,
            @NonNull final String deviceId) {
        return "{" +
                "\"version\":\"1.0.0\"," +
                "\"CxAuthenticationDataToken\":\"" + escapeJson(authToken) + "\"," +
                "\"CxClientInfo\":" + "{" +
                "\"CxDeviceId\":\"" + escapeJson(deviceId) + "\"," +
                "\"DeviceType\":\"Handheld\"," +
                "\"DrmClientVersion\":\"1.0.0\"," +
                "\"DrmClientType\":\"Widevine-Android\"" +
                "}" +
                "}";
    }

    /**
     * Escapes backslashes and double quotes so the value stays inside its JSON string.
     */
    private static String escapeJson(final String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added for quotes are not doubled
        // again; for a"b the result is a\"b, whereas the reverse order would give a\\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private byte[] executePost(
            String url,
            byte[] data,
            Map<String, String> requestProperties) throws IOException {
        HttpDataSource dataSource = dataSourceFactory.createDataSource();
        if (requestProperties != null) {
            for (Map.Entry<String, String> requestProperty : requestProperties.entrySet()) {
                dataSource.setRequestProperty(requestProperty.getKey(), requestProperty.getValue());
            }
        }
        // The data becomes the POST body; position 0 and length -1 request the whole response,
        // with no cache key and gzip allowed.
        DataSpec dataSpec = new DataSpec(
                Uri.parse(url),
                data,
                0,
                0,
                -1,
                null,
                DataSpec.FLAG_ALLOW_GZIP);

        DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, dataSpec);
        // The stream is closed in finally, so the connection is released even when reading fails.
        try {
            return Util.toByteArray(inputStream);
        } finally {
            inputStream.close();
        }
    }
}
