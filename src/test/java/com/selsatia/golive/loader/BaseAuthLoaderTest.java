/*
 * Checks how an authorized loader reacts when a call to the BackendTest server fails. Before each
 * test alice logs in and her token is saved. One test expires her access tokens and expects a
 * refresh_token grant between two identical channel requests, then a different saved token. The
 * other asks to replace a device the backend lacks and expects RESOURCE_NOT_FOUND, with no refresh
 * and a single DELETE. The assertions read the grants and the request log that the backend
 * records.
 */
package com.selsatia.golive.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selsatia.golive.BackendTest;
import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.loader.result.LoadingResult;
import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.ServiceDevice;
import com.selsatia.golive.model.User;
import com.selsatia.golive.player.PlayerFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** A 401 gets one token refresh and one retry; other errors come back as they are. */
@RunWith(RobolectricTestRunner.class)
public class BaseAuthLoaderTest extends BackendTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() throws Exception {
        // Logging in makes the backend record the "password" grant, so both tests expect it first
        // in backend.grants().
        DataManager.getInstance(context).login(new User("alice", "alice-pass", PlayerFactory.getDeviceId(context)));
        // Saving the token here lets the first test read the token from before the expiry and
        // compare it with the one saved after the refresh.
        DataManager.getInstance(context).saveCurrentBasToken();
    }

    @Test
    public void expiredTokenIsRefreshedAndTheCallRetried() {
        String oldToken = DataManager.getInstance(context).getSavedBasToken().token;
        // Invalidates alice's tokens on the server side only, so the first channel request goes
        // out with a token the backend now rejects.
        backend.expireAccessTokens("alice");

        LoadingResult result = new ChannelsLoader(context, true).loadInBackground();

        assertTrue(result.isSuccessful());
        // Exactly one refresh: the password grant from login, then a single refresh_token grant.
        assertEquals(Arrays.asList("password", "refresh_token"), backend.grants());
        // The last three API requests, in send order: the rejected GET, the token POST for this
        // operator, and the retried GET.
        assertEquals(Arrays.asList("GET /api/devices/channels", "POST /oauth/" + backend.operatorId() + "/token",
                "GET /api/devices/channels"), tail(apiRequests(), 3));
        // The refreshed token must have replaced the old one in storage, not just been used for
        // the retry.
        assertNotEquals(oldToken, DataManager.getInstance(context).getSavedBasToken().token);
    }

    @Test
    public void otherErrorsAreNotRetried() {
        LoadingResult result = new ReplaceDeviceLoader(context,
                new ServiceDevice("Gone", "no-such-device", false, "Handheld")).loadInBackground();

        // The not-found error reaches the caller as the result's error instead of triggering a
        // refresh.
        assertEquals(Error.Codes.RESOURCE_NOT_FOUND, result.getError());
        assertEquals(Arrays.asList("password"), backend.grants());
        // One DELETE proves the failed call was sent once and not retried.
        assertEquals(1, backend.requests().stream().filter(r -> r.startsWith("DELETE ")).count());
    }

    /** The logos that the channel list preloads are fetched in the background, in any order. */
    private List<String> apiRequests() {
        // Filtering keeps the relative order of the requests that remain, so tail still reads them
        // in send order.
        return backend.requests().stream().filter(r -> !r.startsWith("GET /img/")).collect(Collectors.toList());
    }

    private static List<String> tail(List<String> list, int n) {
        // Returns a view of the last n entries; for 5 requests and n = 3 it spans indices 2 to 4,
        // and a list shorter than n throws IndexOutOfBoundsException.
        return list.subList(list.size() - n, list.size());
    }
}
