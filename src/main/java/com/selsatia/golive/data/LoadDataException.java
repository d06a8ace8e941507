/*
 * Checked exception that carries a single error code, either passed in directly or translated from
 * a Retrofit failure. The translating constructor first separates network failures from HTTP
 * responses and then maps the status code. For a 400 it reads the response body as text and
 * searches it for known error names. Callers read the result through getError.
 */
package com.selsatia.golive.data;

import com.selsatia.golive.utils.Log;

import java.net.HttpURLConnection;
import java.net.SocketException;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Load data exception.
 */
public class LoadDataException extends Exception {
    private static final int HTTP_CODE_LOCKED = 423;
    private static final String TAG = LoadDataException.class.getName();

    /**
     * Every constructor path assigns this exactly once. It is null only if a caller passes null to
     * the code constructor.
     */
    private final com.selsatia.golive.model.Error.Codes error;

    public LoadDataException(com.selsatia.golive.model.Error.Codes error) {
        this.error = error;
    }

    public LoadDataException(RetrofitError exception) {
        if (exception.isNetworkError()) {
            Throwable cause = exception.getCause();
            // Only SocketException and its subclasses, such as ConnectException, count as no
            // connection. A timeout or an unknown host is not a SocketException and ends up as
            // SERVER_NOT_REACHABLE.
            if (cause != null && cause instanceof SocketException) {
                this.error = com.selsatia.golive.model.Error.Codes.NO_CONNECTION;
            } else {
                this.error = com.selsatia.golive.model.Error.Codes.SERVER_NOT_REACHABLE;
            }
        } else {
            Response r = exception.getResponse();
            if (r != null) {
                // For example, 503 maps to SYSTEM_ERROR, 504 to SERVER_NOT_REACHABLE, and 418 to
                // UNSPECIFIED_ERROR through the default branch.
                switch (r.getStatus()) {
                    case 401:
                        this.error = com.selsatia.golive.model.Error.Codes.NOT_AUTHENTICATED;
                        break;
                    case HTTP_CODE_LOCKED:
                        this.error = com.selsatia.golive.model.Error.Codes.ACCOUNT_LOCKED;
                        break;
                    case 403:
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        this.error = com.selsatia.golive.model.Error.Codes.SYSTEM_ERROR;
                        break;
                    case HttpURLConnection.HTTP_CONFLICT:
                        // A 409 is logged under its own label but reaches callers the same way as
                        // a 403 or 500.
                        Log.d(this.getClass().getName(), "RESOURCE_ALREADY_EXISTS");
                        this.error = com.selsatia.golive.model.Error.Codes.SYSTEM_ERROR;
                        break;
                    case HttpURLConnection.HTTP_BAD_GATEWAY:
                    case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                        this.error = com.selsatia.golive.model.Error.Codes.SERVER_NOT_REACHABLE;
                        break;
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        String body = getResponseBody(r);
                        if (body.contains("DEVICE_LIMIT_EXCEEDED")) {
                            this.error = com.selsatia.golive.model.Error.Codes.DEVICE_LIMIT_EXCEEDED;
                        } else if (body.contains("DEVICE_REMOVAL_EXCEEDED")) {
                            this.error = com.selsatia.golive.model.Error.Codes.DEVICE_REMOVAL_EXCEEDED;
                        } else if (body.contains("INVALID_INPUT")) {
                            this.error = com.selsatia.golive.model.Error.Codes.INVALID_INPUT;
                        } else if (body.contains("CONTEGO_SYSTEM_ERROR")) {
                            this.error = com.selsatia.golive.model.Error.Codes.CONTEGO_SYSTEM_ERROR;
                        } else if (body.contains("SYSTEM_ERROR")) {
                            this.error = com.selsatia.golive.model.Error.Codes.SYSTEM_ERROR;
                        } else {
                            // Also reached when the body could not be read, because
                            // getResponseBody then returns an empty string.
                            this.error = com.selsatia.golive.model.Error.Codes.UNSPECIFIED_ERROR;
                        }
                        break;
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        this.error = com.selsatia.golive.model.Error.Codes.RESOURCE_NOT_FOUND;
                        break;
                    default:
                        this.error = com.selsatia.golive.model.Error.Codes.UNSPECIFIED_ERROR;
                        break;
                }
            } else {
                // A non-network failure that came without a response object is treated like an
                // unreachable server.
                this.error = com.selsatia.golive.model.Error.Codes.SERVER_NOT_REACHABLE;

            }
        }
    }

    /**
     * Decodes with the platform default charset. Any body that is not a TypedByteArray, including
     * a null body, gives an empty string rather than null, so the contains checks above never
     * receive null.
     */
    private String getResponseBody(Response r) {
        String result = "";
        if (r.getBody() instanceof TypedByteArray) {
            TypedByteArray body = (TypedByteArray) r.getBody();
            result = new String(body.getBytes());
        } else {
            Log.e(TAG, "getResponseBody failed: response.getBody() NOT instanceof TypedByteArray");
        }
        return result;
    }

    /**
     * Returns the value of the first header whose name matches ignoring case, or null when the
     * list is null, empty or has no match.
     */
    private String getHeaderValue(Response r, String name) {
        List<Header> headers = r.getHeaders();
        String result = null;
        if (headers != null && !headers.isEmpty()) {
            int headersSize = headers.size();
            for (int i = 0; i < headersSize; ++i) {
                Header header = headers.get(i);
                if (name.equalsIgnoreCase(header.getName())) {
                    result = header.getValue();
                    break;
                }
            }
        }
        return result;
    }

    public com.selsatia.golive.model.Error.Codes getError() {
        return error;
    }
}
