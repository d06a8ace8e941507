/*
 * Parses a fixed grid reply with EpgDeserializer and feeds it to EpgLoader.ResultConverter,
 * together with the channels asked for and a cached Epg. The first test starts from an empty
 * cache. It checks that channels come out in asked order and that each programme's end is taken
 * from the next programme's start. The second test shows that a channel already in the cache keeps
 * its cached programmes, whether or not a reply arrives. It also shows that cached channels are
 * left out of the ids sent to the server.
 */
package com.selsatia.golive.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.selsatia.golive.data.model.EpgResponse;
import com.selsatia.golive.data.service.EpgDeserializer;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.ui.epg.model.Epg;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The grid reply as EpgDeserializer reads it and EpgLoader turns it into programmes with an end. */
@RunWith(RobolectricTestRunner.class)
public class EpgLoaderConverterTest {

    /**
     * Channel 2 comes before channel 1 so matching must go by id. Programme B has no start, D has
     * no expiration, and channel 3 is absent entirely.
     */
    private static final String GRID = "{\"epgGridCacheTimeMins\":30,\"channels\":["
            + "{\"id\":2,\"programs\":["
            + "{\"id\":21,\"title\":\"A\",\"startDate\":\"2024-05-01T10:00:00Z\",\"expirationDate\":\"2024-05-02T10:30:00Z\"},"
            + "{\"id\":22,\"title\":\"B\"},"
            + "{\"id\":23,\"title\":\"C\",\"startDate\":\"2024-05-01T11:00:00Z\",\"expirationDate\":\"2024-05-02T11:30:00Z\"},"
            + "{\"id\":24,\"title\":\"D\",\"startDate\":\"2024-05-01T11:30:00Z\"}]},"
            + "{\"id\":1,\"programs\":[{\"id\":11,\"title\":\"Only\",\"startDate\":\"2024-05-01T10:00:00Z\"}]}]}";

    private static Channel channel(int id, String name) {
        Channel channel = new Channel();
        channel.setId(id);
        channel.setName(name);
        // The logo follows the pattern "logo" + id, which matches the cached EpgItemChannel built
        // in the second test.
        channel.setLogoImageUrl("logo" + id);
        return channel;
    }

    private static long utc(String time) {
        // Times are read on 2024-05-01 UTC; for example "10:00:00" gives the epoch millis of
        // 2024-05-01T10:00:00Z.
        return java.time.Instant.parse("2024-05-01T" + time + "Z").toEpochMilli();
    }

    @Test
    public void eachProgrammeEndsWhereTheNextStartsAndTheLastOneIsDropped() {
        EpgResponse response = new EpgDeserializer(new JsonParser().parse(GRID).getAsJsonObject()).deserialize();
        assertEquals(30, response.getEpgGridCacheTimeMins());
        // The asked order (1, 2, 3) fixes the output order, so index 0 is News, 1 is Sport and 2
        // is Films.
        List<Channel> asked = Arrays.asList(channel(1, "News"), channel(2, "Sport"), channel(3, "Films"));

        Epg epg = new EpgLoader.ResultConverter(response, asked, new Epg(
                Collections.<EpgItemChannel>emptyList(), Collections.<List<EpgItemProgram>>emptyList())).convert();

        assertEquals(30, epg.getCacheExpirationTimeMins());
        assertEquals(3, epg.getChannels().size());
        // Index 1 is Sport, the second channel asked for, even though the reply lists id 2 first.
        assertEquals("Sport", epg.getChannels().get(1).getName());
        // channel 1: its single programme has no successor to end it
        assertTrue(epg.getPrograms().get(0).isEmpty());
        // channel 2 (found by id, not by position): B has no start and is skipped, A runs to C's
        // start, C to D's, and D (the last) is dropped
        List<EpgItemProgram> sport = epg.getPrograms().get(1);
        assertEquals(2, sport.size());
        assertEquals(21, sport.get(0).getId());
        assertEquals(utc("10:00:00"), sport.get(0).getStartMillis());
        assertEquals(utc("11:00:00"), sport.get(0).getEndMillis());
        // A's expirationDate in the reply is 2024-05-02T10:30Z. That equals 10:30 on the first of
        // May plus 86,400,000 ms, so the expiry is copied from the reply and not derived.
        assertEquals(utc("10:30:00") + 24 * 3600_000L, sport.get(0).getExpirationTimeMills());
        assertEquals(23, sport.get(1).getId());
        // C runs to D's start at 11:30, even though C's own expirationDate is a day later.
        assertEquals(utc("11:30:00"), sport.get(1).getEndMillis());
        // a channel the reply leaves out keeps its place with no programmes
        assertTrue(epg.getPrograms().get(2).isEmpty());
    }

    @Test
    public void aCachedChannelKeepsItsProgrammesWhateverTheReplySays() {
        EpgResponse response = new EpgDeserializer(new JsonParser().parse(GRID).getAsJsonObject()).deserialize();
        // Dates of 1000, 2000 and 3000 ms and id 99 appear nowhere in the reply, so any leak of
        // reply data would show.
        List<EpgItemProgram> cached = Collections.singletonList(
                new EpgItemProgram(99, new Date(1000), new Date(2000), new Date(3000), "Cached"));
        Epg cachedEpg = new Epg(Collections.singletonList(new EpgItemChannel(2, "Sport", "logo2")),
                Collections.singletonList(cached));
        Epg epg = new EpgLoader.ResultConverter(response, Collections.singletonList(channel(2, "Sport")),
                cachedEpg).convert();
        // The reply does carry programmes for channel 2, yet the cached list comes back equal.
        assertEquals(cached, epg.getPrograms().get(0));
        // and when no reply comes back at all
        Epg noReply = new EpgLoader.ResultConverter(null, Collections.singletonList(channel(2, "Sport")),
                cachedEpg).convert();
        assertEquals(cached, noReply.getPrograms().get(0));
        // the ids asked of the server leave out cached channels
        assertEquals(Collections.singletonList(1), new EpgLoader(RuntimeEnvironment.getApplication(), 0, 20, false).getChannelIdsToLoadEpg(
                Arrays.asList(channel(1, "News"), channel(2, "Sport")), epg.getChannels()));
    }
}
