/*
 * Tests SearchEventsPresenter on its own. A Proxy view records each call as "name[args]", except
 * createOngoingAdapter, which must return a real adapter. A repository records each load with its
 * filter, time stamp, page and limit. onViewCreated runs in setUp, so every test starts after the
 * presenter's view setup. Tests feed pages back through onPastEventsLoaded and read the
 * package-visible searchTimeStamp and pastEventsList directly.
 */
package com.selsatia.golive.fragment.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsatia.golive.TestSupport;
import com.selsatia.golive.adapter.OngoingEventsAdapter;
import com.selsatia.golive.data.model.SearchEventsRequest;
import com.selsatia.golive.data.model.SearchEventsResponse;
import com.selsatia.golive.model.EventItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The search presenter's paging, tab cache and query rules, against a recording view and repository. */
@RunWith(RobolectricTestRunner.class)
public class SearchEventsPresenterTest {

    /**
     * Every view call except the adapter factory, in order; tests clear it so they check only
     * later calls.
     */
    private final List<String> viewCalls = new ArrayList<>();
    /**
     * One entry per repository request; its size shows whether a tab change or a late page caused
     * a new request.
     */
    private final List<String> loads = new ArrayList<>();
    private SearchEventsPresenter presenter;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        SearchEventsContract.View view = (SearchEventsContract.View) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{SearchEventsContract.View.class}, (proxy, method, args) -> {
                    if (method.getName().equals("createOngoingAdapter")) {
                        // The presenter uses the returned adapter, so a real OngoingEventsAdapter
                        // is built over the list passed in; the cast is unchecked.
                        return new OngoingEventsAdapter(RuntimeEnvironment.getApplication(), (List<EventItem>) args[0], null);
                    }
                    viewCalls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                });
        presenter = new SearchEventsPresenter(view, new SearchEventsContract.Repository() {
            @Override
            public void setPresenter(SearchEventsPresenter presenter) {
            }

            @Override
            public void startLoadFutureEvents(String filter, long startMillis, int page, int limit) {
                loads.add("future " + filter + " " + startMillis + " page " + page + " of " + limit);
            }

            @Override
            public void startLoadPastEvents(String filter, long startMillis, int page, int limit) {
                loads.add("past " + filter + " " + startMillis + " page " + page + " of " + limit);
            }

            @Override
            public void startLoadOngoingEvents(String filter, long nowMills) {
                loads.add("ongoing " + filter + " " + nowMills);
            }
        });
        presenter.onViewCreated(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        TestSupport.resetSingletons();
    }

    /**
     * Builds a response that claims total results and holds size items, all titled with "News" and
     * dated at the epoch, so the total and the page size can be set independently.
     */
    private static SearchEventsResponse page(int total, int size) {
        ArrayList<EventItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            EventItem item = new EventItem();
            item.setTitle("News " + i);
            item.setStart(new Date(0));
            item.setStop(new Date(1));
            items.add(item);
        }
        return new SearchEventsResponse(total, items);
    }

    /**
     * Every request uses the query "news" and a limit of 10; only the page number varies.
     */
    private static SearchEventsRequest request(int page) {
        return new SearchEventsRequest("news", "", page, 10);
    }

    @Test
    public void aLatePageIsNotAddedAgainAndATabSwitchBackRestoresWithoutARequest() {
        presenter.startSearch("news");
        // The stamp is fixed when the search starts, and later tab searches must reuse it.
        long stamp = presenter.searchTimeStamp;
        presenter.onPastEventsLoaded(request(1), page(20, 10));
        // Pages 1 and 2 hold ten items each and so reach the reported total of 20.
        presenter.onPastEventsLoaded(request(2), page(20, 10));
        // a page arriving after the total is held is not added again
        presenter.onPastEventsLoaded(request(2), page(20, 10));
        assertEquals(20, presenter.pastEventsList.size());

        // the upcoming tab searches with the same time stamp; going back shows the held list
        presenter.changeChecked(SearchListType.UPCOMING);
        // loads.get(0) is the request startSearch made; the second entry is the upcoming tab's
        // first page, sent with the same stamp.
        assertEquals("future news " + stamp + " page 1 of 10", loads.get(1));
        viewCalls.clear();
        presenter.changeChecked(SearchListType.FINISHED);
        // Still two loads, because returning to the finished tab uses its 20 held items instead of
        // asking again.
        assertEquals(2, loads.size());
        assertTrue(viewCalls.toString(), viewCalls.contains("setListDescription[news, 20]"));
        // 20 items held and 2 pages loaded, that is 20 divided by the limit of 10, so scrolling
        // would continue from page 3.
        assertTrue(viewCalls.contains("resetListScrollListener[20, 2]"));
    }

    @Test
    public void aFirstPageArrivingAfterATabSwitchIsKeptForItsTabOnly() {
        presenter.startSearch("news");
        presenter.changeChecked(SearchListType.UPCOMING);
        viewCalls.clear();
        // The past page arrives while the upcoming tab is shown, so it must not change the visible
        // description.
        presenter.onPastEventsLoaded(request(1), page(20, 10));
        assertFalse(viewCalls.toString(), viewCalls.contains("setListDescription[news, 20]"));

        presenter.changeChecked(SearchListType.FINISHED);
        // There is no third load, because the late page was kept for the finished tab and is shown
        // on return.
        assertEquals(2, loads.size());
        assertTrue(viewCalls.toString(), viewCalls.contains("setListDescription[news, 20]"));
    }

    @Test
    public void twoCharactersAreEnoughForTheOngoingSearch() {
        // an empty query at the start leaves the screen idle, without refresh
        assertTrue(viewCalls.contains("enableRefreshView[false]"));
        assertTrue(loads.isEmpty());

        // With the query still empty, choosing the ongoing tab requests nothing.
        presenter.changeChecked(SearchListType.ONGOING);
        assertTrue(loads.isEmpty());
        // Two characters start the ongoing search at once; the filter is followed by the current
        // time in milliseconds.
        presenter.startSearch("ne");
        assertEquals(1, loads.size());
        assertTrue(loads.get(0).startsWith("ongoing ne "));
        // The ongoing list is not paged, so no scroll listener is enabled.
        assertFalse(viewCalls.contains("setScrollListenerEnabled[true]"));
    }
}
