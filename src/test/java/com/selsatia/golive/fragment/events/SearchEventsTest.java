/*
 * Runs the search screen inside the TV guide against the backend. A query is typed into the
 * SearchView, and past results page in ten at a time as the list scrolls. The ongoing tab filters
 * locally, and the upcoming tab posts the future search. The helpers count requests by exact text
 * and unwrap the results adapter from its HeaderViewListAdapter. A second test checks that an
 * error dialog posted just before stop is not added.
 */
package com.selsatia.golive.fragment.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatia.golive.BackendTest;
import com.selsatia.golive.GuideActivity;
import com.selsatia.golive.MenuManager;
import com.selsatia.golive.R;
import com.selsatia.golive.TestSupport;
import com.selsatia.golive.dialog.ErrorDialog;
import com.selsatia.golive.fragment.tvguide.TvGuideFragment;
import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.EventItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchEventsTest extends BackendTest {

    /** Logs in, opens the TV guide from the side menu and its search screen. */
    static GuideActivity openSearch() {
        return openSearch(TestSupport.logIn("alice", "alice-pass"));
    }

    /**
     * Each wait polls until the next view exists, because the screens appear after the click
     * rather than during it.
     */
    private static GuideActivity openSearch(GuideActivity guide) {
        TestSupport.click(guide.getWindow().getDecorView().findViewWithTag(MenuManager.MenuItem.TV_GUIDE));
        TestSupport.waitFor("TV guide", () -> guide.findViewById(R.id.epg_search_button) != null);
        TestSupport.click(guide.findViewById(R.id.epg_search_button));
        TestSupport.waitFor("search screen", () -> guide.findViewById(R.id.search_field) != null);
        return guide;
    }

    /**
     * Counts exact matches only, so a request with any other path or query does not count.
     */
    static int count(List<String> requests, String request) {
        int n = 0;
        for (String r : requests) {
            if (r.equals(request)) {
                n++;
            }
        }
        return n;
    }

    static ListAdapter results(ListView list) {
        // The list carries a footer, so its adapter is a HeaderViewListAdapter and the results are
        // the wrapped one; the method returns null until an adapter is set.
        return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    @Test
    public void searchesPastOngoingAndUpcomingEventsAndLoadsNextPagesOnScroll() {
        GuideActivity guide = openSearch();
        final ListView list = guide.findViewById(R.id.search_list);
        TextView description = guide.findViewById(R.id.events_description);

        SearchView searchView = guide.findViewById(R.id.search_field);
        // one character is not sent; the screen asks for more
        searchView.setQuery("n", true);
        TestSupport.waitFor("hint", () -> description.getText().toString().equals(
                guide.getString(R.string.error_msg_add_more_for_search)));
        // A single character sent no past search at all.
        assertEquals(0, count(backend.requests(), "POST /api/search/past"));

        searchView.setQuery("news", true);
        TestSupport.waitFor("first page", () -> results(list) != null && results(list).getCount() > 0);
        // 24 hours of catch-up of channel 1's "Morning News" and "News Flash" (one each per 2 hours)
        assertEquals(10, results(list).getCount());
        assertEquals("24 results for \"news\"", description.getText().toString());
        // The last row of the outer adapter is the footer, visible while more pages remain.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals(View.VISIBLE, footer.getVisibility());

        // scrolling to the end loads pages 2 and 3, then stops: 24 held of 24
        TestSupport.waitFor("all pages", () -> {
            list.setSelection(list.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return results(list).getCount() == 24;
        });
        // A further second of looper time shows that no fourth request follows once all 24 are
        // held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, count(backend.requests(), "POST /api/search/past"));
        assertEquals(View.GONE, footer.getVisibility());
        long now = System.currentTimeMillis();
        // Every result must be a programme that has already ended and whose title contains "News".
        for (int i = 0; i < 24; i++) {
            EventItem item = (EventItem) results(list).getItem(i);
            assertTrue(item.getTitle(), item.getTitle().contains("News"));
            assertTrue(item.getStop().getTime() <= now);
        }

        // ongoing: the cached channels are filtered, no server call
        int apiCalls = backend.requests().size();
        TestSupport.click(guide.findViewById(R.id.rbtn_search_center));
        TestSupport.waitFor("ongoing results", () -> results(list).getCount() == 1);
        assertEquals("Morning News", ((EventItem) results(list).getItem(0)).getTitle());
        // The description keeps the same wording for a single result.
        assertEquals("1 results for \"news\"", description.getText().toString());
        for (String request : backend.requests().subList(apiCalls, backend.requests().size())) {
            assertTrue(request, !request.startsWith("POST /api/search") && !request.equals("GET /api/devices/channels"));
        }

        // upcoming: the future search
        TestSupport.click(guide.findViewById(R.id.rbtn_search_right));
        // Exactly one future search, answered with a first page of ten.
        TestSupport.waitFor("upcoming results", () -> count(backend.requests(), "POST /api/search/future") == 1
                && results(list).getCount() == 10);
        EventItem first = (EventItem) results(list).getItem(0);
        assertTrue(first.getStart().getTime() > now);
        assertTrue(first.getTitle().contains("News"));
    }

    @Test
    public void anErrorPostedAsTheScreenStopsShowsNoDialog() {
        TestSupport.logIn("alice", "alice-pass");
        // The controller-built guide is the one paused and stopped below, and openSearch(guide)
        // skips a second login.
        ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class).setup();
        GuideActivity guide = openSearch(controller.get());
        // The search screen is a child fragment of TvGuideFragment, tagged with its class name.
        Fragment search = ((TvGuideFragment) guide.getSupportFragmentManager().findFragmentById(R.id.container))
                .getChildFragmentManager().findFragmentByTag(SearchEventsFragment.class.getName());

        ((SearchEventsFragment) search).showErrorDialog(Error.Codes.UNSPECIFIED_ERROR);
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        // The error dialog would use the search fragment's class name as its tag in that same
        // manager.
        assertFalse(search.getFragmentManager().findFragmentByTag(SearchEventsFragment.class.getName()) instanceof ErrorDialog);
    }
}
