/*
 * Checks that dragging a channel row in the guide's list reorders the channels, saves the order
 * for the logged-in user and restores it after a restart. The test first dismisses the user guide
 * dialog. It then sends a long press and a drag through the activity while stepping the paused
 * main looper. Finally it checks the order a fresh Cache reports and the order in a new
 * GuideActivity built after singletons are reset.
 */
package com.selsatia.golive.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.selsatia.golive.BackendTest;
import com.selsatia.golive.GuideActivity;
import com.selsatia.golive.R;
import com.selsatia.golive.TestSupport;
import com.selsatia.golive.data.Cache;
import com.selsatia.golive.model.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChannelReorderTest extends BackendTest {

    @Test
    public void draggedChannelKeepsItsPlaceAfterRestart() {
        GuideActivity guide = TestSupport.logIn("alice", "alice-pass");
        ListView list = TestSupport.waitForChannelRows(guide, 2);
        // The user guide dialog, found by its tag, is closed with its skip button before the list
        // is touched.
        TestSupport.click(((DialogFragment) guide.getSupportFragmentManager().findFragmentByTag("user_guide"))
                .getView().findViewById(R.id.user_guide_skip));
        assertEquals("Selsatia News", name(list, 0));
        assertEquals("Selsatia Sport", name(list, 1));

        // a finger on the screen puts the window in touch mode, as ViewRootImpl does for a touch
        ReflectionHelpers.callInstanceMethod(guide.getWindow().getDecorView().getViewRootImpl(), "ensureTouchMode",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // long press on the first row, then drag it down past the middle of the second one
        View first = list.getChildAt(0);
        // Coordinates are taken in window space, since the events go to the activity's
        // dispatchTouchEvent, and they aim at the centre of the first row.
        int[] at = new int[2];
        first.getLocationInWindow(at);
        float x = at[0] + first.getWidth() / 2f;
        float y = at[1] + first.getHeight() / 2f;
        // All events of the gesture share this down time; each event gets its own event time when
        // it is sent.
        long downTime = SystemClock.uptimeMillis();
        touch(guide, downTime, MotionEvent.ACTION_DOWN, x, y);
        // Holding still for the long-press timeout plus 100 ms lets the long press register before
        // the first move arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // Six moves of 0.7/6 of a row height end 0.7 rows below the start. From the first row's
        // centre at 0.5 rows, the finger ends at 1.2 rows, 0.2 rows into the second row if there
        // is no divider. For a 100 px row, each step moves about 11.7 px.
        for (int step = 1; step <= 6; step++) {
            touch(guide, downTime, MotionEvent.ACTION_MOVE, x, y + step * first.getHeight() * 0.7f / 6);
        }
        touch(guide, downTime, MotionEvent.ACTION_UP, x, y + first.getHeight() * 0.7f);
        // The order is read only after half a second of looper time, so work posted after
        // ACTION_UP has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Selsatia Sport", name(list, 0));
        assertEquals("Selsatia News", name(list, 1));

        // Polls instead of asserting once, until a newly built Cache puts channel 2 first.
        TestSupport.waitFor("the order saved for alice", () -> storedOrder().get(0) == 2);

        // Clearing singletons makes the new activity start without the previous in-memory state,
        // so it has to rebuild the order.
        TestSupport.resetSingletons();
        GuideActivity restarted = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ListView restartedList = TestSupport.waitForChannelRows(restarted, 2);
        assertEquals("Selsatia Sport", name(restartedList, 0));
        assertEquals("Selsatia News", name(restartedList, 1));
    }

    /** The ids in the order a new Cache gives the server's order 1..6 for the current user. */
    private static ArrayList<Integer> storedOrder() {
        // The channels carry only ids 1 to 6. After the drag, the stored order should read 2, 1,
        // 3, ...; the test looks only at the first id.
        ArrayList<Channel> serverOrder = new ArrayList<>();
        for (int id = 1; id <= 6; id++) {
            Channel channel = new Channel();
            channel.setId(id);
            serverOrder.add(channel);
        }
        Cache cache = new Cache(RuntimeEnvironment.getApplication());
        cache.save(serverOrder);
        ArrayList<Integer> ids = new ArrayList<>();
        for (Channel channel : cache.getChannels()) {
            ids.add(channel.getId());
        }
        return ids;
    }

    private static String name(ListView list, int position) {
        // Reads the adapter's items rather than the row views, so the order checked is that of the
        // data.
        return ((Channel) list.getAdapter().getItem(position)).getName();
    }

    /**
     * Each event is recycled after dispatch and followed by 16 ms of looper time, about one frame
     * at 60 Hz.
     */
    private static void touch(GuideActivity activity, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }
}
