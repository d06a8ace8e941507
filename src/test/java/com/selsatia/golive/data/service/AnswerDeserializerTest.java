/*
 * Checks which JSON shapes AnswerDeserializer treats as an error and which as payload. An object
 * with a code field is an error. EPG, device and channel replies are unwrapped, and for channels
 * the token and its expiry are copied onto every channel. Any other object or array is the payload
 * itself. The parse helper registers the deserializer for Answer of the payload type, matching how
 * replies are parsed for the service.
 */
package com.selsatia.golive.data.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selsatia.golive.data.model.EpgResponse;
import com.selsatia.golive.data.model.SearchEventsResponse;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.model.ServiceDevice;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Type;
import java.util.ArrayList;

/** Which shape of reply AnswerDeserializer takes an object for. */
@RunWith(RobolectricTestRunner.class)
public class AnswerDeserializerTest {

    @Test
    public void anObjectWithCodeIsAnError() {
        // The code field makes the reply an error even though a channels array is present.
        Answer<ArrayList<Channel>> withMessage = parse("{\"code\":\"SYSTEM_ERROR\",\"message\":\"down\",\"channels\":[]}",
                new TypeToken<ArrayList<Channel>>() { });
        assertTrue(withMessage.hasError());
        assertEquals("SYSTEM_ERROR", withMessage.getErrorCode());
        assertEquals("down", withMessage.getErrorMessage());

        // An error without a message has a null message.
        Answer<ArrayList<Channel>> bare = parse("{\"code\":\"X\"}", new TypeToken<ArrayList<Channel>>() { });
        assertTrue(bare.hasError());
        assertNull(bare.getErrorMessage());
    }

    @Test
    public void epgDevicesAndChannelsAreUnwrapped() {
        // The EPG object keeps its cache time and its channel list.
        EpgResponse epg = parse("{\"epgGridCacheTimeMins\":30,\"channels\":[{\"id\":7,\"programs\":[]}]}",
                new TypeToken<EpgResponse>() { }).getData();
        assertEquals(30, epg.getEpgGridCacheTimeMins());
        assertEquals(7, epg.getChannels().get(0).getId());

        // The device list is read from the devices field; the reply's deviceId surfaces as
        // getCxDeviceId.
        ArrayList<ServiceDevice> devices = parse("{\"ottAccountId\":\"acc\",\"devices\":[{\"deviceId\":\"d1\","
                + "\"friendlyName\":\"Tablet\",\"operatorControlled\":false,\"deviceType\":\"Handheld\"}]}",
                new TypeToken<ArrayList<ServiceDevice>>() { }).getData();
        assertEquals("d1", devices.get(0).getCxDeviceId());

        // The token fields sit beside the array, and every channel receives a copy of them.
        ArrayList<Channel> channels = parse("{\"channels\":[{\"id\":1},{\"id\":2}],\"token\":\"tk\","
                + "\"token_expire\":\"2030-01-02T03:04:05Z\"}", new TypeToken<ArrayList<Channel>>() { }).getData();
        assertEquals(2, channels.size());
        for (Channel channel : channels) {
            assertEquals("tk", channel.getToken());
            // The expiry is parsed with the same date format the helper sets on Gson.
            assertEquals(1893553445000L, channel.getTokenExpire().getTime());
        }
    }

    @Test
    public void otherObjectsAndArraysAreThePayload() {
        // With no code field, the object is the payload itself.
        Answer<SearchEventsResponse> search = parse("{\"totalCount\":3,\"itemList\":[]}",
                new TypeToken<SearchEventsResponse>() { });
        assertFalse(search.hasError());
        assertEquals(3, search.getData().getTotalCount());

        ArrayList<EventItem> events = parse("[{\"id\":5,\"title\":\"News\"}]",
                new TypeToken<ArrayList<EventItem>>() { }).getData();
        assertEquals(5, events.get(0).getId());
    }

    /** Parses the reply the way DataService registers the deserializer: Answer<T> with T's type. */
    private static <T> Answer<T> parse(String json, TypeToken<T> payload) {
        // The adapter must be registered for exactly Answer<T>, so the parameterised type is built
        // from the payload type.
        Type answer = TypeToken.getParameterized(Answer.class, payload.getType()).getType();
        Gson gson = new GsonBuilder().setDateFormat(ServiceConstants.DATE_TIME_FORMAT)
                .registerTypeAdapter(answer, new AnswerDeserializer<T>(payload.getType())).create();
        return gson.fromJson(json, answer);
    }
}
