/*
 * Fills the DataManager cache with four channels whose programmes are timed in minutes around now.
 * It then runs SearchOngoingEventsLoader.performAuthorizedLoad with a request stamped with now.
 * Each found item is reported as "channelId title", in the order the loader returns them.
 * Singletons are reset before and after each test so the cached channels do not carry over.
 */
package com.selsatia.golive.loader;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.selsatia.golive.TestSupport;
import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.model.SearchEventsRequest;
import com.selsatia.golive.data.service.ServiceConstants;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.model.Program;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The ongoing search: programmes airing at the search time in the cached channels, matched by title. */
@RunWith(RobolectricTestRunner.class)
public class SearchOngoingEventsLoaderTest {

    private static final long MINUTE = 60_000L;
    // whole seconds: the request carries the time as a formatted date
    private final long now = System.currentTimeMillis() / 1000 * 1000;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        ArrayList<Channel> channels = new ArrayList<>();
        // Morning News stops exactly at now and Evening News starts there, so only Evening News
        // counts as airing: the start is included and the stop is not.
        channels.add(channel(1, program(11, "Morning News", -30, 0), program(12, "Evening News", 0, 30)));
        channels.add(channel(2, program(21, "Newsround", -10, 20)));
        // News at Ten starts 25 minutes later, so a news query must not return it even though its
        // title matches.
        channels.add(channel(3, program(31, "World Report", -5, 25), program(32, "News at Ten", 25, 60)));
        // "Renewal" holds "new" only inside the word, which a word-start match must reject.
        channels.add(channel(4, program(41, "Renewal", -5, 25)));
        DataManager.getInstance(context).getCache().save(channels);
    }

    @After
    public void tearDown() {
        TestSupport.resetSingletons();
    }

    private Program program(int id, String title, int fromMinutes, int toMinutes) {
        Program program = new Program();
        program.setId(id);
        program.setTitle(title);
        program.setStart(new Date(now + fromMinutes * MINUTE));
        // Offsets are whole minutes from now; program(11, "Morning News", -30, 0) runs from now -
        // 1,800,000 ms to now.
        program.setStop(new Date(now + toMinutes * MINUTE));
        return program;
    }

    private Channel channel(int id, Program... programs) {
        Channel channel = new Channel();
        channel.setId(id);
        channel.setName("Channel " + id);
        channel.setTokenExpire(new Date(now + 60 * MINUTE));
        channel.setPrograms(new ArrayList<>(Arrays.asList(programs)));
        return channel;
    }

    private List<String> search(String query) throws Exception {
        // The same now that placed the programmes becomes the search time, so the boundary cases
        // at now are tested exactly.
        String stamp = ServiceConstants.OUTPUT_DATE_FORMATTER.get().format(now);
        List<String> found = new ArrayList<>();
        for (EventItem item : new SearchOngoingEventsLoader(context, new SearchEventsRequest(query, stamp, -1, -1))
                .performAuthorizedLoad().getData().getItemList()) {
            // The expected lists compare these strings in order, so a change in the loader's
            // result order breaks the asserts.
            found.add(item.getChannelId() + " " + item.getTitle());
        }
        return found;
    }

    @Test
    public void matchesTheProgrammeAiringNowByAWordStartOrByTheWholePhrase() throws Exception {
        // one word: the start of any title word (not "Renewal"), any case; only what airs at the search time
        assertEquals(Arrays.asList("1 Evening News", "2 Newsround"), search("NEW"));
        // several words: the phrase inside the title
        assertEquals(Arrays.asList("3 World Report"), search("world rep"));
        // Reversed words find nothing, so several words are matched as one phrase rather than as a
        // set of words.
        assertEquals(Arrays.asList(), search("report world"));
    }

    @Test
    public void aTrailingSpaceAfterTheQueryIsIgnored() throws Exception {
        // With the trailing space dropped, "news " takes the one-word path; "Newsround" matches
        // because it starts with "news".
        assertEquals(Arrays.asList("1 Evening News", "2 Newsround"), search("news "));
        assertEquals(Arrays.asList("3 World Report"), search("world rep "));
    }
}
