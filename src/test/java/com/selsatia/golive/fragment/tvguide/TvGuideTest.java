/*
 * Runs the TV guide in GuideActivity against the backend with native graphics, so screenshots
 * render real pixels. Tests find grid cells through a view-type tag on the RecyclerView's children
 * and read titles and channel ids from them. They drive taps and long presses with synthetic touch
 * events and pull to refresh through reflection. Then they check started activities, dialogs,
 * backend requests and the EPG tables in the app's database. One test restarts the backend with
 * more channels and replaces the inherited backend field, so request counts then read the new
 * backend.
 */
package com.selsatia.golive.fragment.tvguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selsatia.golive.BackendTest;
import com.selsatia.golive.CatchupPlayerActivity;
import com.selsatia.golive.GuideActivity;
import com.selsatia.golive.MenuManager;
import com.selsatia.golive.R;
import com.selsatia.golive.TestSupport;
import com.selsatia.golive.VideoPlayerActivity;
import com.selsatia.golive.data.db.DbContract;
import com.selsatia.golive.data.db.DbHelper;
import com.selsatia.golive.data.model.EpgEventResponse;
import com.selsatia.golive.dialog.ErrorDialog;
import com.selsatia.golive.dialog.tvguide.catchuptimer.CatchupTimerDialog;
import com.selsatia.golive.dialog.tvguide.eventinfo.TvGuideEventInfoDialog;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.ui.epg.EpgFrameLayout;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvGuideTest extends BackendTest {

    /**
     * Matched against the R.id.epg_item_view_type tag the grid sets on each child, so these values
     * must equal the app's view types for channel and programme cells.
     */
    private static final int VIEW_TYPE_CHANNEL = 5;
    private static final int VIEW_TYPE_PROGRAM = 6;

    @Test
    public void tvGuidePagesChannelsJumpsToNowRefreshesAndReopensFromCache() throws Exception {
        // 26 channels need two pages, since opening stores only the first 20.
        restartBackendWithChannels(26);
        GuideActivity guide = TestSupport.logIn("alice", "alice-pass");
        openTvGuide(guide);
        assertTrue(titles(guide).contains("Morning News"));
        // The first channel in screen order is id 1, so the column starts at the top.
        assertEquals("1", channelIds(guide).get(0));
        EpgFrameLayout epg = guide.findViewById(R.id.epg_frame_layout);
        // The grid opens scrolled to the current time, within the five minutes assertNear allows.
        assertNear(System.currentTimeMillis(), epg.getTimeAtCurrentPositionMs());
        TestSupport.screenshot(guide.getWindow().getDecorView(), "tv-guide");
        // Only the first page of 20 channels is stored after opening.
        assertEquals(20, epgRows(DbContract.EpgChannelTable.TABLE_NAME));

        // the bottom of the first 20 channels loads the next page
        epg.getRecyclerView().scrollBy(0, 5000);
        // Each poll scrolls another 5000 pixels, because loading the next page makes the list
        // longer again.
        waitFor("channels 21 to 26", () -> {
            epg.getRecyclerView().scrollBy(0, 5000);
            return channelIds(guide).contains("26");
        });
        // The second page adds the remaining six channels, for 26 stored.
        assertEquals(26, epgRows(DbContract.EpgChannelTable.TABLE_NAME));
        // Grid request count before the reopen, the base for the two counts below.
        int gridCalls = count("POST /api/epg/grid");

        // jump to now from three hours back
        epg.getRecyclerView().scrollBy(-3000, 0);
        assertTrue(epg.getTimeAtCurrentPositionMs() < System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1));
        TestSupport.click(guide.findViewById(R.id.vg_jump_to_now));
        assertNear(System.currentTimeMillis(), epg.getTimeAtCurrentPositionMs());

        // a second open while the cache is valid stores no channel again
        TestSupport.click(guide.getWindow().getDecorView().findViewWithTag(MenuManager.MenuItem.HOME));
        openTvGuide(guide);
        assertTrue(titles(guide).contains("Morning News"));
        assertEquals(26, epgRows(DbContract.EpgChannelTable.TABLE_NAME));
        // (the app still asks the grid once, with no channel ids, for the cache lifetime)
        assertEquals(gridCalls + 1, count("POST /api/epg/grid"));

        // pull to refresh drops the cache and loads the first page again
        EpgFrameLayout reopened = guide.findViewById(R.id.epg_frame_layout);
        pullToRefresh(reopened.getSwipeRefreshLayout());
        // The refresh must send one more grid request and the spinner must stop before the table
        // is checked.
        waitFor("refresh", () -> count("POST /api/epg/grid") == gridCalls + 2
                && !reopened.getSwipeRefreshLayout().isRefreshing());
        // The table drops back to the first 20 channels.
        assertEquals(20, epgRows(DbContract.EpgChannelTable.TABLE_NAME));
        assertTrue(titles(guide).contains("Morning News"));
    }

    @Test
    public void longPressShowsEventInfoPlaysCatchupAndCountsDownToAvailability() throws Exception {
        GuideActivity guide = TestSupport.logIn("alice", "alice-pass");
        openTvGuide(guide);

        // Sports Desk (channel 2) ended ten minutes ago: available, the info dialog offers Play
        longPress(cell(guide, "Sports Desk"));
        // The event info dialog lives in TvGuideFragment's child fragment manager under its TAG.
        TvGuideFragment tvGuide = (TvGuideFragment) guide.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor("event info", () -> tvGuide.getChildFragmentManager().findFragmentByTag(TvGuideEventInfoDialog.TAG) != null);
        DialogFragment info = (DialogFragment) tvGuide.getChildFragmentManager().findFragmentByTag(TvGuideEventInfoDialog.TAG);
        // The long press fetched that programme's detail from the grid endpoint for channel 2.
        assertTrue(backend.requests().contains("GET /api/epg/grid/2/249999"));
        assertEquals("Results and interviews.",
                ((TextView) info.getView().findViewById(R.id.tv_event_info_description)).getText().toString());
        ImageView preview = info.getView().findViewById(R.id.iv_preview);
        // The preview image loads asynchronously, so the looper must run until a drawable is set.
        waitFor("preview image", () -> preview.getDrawable() != null);
        TestSupport.screenshot(info.getDialog(), "tv-guide-event-info");
        TestSupport.click(info.getView().findViewById(R.id.iv_play_btn));
        EventItem played = startedCatchup(guide);
        assertEquals("Sports Desk", played.getTitle());
        // The catch-up URL must point to the backend this test run started.
        assertTrue(played.getVideoUrlAndroid().startsWith(backend.baseUrl()));

        // News Flash (channel 1), ended a minute before the stand-in started, becomes available a few
        // seconds from now: the countdown dialog, then catch-up plays (the dialog's ticks are posted
        // on the main looper, the time left is the wall clock's; the stand-in's times are whole seconds)
        long availableAt = (System.currentTimeMillis() / 1000 + 6) * 1000;
        // The delay is counted from News Flash's stored end, so the programme becomes available
        // exactly at availableAt.
        backend.setCatchupDelay(availableAt - lastEnd(1, "News Flash"));
        longPress(cell(guide, "News Flash"));
        waitFor("catch-up timer", () -> guide.getSupportFragmentManager()
                .findFragmentByTag(TvGuideFragment.class.getName()) instanceof CatchupTimerDialog);
        DialogFragment timer = (DialogFragment) guide.getSupportFragmentManager()
                .findFragmentByTag(TvGuideFragment.class.getName());
        String countdown = ((TextView) timer.getView().findViewById(R.id.tv_start_event_description)).getText().toString();
        // (?s) lets .* cross the line breaks in the description text.
        assertTrue(countdown, countdown.matches("(?s).*available in 0 min 0[1-6] s.*"));
        TestSupport.screenshot(timer.getDialog(), "tv-guide-catchup-timer");
        // The loop gives up ten seconds after availability if no activity has started.
        long end = availableAt + TimeUnit.SECONDS.toMillis(10);
        // Each turn runs half a second of looper time for the dialog's ticks and sleeps 100 ms of
        // real time, because the time left is read from the wall clock.
        while (shadowOf(guide).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        // (under a second left counts as none)
        assertTrue(System.currentTimeMillis() > availableAt - 1000);
        assertEquals("News Flash", startedCatchup(guide).getTitle());
    }

    @Test
    public void tapPlaysAnEndedProgrammeAsCatchupAndTheOneOnNowLive() throws Exception {
        GuideActivity guide = TestSupport.logIn("alice", "alice-pass");
        openTvGuide(guide);

        // Sports Desk (channel 2) ended ten minutes ago; Football Live is on now
        tap(cell(guide, "Sports Desk"));
        // Tapping an ended programme starts catch-up directly, without the info dialog.
        assertEquals("Sports Desk", startedCatchup(guide).getTitle());
        tap(cell(guide, "Football Live"));
        // Tapping the programme on now opens the live VideoPlayerActivity.
        TestSupport.follow(guide, VideoPlayerActivity.class);
    }

    @Test
    public void aBasicChannelOffersNoCatchup() throws Exception {
        GuideActivity guide = TestSupport.logIn("alice", "alice-pass");
        openTvGuide(guide);

        // Short Stories (channel 3, basic) ended 25 minutes ago: a tap asks nothing, the info has no Play
        tap(cell(guide, "Short Stories"));
        // A second of looper time gives any delayed start its chance before the check that none
        // happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(guide).getNextStartedActivity());
        longPress(cell(guide, "Short Stories"));
        TvGuideFragment tvGuide = (TvGuideFragment) guide.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor("event info", () -> tvGuide.getChildFragmentManager().findFragmentByTag(TvGuideEventInfoDialog.TAG) != null);
        View info = ((DialogFragment) tvGuide.getChildFragmentManager().findFragmentByTag(TvGuideEventInfoDialog.TAG)).getView();
        // The info dialog hides the Play button for this programme.
        assertEquals(View.GONE, info.findViewById(R.id.iv_play_btn).getVisibility());
    }

    @Test
    public void dialogsPostedAsTheGuideStopsAreDroppedAndBlockNoLaterError() {
        TestSupport.logIn("alice", "alice-pass");
        // The controller-built guide is the one whose lifecycle the test stops below.
        ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class).setup();
        GuideActivity guide = controller.get();
        openTvGuide(guide);
        TvGuideFragment tvGuide = (TvGuideFragment) guide.getSupportFragmentManager().findFragmentById(R.id.container);

        tvGuide.showErrorDialog(com.selsatia.golive.model.Error.Codes.UNSPECIFIED_ERROR);
        // (and the two dialogs a loaded event posts)
        EpgItemChannel channel = new EpgItemChannel(2, "Sport", "");
        EpgItemProgram program = new EpgItemProgram(21, new Date(0), new Date(1000), null, "Sports Desk");
        EpgEventResponse event = new EpgEventResponse(21, "", "", "", "", new Date());
        tvGuide.showCatchupTimer(channel, program, event);
        tvGuide.showEventInfoDialog(channel, program, event, TvGuideEventInfoDialog.TYPE_AVAILABLE_FOR_PLAY);
        // Stopping before the looper idles makes all three posted dialogs arrive after stop.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(guide.getSupportFragmentManager().findFragmentByTag(ErrorDialog.TAG));
        assertFalse(guide.getSupportFragmentManager().findFragmentByTag(TvGuideFragment.class.getName()) instanceof CatchupTimerDialog);
        assertNull(tvGuide.getChildFragmentManager().findFragmentByTag(TvGuideEventInfoDialog.TAG));
        // The fragment's own flag must also agree that no error dialog exists.
        assertFalse(tvGuide.isErrorDialogExist());
    }

    /** Restarts the stand-in with its channels repeated up to the given count (more than one page). */
    private void restartBackendWithChannels(int count) throws IOException {
        // The data file path is relative to the working directory, so the test must run from the
        // directory that holds stubs.
        JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(
                Paths.get("stubs/backend/backend-data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray channels = data.getAsJsonArray("channels");
        int base = channels.size();
        // Copies channels in a cycle: id base+1 copies the first channel, base+2 the second, and
        // so on up to count; nothing is added when count is at most base. Each copy gets the new
        // id, and the id is appended to its name.
        for (int id = base + 1; id <= count; id++) {
            // deepCopy keeps the edits off the original entry, which is still in the array.
            JsonObject copy = channels.get((id - 1) % base).getAsJsonObject().deepCopy();
            copy.addProperty("id", id);
            copy.addProperty("name", copy.get("name").getAsString() + " " + id);
            channels.add(copy);
        }
        // A temporary file, deleted when the JVM exits.
        File file = File.createTempFile("backend-data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The old backend is stopped before the new one starts.
        backend.stop();
        System.setProperty("backend.data", file.getPath());
        // The property is set only for this start and cleared in finally, so later backends do not
        // read this file even if the start throws.
        try {
            backend = TestSupport.startBackend();
        } finally {
            System.clearProperty("backend.data");
        }
    }

    private static void openTvGuide(GuideActivity guide) {
        TestSupport.click(guide.getWindow().getDecorView().findViewWithTag(MenuManager.MenuItem.TV_GUIDE));
        // Waits until the container holds the guide and at least one programme cell is laid out.
        waitFor("programmes in the TV guide", () -> guide.getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof TvGuideFragment && !cells(guide, VIEW_TYPE_PROGRAM).isEmpty());
    }

    /** Waits while the clock runs on (Picasso and animations deliver on delayed messages). */
    private static void waitFor(String what, BooleanSupplier condition) {
        // Each attempt advances the main looper 200 ms before checking, while the polling and the
        // time limit stay TestSupport.waitFor's.
        TestSupport.waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        });
    }

    private static List<View> cells(GuideActivity guide, int viewType) {
        List<View> cells = new ArrayList<>();
        EpgFrameLayout frame = guide.findViewById(R.id.epg_frame_layout);
        // Only the RecyclerView's attached children are seen, so cells scrolled out of view are
        // missed; a missing frame gives an empty list.
        ViewGroup grid = frame == null ? null : frame.getRecyclerView();
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            Object type = grid.getChildAt(i).getTag(R.id.epg_item_view_type);
            // A child without the tag is skipped; a tag that is present is unboxed to int.
            if (type != null && (int) type == viewType) {
                cells.add(grid.getChildAt(i));
            }
        }
        return cells;
    }

    private static List<String> titles(GuideActivity guide) {
        List<String> titles = new ArrayList<>();
        for (View cell : cells(guide, VIEW_TYPE_PROGRAM)) {
            titles.add(((TextView) cell.findViewById(R.id.epg_item_program_title)).getText().toString());
        }
        return titles;
    }

    /** Ids of the channels in the channel column, top to bottom (the logo's content description). */
    private static List<String> channelIds(GuideActivity guide) {
        List<View> cells = cells(guide, VIEW_TYPE_CHANNEL);
        // RecyclerView child order can differ from screen order after scrolling, so cells are
        // sorted by their top edge.
        cells.sort((a, b) -> Integer.compare(a.getTop(), b.getTop()));
        List<String> ids = new ArrayList<>();
        for (View cell : cells) {
            ids.add(String.valueOf(cell.findViewById(R.id.epg_item_channel_logo).getContentDescription()));
        }
        return ids;
    }

    /** End time of the channel's last ended programme with this title, as the app stored it. */
    private static long lastEnd(int channelId, String title) {
        // MAX over the end times at or before now picks the latest showing that has ended;
        // channel, title and time are bound as string arguments.
        return DatabaseUtils.longForQuery(DbHelper.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .getReadableDatabase(), "SELECT MAX(" + DbContract.EpgProgramTable.COLUMN_NAME_PROGRAM_END_TIME
                + ") FROM " + DbContract.EpgProgramTable.TABLE_NAME + " WHERE "
                + DbContract.EpgProgramTable.COLUMN_NAME_CHANNEL_ID + " = ? AND "
                + DbContract.EpgProgramTable.COLUMN_NAME_PROGRAM_TITLE + " = ? AND "
                + DbContract.EpgProgramTable.COLUMN_NAME_PROGRAM_END_TIME + " <= ?",
                new String[]{String.valueOf(channelId), title, String.valueOf(System.currentTimeMillis())});
    }

    private static View cell(GuideActivity guide, String title) {
        for (View cell : cells(guide, VIEW_TYPE_PROGRAM)) {
            if (title.equals(((TextView) cell.findViewById(R.id.epg_item_program_title)).getText().toString())) {
                return cell;
            }
        }
        // The failure message lists the visible titles, so an off-screen programme is easy to tell
        // apart.
        throw new AssertionError("no programme " + title + " in " + titles(guide));
    }

    private static void tap(View cell) {
        long down = SystemClock.uptimeMillis();
        // Down and up come 50 ms apart at (5, 5) inside the cell, short enough to count as a tap.
        cell.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static void longPress(View cell) {
        long down = SystemClock.uptimeMillis();
        cell.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // A second of looper time passes between down and up, so the view's long-press callback
        // runs while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The up event uses the current uptime, which idleFor has moved forward.
        cell.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /**
     * What the layout does when a pull passes its trigger distance: the spinner shows and its
     * listener is told (the drag itself is the support library's).
     */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        // The listener is private in SwipeRefreshLayout, so it is read reflectively; if none was
        // set, the onRefresh call throws NullPointerException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner shows first, as the layout itself does, so the test can later wait for
        // refreshing to end.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static EventItem startedCatchup(GuideActivity guide) {
        // A one-element array lets the lambda store the intent it found.
        final Intent[] next = new Intent[1];
        waitFor("catch-up player", () -> (next[0] = shadowOf(guide).getNextStartedActivity()) != null);
        // The intent must target CatchupPlayerActivity and carry the event item.
        assertEquals(CatchupPlayerActivity.class.getName(), next[0].getComponent().getClassName());
        EventItem item = next[0].getParcelableExtra(CatchupPlayerActivity.ARG_EVENT_ITEM);
        assertNotNull(item);
        return item;
    }

    /**
     * An instance method because restartBackendWithChannels can replace backend; only exact
     * matches are counted.
     */
    private int count(String request) {
        int n = 0;
        for (String r : backend.requests()) {
            if (r.equals(request)) {
                n++;
            }
        }
        return n;
    }

    private static long epgRows(String table) {
        // Counts every row of the table in the app's database.
        return DatabaseUtils.queryNumEntries(DbHelper.getInstance(
                org.robolectric.RuntimeEnvironment.getApplication()).getReadableDatabase(), table);
    }

    private static void assertNear(long expected, long actual) {
        // Allows five minutes either way, and the failure message includes both values.
        assertTrue(actual + " is not near " + expected, Math.abs(expected - actual) < TimeUnit.MINUTES.toMillis(5));
    }
}
