/*
 * Checks how LoadDataException turns a failed Retrofit call into an Error.Codes value. Hand-built
 * HTTP replies check the status mapping. For status 400, the mapping reads a JSON code from the
 * body. Transport errors are checked both by hand and with a real refused connection through
 * DataManager.
 */
package com.selsatia.golive.data;

import static org.junit.Assert.assertEquals;

import com.selsatia.golive.TestSupport;
import com.selsatia.golive.backend.BackendStandIn;
import com.selsatia.golive.model.CheckVersionRequest;
import com.selsatia.golive.model.Error.Codes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/** How a failed backend call becomes an Error.Codes value. */
@RunWith(RobolectricTestRunner.class)
public class LoadDataExceptionTest {

    /**
     * Only used as the URL label of built errors; nothing connects to it.
     */
    private static final String URL = "http://backend.test/api";

    @Test
    public void repliesMapToCodes() {
        // Each row holds an HTTP status, an optional JSON body, and the expected code. A 400 takes
        // its code from the body and becomes UNSPECIFIED_ERROR without one.
        Object[][] cases = {
                {401, null, Codes.NOT_AUTHENTICATED},
                {423, null, Codes.ACCOUNT_LOCKED},
                {500, null, Codes.SYSTEM_ERROR},
                {409, null, Codes.SYSTEM_ERROR},
                {502, null, Codes.SERVER_NOT_REACHABLE},
                {404, null, Codes.RESOURCE_NOT_FOUND},
                {418, null, Codes.UNSPECIFIED_ERROR},
                {400, "{\"code\":\"DEVICE_LIMIT_EXCEEDED\"}", Codes.DEVICE_LIMIT_EXCEEDED},
                {400, "{\"code\":\"DEVICE_REMOVAL_EXCEEDED\"}", Codes.DEVICE_REMOVAL_EXCEEDED},
                {400, "{\"code\":\"INVALID_INPUT\"}", Codes.INVALID_INPUT},
                {400, "{\"code\":\"CONTEGO_SYSTEM_ERROR\"}", Codes.CONTEGO_SYSTEM_ERROR},
                {400, "{\"code\":\"SYSTEM_ERROR\"}", Codes.SYSTEM_ERROR},
                {400, null, Codes.UNSPECIFIED_ERROR},
        };
        for (Object[] c : cases) {
            // A row without a body gets a reply with no body at all.
            TypedByteArray body = c[1] == null ? null
                    : new TypedByteArray("application/json", ((String) c[1]).getBytes(StandardCharsets.UTF_8));
            Response response = new Response(URL, (Integer) c[0], "", Collections.emptyList(), body);
            // The message names the status and body of a failing row.
            assertEquals(c[0] + " " + c[1], c[2],
                    new LoadDataException(RetrofitError.httpError(URL, response, null, null)).getError());
        }
    }

    @Test
    public void transportFailuresMapToCodes() {
        // Network and unexpected errors built by hand both become SERVER_NOT_REACHABLE.
        assertEquals(Codes.SERVER_NOT_REACHABLE, new LoadDataException(
                RetrofitError.networkError(URL, new SocketTimeoutException("timeout"))).getError());
        assertEquals(Codes.SERVER_NOT_REACHABLE, new LoadDataException(
                RetrofitError.unexpectedError(URL, new IllegalStateException("no reply"))).getError());

        BackendStandIn backend = TestSupport.startBackend();
        // Stopping the backend makes the app's own client meet a refused connection, which must be
        // reported as NO_CONNECTION.
        backend.stop(); // a refused connection, through the app's own client
        try {
            DataManager.getInstance(RuntimeEnvironment.getApplication()).checkVersion(new CheckVersionRequest("2.186.5566"));
            // Thrown outside the catch, so a call that succeeds fails the test.
            throw new AssertionError("the call went through");
        } catch (LoadDataException e) {
            assertEquals(Codes.NO_CONNECTION, e.getError());
        } finally {
            // Resets singletons so a DataManager bound to the stopped backend does not reach other
            // tests.
            TestSupport.resetSingletons();
        }
    }
}
