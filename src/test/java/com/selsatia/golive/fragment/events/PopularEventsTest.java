/*
 * Runs the popular screen inside GuideActivity against the backend. The feature flag makes the
 * menu entry usable, and the playlists request decides the tabs. Each tab change requests one
 * playlist, and an item click opens CatchupPlayerActivity, whose VideoPlayer fetches the event's
 * stream. A second test posts an error dialog and stops the activity before the main looper runs,
 * then checks that no dialog was added.
 */
package com.selsatia.golive.fragment.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.selsatia.golive.BackendTest;
import com.selsatia.golive.CatchupPlayerActivity;
import com.selsatia.golive.GuideActivity;
import com.selsatia.golive.MenuManager;
import com.selsatia.golive.R;
import com.selsatia.golive.TestSupport;
import com.selsatia.golive.data.FeatureConfig;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.dialog.ErrorDialog;
import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.player.VideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;

@RunWith(RobolectricTestRunner.class)
public class PopularEventsTest extends BackendTest {

    @Test
    public void popularMenuShowsPlaylistsAndPlaysAnEventAsCatchup() {
        // The entry starts disabled, so the flag is set before logIn builds the guide.
        assertFalse(MenuManager.MenuItem.POPULAR.isEnabled());
        Settings.getInstance(RuntimeEnvironment.getApplication()).setFeatureEnabled(FeatureConfig.FEATURE_POPULAR, true);
        GuideActivity guide = TestSupport.logIn("alice", "alice-pass");
        TestSupport.click(guide.getWindow().getDecorView().findViewWithTag(MenuManager.MenuItem.POPULAR));
        TestSupport.waitFor("popular screen", () -> guide.findViewById(R.id.rgroup_popular) != null);
        final ListView list = guide.findViewById(R.id.search_list);

        // two playlists: both tabs, the left one (most viewed) first
        TestSupport.waitFor("most viewed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        // The backend logs requests as "METHOD path", and these checks match them exactly.
        assertTrue(backend.requests().contains("GET /api/playlists"));
        assertTrue(backend.requests().contains("GET /api/playlists/MOST_VIEWED"));
        assertEquals(R.id.rbtn_popular_left, ((RadioGroup) guide.findViewById(R.id.rgroup_popular))
                .getCheckedRadioButtonId());
        assertEquals("Football Live", ((EventItem) list.getAdapter().getItem(0)).getTitle());

        // Clicking the right tab must fetch LATEST and replace the list; the count of ten tells
        // the new list from the five-item one.
        TestSupport.click(guide.findViewById(R.id.rbtn_popular_right));
        TestSupport.waitFor("latest", () -> backend.requests().contains("GET /api/playlists/LATEST")
                && list.getAdapter().getCount() == 10);

        EventItem event = (EventItem) list.getAdapter().getItem(0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        CatchupPlayerActivity player = TestSupport.follow(guide, CatchupPlayerActivity.class);
        assertEquals(event.getId(), ((EventItem) player.getIntent().getParcelableExtra(CatchupPlayerActivity.ARG_EVENT_ITEM)).getId());
        VideoPlayer videoPlayer = VideoPlayer.getInstance(RuntimeEnvironment.getApplication());
        // Only the URL path is compared, because the request log holds method and path without
        // host or query.
        String stream = "GET " + URI.create(event.getVideoUrlAndroid()).getPath();
        // The player must be in catch-up mode and must have requested the stream; either one alone
        // does not pass.
        TestSupport.waitFor("catch-up stream", () -> videoPlayer.isCatchupPlaying() && backend.requests().contains(stream));
    }

    @Test
    public void anErrorPostedAsTheScreenStopsShowsNoDialog() {
        Settings.getInstance(RuntimeEnvironment.getApplication()).setFeatureEnabled(FeatureConfig.FEATURE_POPULAR, true);
        TestSupport.logIn("alice", "alice-pass");
        // The separately built controller is what lets the test pause and stop this activity.
        ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class).setup();
        GuideActivity guide = controller.get();
        TestSupport.click(guide.getWindow().getDecorView().findViewWithTag(MenuManager.MenuItem.POPULAR));
        TestSupport.waitFor("popular screen", () -> guide.findViewById(R.id.rgroup_popular) != null);
        PopularEventsFragment popular = (PopularEventsFragment) guide.getSupportFragmentManager().findFragmentById(R.id.container);

        popular.showErrorDialog(Error.Codes.UNSPECIFIED_ERROR);
        // Pausing and stopping before the looper idles makes the posted dialog commit, if any, run
        // after onStop.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog would sit under the fragment's class name as its tag; anything else there
        // passes unless it is an ErrorDialog.
        assertFalse(guide.getSupportFragmentManager().findFragmentByTag(PopularEventsFragment.class.getName()) instanceof ErrorDialog);
    }
}
