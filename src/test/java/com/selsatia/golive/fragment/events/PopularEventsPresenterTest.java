/*
 * Tests PopularEventsPresenter on its own. A dynamic Proxy implements the view and an anonymous
 * class implements the repository, and both append to one list, so each assertion checks the exact
 * order of view and repository calls. Settings comes from a singleton that is reset before and
 * after each test, so a stored tab choice does not carry from one test to the next.
 */
package com.selsatia.golive.fragment.events;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.selsatia.golive.R;
import com.selsatia.golive.TestSupport;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.data.model.PopularListTypeResponse;
import com.selsatia.golive.model.Error;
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

/** Which playlists the popular screen shows for the list types the server names, and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class PopularEventsPresenterTest {

    /**
     * Shared log of view calls as "name[args]" and repository calls as "load TYPE" or
     * "loadListTypes", in call order; tests clear it between steps.
     */
    private final List<String> calls = new ArrayList<>();
    private PopularEventsPresenter presenter;
    private Settings settings;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        PopularEventsContract.View view = (PopularEventsContract.View) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{PopularEventsContract.View.class}, (proxy, method, args) -> {
                    // Progress show and hide calls are left out, so the expected lists need not
                    // track them.
                    if (!method.getName().endsWith("ProgressView")) {
                        calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    }
                    // Returning null serves void methods and those returning objects; a view
                    // method returning a primitive would throw NullPointerException here.
                    return null;
                });
        presenter = new PopularEventsPresenter(view, new PopularEventsContract.Repository() {
            @Override
            public void setPresenter(PopularEventsPresenter presenter) {
            }

            @Override
            public void loadPopularList(PopularListType listType) {
                calls.add("load " + listType);
            }

            @Override
            public void loadListTypes(Settings settings) {
                calls.add("loadListTypes");
            }
        });
    }

    @After
    public void tearDown() {
        TestSupport.resetSingletons();
    }

    /**
     * Builds each response by parsing {"name":...} with Gson, so no constructor is needed; names
     * are pasted in unescaped, so they must not contain quotes or backslashes.
     */
    private static ArrayList<PopularListTypeResponse> types(String... names) {
        ArrayList<PopularListTypeResponse> list = new ArrayList<>();
        for (String name : names) {
            list.add(new Gson().fromJson("{\"name\":\"" + name + "\"}", PopularListTypeResponse.class));
        }
        return list;
    }

    @Test
    public void showsOneListWithoutTabsBothWithTheLastChosenTabOrAnError() {
        // A single type given in lower case still maps to LATEST: the view hides both tabs, LATEST
        // loads, and the right tab id is stored as the choice under key 0.
        presenter.listTypesLoaded(types("latest"), settings);
        assertEquals(Arrays.asList("hideBothTabs", "load LATEST"), calls);
        assertEquals(R.id.rbtn_popular_right, settings.getPopularEventsRadioBtnId(0));

        calls.clear();
        // With two types both tabs show, checked on the right tab stored by the previous step, so
        // LATEST loads rather than the first-named MOST_VIEWED.
        presenter.listTypesLoaded(types("MOST_VIEWED", "LATEST"), settings);
        assertEquals(Arrays.asList("showBothTabs[" + R.id.rbtn_popular_right + "]", "load LATEST"), calls);

        calls.clear();
        presenter.listTypesLoaded(types(), settings);
        presenter.listTypesLoaded(types("TRENDING"), settings);
        // An empty list and an unknown name each give their own error dialog, and neither starts a
        // load.
        assertEquals(Arrays.asList("showErrorDialog[POPULAR_NO_PLAYLISTS]", "showErrorDialog[UNSPECIFIED_ERROR]"), calls);
    }

    @Test
    public void aFailedRefreshKeepsTheListAFailedTabChangeEmptiesIt() {
        presenter.refreshPopularList(R.id.rbtn_popular_left);
        // A failed refresh only reports the error, with no updateUi, so the list already shown
        // stays.
        presenter.onPopularEventsLoadingError(Error.Codes.SERVER_NOT_REACHABLE, "MOST_VIEWED");
        assertEquals(Arrays.asList("load MOST_VIEWED", "handleLoadingError[SERVER_NOT_REACHABLE]"), calls);

        calls.clear();
        presenter.changeChecked(R.id.rbtn_popular_right, settings);
        presenter.onPopularEventsLoadingError(Error.Codes.SERVER_NOT_REACHABLE, "LATEST");
        // After a tab change the failure also pushes an empty list for LATEST, so the old tab's
        // items do not stay under the new tab.
        assertEquals(Arrays.asList("load LATEST", "handleLoadingError[SERVER_NOT_REACHABLE]", "updateUi[[], LATEST]"), calls);
    }

    @Test
    public void anExpiredEventIsNotPlayed() {
        EventItem expired = new EventItem();
        // The expiry is one second in the past; the click shows an error and makes no load or
        // other view call.
        expired.setExpiryTime(new Date(System.currentTimeMillis() - 1000));
        presenter.handleItemClick(expired, R.id.rbtn_popular_left, settings);
        assertEquals(Arrays.asList("showErrorDialog[EVENT_NO_LONGER_AVAILABLE]"), calls);
    }
}
