/*
 * Robolectric tests of catch-up playback against the test backend. Each test logs in, takes a past
 * event from the past-events search, opens it the way the app does and follows the started intents
 * to the catch-up activity. The tests then check the duration and start position, seeking by
 * dragging and by tapping a scrub thumbnail, and the error shown for an event whose catch-up time
 * has run out. Because the main looper is paused, its clock is advanced by hand while waiting for
 * thumbnails and dialogs.
 */
package com.selsatia.golive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsatia.client.integrationlayer.api.VideoPlayerManager;
import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.model.SearchEventsRequest;
import com.selsatia.golive.data.service.ServiceConstants;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.player.controls.PlayerControlsTest;
import com.selsatia.golive.ui.player.VideoPlayerView;
import com.selsatia.golive.utils.PlayEventHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CatchupPlaybackTest extends BackendTest {

    private static final long HOUR = 3600_000L;

    /** The latest past event as the backend's past-events search listed it at that time. */
    private static EventItem pastEvent(GuideActivity guide, long listedAt) throws Exception {
        // The time is formatted with the service layer's own formatter, so moving listedAt back
        // changes which events the backend counts as past; get(0) throws if the search returns
        // nothing.
        String timeStamp = ServiceConstants.OUTPUT_DATE_FORMATTER.get().format(listedAt);
        return DataManager.getInstance(guide).searchPastEvents(new SearchEventsRequest("", timeStamp, 1, 5))
                .getItemList().get(0);
    }

    /** Opens the event the way the app does and starts the catch-up activity it asks for (after its parents). */
    private static CatchupPlayerActivity open(GuideActivity guide, EventItem event) {
        // Opening the event may start other activities first, so the started intents are taken in
        // order until the catch-up one appears.
        PlayEventHelper.transferToCatchupFullscreen(guide, event);
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(CatchupPlayerActivity.class.getName()));
        // Building the activity with the captured intent passes it the event's extras.
        return Robolectric.buildActivity(CatchupPlayerActivity.class, next).setup().get();
    }

    @Test
    public void pastEventPlaysFromItsStartAndSeeks() throws Exception {
        GuideActivity guide = TestSupport.logIn("alice", "alice-pass");
        EventItem event = pastEvent(guide, System.currentTimeMillis());
        CatchupPlayerActivity activity = open(guide, event);
        VideoPlayerManager player = PlayerControlsTest.waitForPlaying(event.getVideoUrlAndroid());
        // The catch-up stream spans exactly start to stop, so a 30-minute event must report
        // 1_800_000 ms.
        assertEquals(event.getStop().getTime() - event.getStart().getTime(), player.getDurationMs());
        // Playback begins at the event's start, allowing up to 5 s of drift.
        assertTrue(player.getCurrentPositionMs() < 5000);

        VideoPlayerView view = activity.findViewById(R.id.video_player);
        PlayerControlsTest.drag(view.getProgressFullscreen(), 5000);
        // Runs the seek the progress bar posted to the main thread before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The drag must land in the middle of the event, within 3 s.
        assertEquals(player.getDurationMs() / 2, player.getCurrentPositionMs(), 3000);

        PlayerControlsTest.waitForThumb(view.getScrubberBar());
        // The scrub thumbnails must have been fetched from the channel's thumbs endpoint.
        assertTrue(backend.requests().contains("GET /api/channels/" + event.getChannelId() + "/images/thumbs"));
    }

    @Test
    public void tappingAScrubThumbnailSeeksToTheTimeItShows() throws Exception {
        GuideActivity guide = TestSupport.logIn("alice", "alice-pass");
        EventItem event = pastEvent(guide, System.currentTimeMillis());
        CatchupPlayerActivity activity = open(guide, event);
        VideoPlayerManager player = PlayerControlsTest.waitForPlaying(event.getVideoUrlAndroid());
        VideoPlayerView view = activity.findViewById(R.id.video_player);
        LinearLayout scrubberBar = view.getScrubberBar();
        // A thumbnail gets its time tag only once its time is known, so the loop advances the
        // paused clock 100 ms per poll until then.
        View thumb = scrubberBar.getChildAt(3);
        TestSupport.waitFor("thumbnail times", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return thumb.getTag(R.id.image_view_thumb_time) != null;
        });
        long time = ((Date) thumb.getTag(R.id.image_view_thumb_time)).getTime();
        // The tapped thumbnail's time must fall strictly inside the event.
        assertTrue(time > event.getStart().getTime() && time < event.getStop().getTime());
        TestSupport.click(thumb);
        // The seek is relative to the event's start: a thumbnail 10 minutes in must put the player
        // near 600_000 ms.
        assertEquals(time - event.getStart().getTime(), player.getCurrentPositionMs(), 3000);
    }

    @Test
    public void expiredEventSaysItIsNoLongerAvailable() throws Exception {
        GuideActivity guide = TestSupport.logIn("alice", "alice-pass");
        // listed 30 hours ago, its catch-up time (24 hours after its end) is over by now
        EventItem event = pastEvent(guide, System.currentTimeMillis() - 30 * HOUR);
        // Checks the precondition, so a failure here points at the event data rather than at the
        // player.
        assertFalse(event.isUnexpired(System.currentTimeMillis()));
        CatchupPlayerActivity activity = open(guide, event);
        TestSupport.waitFor("the error dialog", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The error dialog is looked up under the activity's class name as its tag.
            return activity.getSupportFragmentManager().findFragmentByTag(CatchupPlayerActivity.class.getName()) != null;
        });
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CatchupPlayerActivity.class.getName());
        TextView message = dialog.getDialog().findViewById(android.R.id.message);
        // Only the start of the message is compared, so any text after the not-available message
        // is allowed.
        assertTrue(message.getText().toString().startsWith(activity.getString(R.string.error_msg_event_not_available)));
    }
}
