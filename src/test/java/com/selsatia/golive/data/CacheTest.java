/*
 * Checks Cache: whether its channels are valid, how a saved channel order survives a restart per
 * user, how the order merges with server changes, and what happens when storage cannot be opened.
 * Each new Cache on the same context acts as an app restart that reads what the earlier one saved.
 * The current user's name, set in setUp, scopes the saved order.
 */
package com.selsatia.golive.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selsatia.golive.TestSupport;
import com.selsatia.golive.model.Channel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * One hour in milliseconds; channel token expiries are offsets from now.
     */
    private static final long HOUR = 3_600_000;

    private Context context;
    private Settings settings;

    @Before
    public void setUp() {
        // Fresh singletons with alice as the current user, since the saved order is tied to the
        // user name.
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        settings = Settings.getInstance(context);
        settings.saveCurrentUserName("alice");
    }

    @After
    public void tearDown() {
        TestSupport.resetSingletons();
    }

    @Test
    public void channelsAreValidUntilTheEarliestChannelTokenExpires() {
        Cache cache = new Cache(context);
        assertFalse(cache.isContainValidChannels());
        // Tokens expire in 2 h and 1 h, so the earliest expiry is still ahead.
        cache.save(channels(new long[]{2 * HOUR, HOUR}, 1, 2));
        assertTrue(cache.isContainValidChannels());
        // One token expired a second ago, so the whole list is invalid, yet the channels are still
        // present.
        cache.save(channels(new long[]{2 * HOUR, -1000}, 1, 2));
        assertFalse(cache.isContainValidChannels());
        assertTrue(cache.isContainNotnullChannels());
    }

    @Test
    public void savedOrderComesBackForTheSameUserOnly() {
        Cache cache = new Cache(context);
        cache.save(channels(1, 2, 3));
        // The swap edits the cache's live list, [1,2,3] becoming [3,2,1]; channelsPositionsUpdated
        // then stores that order.
        Collections.swap(cache.getChannels(), 0, 2); // as the channel list's drag does
        cache.channelsPositionsUpdated();

        assertEquals(Arrays.asList(3, 2, 1), idsAfterRestart(1, 2, 3));
        // Another user gets the plain server order.
        settings.saveCurrentUserName("dave");
        assertEquals(Arrays.asList(1, 2, 3), idsAfterRestart(1, 2, 3));
    }

    @Test
    public void serverChangesMergeIntoTheSavedOrder() {
        Cache cache = new Cache(context);
        cache.save(channels(1, 2, 3));
        Collections.swap(cache.getChannels(), 0, 2);
        cache.channelsPositionsUpdated();

        // a channel the server dropped goes; a new one takes its server place
        assertEquals(Arrays.asList(3, 1, 4), idsAfterRestart(1, 3, 4));
        // once the user has reordered, a new channel comes first
        settings.setReorderedChannelsFlag(true);
        // With the reordered flag set, the new channel 4 is placed before the saved ones.
        assertEquals(Arrays.asList(4, 3, 1), idsAfterRestart(1, 3, 4));
    }

    @Test
    public void channelsStayInMemoryAndValuesAreDroppedWhenTheStorageCannotBeOpened() throws Exception {
        // a plain file where the storage's folder belongs makes opening it fail
        assertTrue(new File(context.getFilesDir(), "channels_list.db").createNewFile());
        Cache cache = new Cache(context);
        cache.save(channels(1, 2));
        cache.save("state", "paused");

        // Saved channels are still served from memory.
        assertEquals(2, cache.getChannels().size());
        // A stored value is not kept when storage is unavailable.
        assertNull(cache.load("state", String.class));
    }

    /**
     * A fresh Cache saves the given server ids and returns the ids in the order it produces after
     * merging.
     */
    private List<Integer> idsAfterRestart(int... serverIds) {
        Cache cache = new Cache(context);
        cache.save(channels(serverIds));
        List<Integer> ids = new ArrayList<>();
        for (Channel channel : cache.getChannels()) {
            ids.add(channel.getId());
        }
        return ids;
    }

    private static ArrayList<Channel> channels(int... ids) {
        long[] expiries = new long[ids.length];
        Arrays.fill(expiries, HOUR);
        return channels(expiries, ids);
    }

    /**
     * Each channel's token expires expiresIn[i] ms from now; expiresIn needs at least ids.length
     * entries.
     */
    private static ArrayList<Channel> channels(long[] expiresIn, int... ids) {
        ArrayList<Channel> channels = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            Channel channel = new Channel();
            channel.setId(ids[i]);
            channel.setName("Channel " + ids[i]);
            channel.setTokenExpire(new Date(System.currentTimeMillis() + expiresIn[i]));
            channels.add(channel);
        }
        return channels;
    }
}
