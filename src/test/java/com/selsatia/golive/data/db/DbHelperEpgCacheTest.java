/*
 * Checks DbHelper's EPG cache using explicit timestamps instead of the clock. Each channel is
 * stored with its programmes and an expiration time. getCachedEpg returns only the asked channels
 * whose entry has not expired at the given time. clearCachedEpg deletes expired channels together
 * with their programmes, and dropEpgCache empties everything.
 */
package com.selsatia.golive.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsatia.golive.TestSupport;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.ui.epg.model.Epg;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbHelperEpgCacheTest {

    /**
     * A DbHelper singleton, reset after each test.
     */
    private final DbHelper db = DbHelper.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        TestSupport.resetSingletons();
    }

    private static Channel channel(int id) {
        Channel channel = new Channel();
        channel.setId(id);
        return channel;
    }

    private static EpgItemProgram program(int id, long start, long end) {
        // Each programme expires 100 ms after it ends, so the one ending at 2000 expires at 2100.
        return new EpgItemProgram(id, new Date(start), new Date(end), new Date(end + 100), "P" + id);
    }

    @Test
    public void cachedChannelsComeBackUntilTheyExpireAndOnlyExpiredOnesAreCleared() {
        db.putChannelEpg(new EpgItemChannel(1, "News", "logo1"),
                Arrays.asList(program(11, 1000, 2000), program(12, 2000, 3000)), 5000);
        db.putChannelEpg(new EpgItemChannel(2, "Sport", "logo2"),
                Collections.singletonList(program(21, 1000, 4000)), 9000);
        // Channel 3 was never cached, so it is never returned.
        List<Channel> asked = Arrays.asList(channel(1), channel(2), channel(3));

        // At 4999 neither entry has expired.
        Epg fresh = db.getCachedEpg(asked, 4999);
        assertEquals(2, fresh.getChannels().size());
        // The channel order is not fixed, so channels are matched by id.
        for (int i = 0; i < 2; i++) {
            EpgItemChannel cached = fresh.getChannels().get(i);
            List<EpgItemProgram> programs = fresh.getPrograms().get(i);
            if (cached.getId() == 1) {
                assertEquals("News", cached.getName());
                assertEquals(2, programs.size());
                // The programme order is not fixed either, so programme 11 is picked by id.
                EpgItemProgram p = programs.get(0).getId() == 11 ? programs.get(0) : programs.get(1);
                assertEquals(1000, p.getStartMillis());
                assertEquals(2000, p.getEndMillis());
                assertEquals(2100, p.getExpirationTimeMills());
                assertEquals("P11", p.getTitle());
            } else {
                assertEquals(2, cached.getId());
                assertEquals(1, programs.size());
            }
        }
        // an entry is no longer served from its expiration time on
        assertEquals(Collections.singletonList(2), ids(db.getCachedEpg(asked, 5000)));
        // only a channel whose entry has expired loses its row and its programmes
        db.clearCachedEpg(asked, 5001);
        // Reading at time 0 would serve any row still present, so this shows channel 1's row is
        // gone and not merely expired.
        assertEquals(Collections.singletonList(2), ids(db.getCachedEpg(asked, 0)));
        db.putChannelEpg(new EpgItemChannel(1, "News", "logo1"),
                Collections.singletonList(program(13, 3000, 3500)), 8000);
        // Only the new programme comes back, so programmes 11 and 12 were deleted with their
        // channel.
        assertEquals(1, programsOf(db.getCachedEpg(Collections.singletonList(channel(1)), 0)).size());

        db.dropEpgCache();
        assertTrue(db.getCachedEpg(asked, 0).getChannels().isEmpty());
    }

    @Test
    public void anEntryExpiringAtTheClearingTimeIsCleared() {
        // The entry expires at 5000, exactly the clearing time below.
        db.putChannelEpg(new EpgItemChannel(1, "News", "logo1"),
                Collections.singletonList(program(11, 1000, 2000)), 5000);
        List<Channel> asked = Collections.singletonList(channel(1));

        db.clearCachedEpg(asked, 5000);
        // Clearing is inclusive: an entry expiring at the clearing time is removed.
        assertTrue(db.getCachedEpg(asked, 0).getChannels().isEmpty());
    }

    /**
     * Channel ids in the order the cache returned them.
     */
    private static List<Integer> ids(Epg epg) {
        Integer[] ids = new Integer[epg.getChannels().size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = epg.getChannels().get(i).getId();
        }
        return Arrays.asList(ids);
    }

    private static List<EpgItemProgram> programsOf(Epg epg) {
        // The caller expects exactly one channel to come back.
        assertEquals(1, epg.getPrograms().size());
        return epg.getPrograms().get(0);
    }
}
