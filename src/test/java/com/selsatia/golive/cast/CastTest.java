/*
 * Runs an end-to-end cast session against the test backend. The test logs in, starts local
 * playback of the first channel and taps the cast button. It then checks the media info sent to
 * the device, the start position, play/pause and seek-to-start on the device, and the return to
 * local playback. Local playback has to be running first, because the device takes over the local
 * player's state. The local player is released while casting.
 */
package com.selsatia.golive.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.selsatia.golive.BackendTest;
import com.selsatia.golive.GuideActivity;
import com.selsatia.golive.PlayServicesPresent;
import com.selsatia.golive.R;
import com.selsatia.golive.TestSupport;
import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.Program;
import com.selsatia.golive.player.PlayerHolder;
import com.selsatia.golive.player.VideoPlayer;
import com.selsatia.golive.ui.player.VideoPlayerView;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * PlayServicesPresent is installed as a shadow so the cast framework treats Play Services as
 * available.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class CastTest extends BackendTest {

    @After
    public void disconnect() {
        // VideoCastManager is a singleton, so a session left connected would leak into the next
        // test.
        if (VideoCastManager.getInstance().isConnected()) {
            VideoCastManager.getInstance().disconnect();
        }
    }

    @Test
    public void castButtonMovesPlaybackToTheDeviceAndBack() throws Exception {
        GuideActivity guide = TestSupport.logIn("alice", "alice-pass");
        ListView list = TestSupport.waitForChannelRows(guide, 1);
        // Clicking the first channel row starts local playback of that channel.
        TestSupport.click(list.getChildAt(0));
        VideoPlayerView view = VideoPlayer.getInstance(guide).getView();
        // the device takes over in the state the local player is in: wait until it plays
        TestSupport.waitFor("local playback", () -> view.getProgramFromExo() != null
                && PlayerHolder.getPlayer() != null && PlayerHolder.getPlayer().isPlaying());
        Channel channel = view.getChannelFromExo();
        Program program = view.getProgramFromExo();
        // The local position at the moment of casting, compared later with the device's position.
        long watching = view.getProgressTime();

        tap(view.findViewById(R.id.btn_player_cast));
        VideoCastManager device = VideoCastManager.getInstance();
        TestSupport.waitFor("the device playing", () -> state(device) == MediaStatus.PLAYER_STATE_PLAYING);
        MediaInfo media = device.getRemoteMediaInformation();
        // an increasing start-over channel: the device gets the programme's own stream
        assertEquals(backend.baseUrl() + "/stream/" + channel.getId() + "/" + program.getId() + ".mpd",
                media.getContentId());
        JSONObject custom = media.getCustomData();
        // The custom data passes the saved access token and the backend coordinates the receiver
        // needs.
        assertEquals(DataManager.getInstance(guide).getSavedBasToken().token, custom.getString("accessToken"));
        assertEquals(backend.baseUrl(), custom.getString("basUrl"));
        assertEquals(backend.operatorId(), custom.getString("operatorId"));
        assertEquals("live", custom.getString("stream_type"));
        // the device goes on from the point being watched; its position counts from the manifest's
        // availabilityStartTime, which the backend sets to the programme start
        assertEquals(watching - program.getStart().getTime(), device.getCurrentMediaPosition(), 3000);
        // Once the device plays, no local player remains.
        assertNull(PlayerHolder.getPlayer());
        assertEquals(View.VISIBLE, view.findViewById(R.id.cast_screen).getVisibility());

        // The same fullscreen play button toggles the remote media: the first click pauses it, the
        // second resumes it.
        TestSupport.click(view.getFsPlayBtn());
        assertTrue(device.isRemoteMediaPaused());
        TestSupport.click(view.getFsPlayBtn());
        assertTrue(device.isRemoteMediaPlaying());
        // the play button swiped left: back to the programme start
        view.onMoveLeft();
        // After seeking to the programme start, the position is expected to be under three
        // seconds.
        TestSupport.waitFor("the seek", () -> device.getMediaStatus().getStreamPosition() < 3000);

        // A second tap on the cast button ends the session and hands playback back to a local
        // player on the same channel.
        tap(view.findViewById(R.id.btn_player_cast));
        TestSupport.waitFor("local playback again", () -> PlayerHolder.getPlayer() != null);
        assertFalse(device.isConnected());
        assertEquals(channel.getId(), view.getChannelFromExo().getId());
        assertEquals(View.GONE, view.findViewById(R.id.cast_screen).getVisibility());
    }

    /**
     * Reports UNKNOWN until the device has sent a media status, so the polling in waitFor never
     * reads a null status.
     */
    private static int state(VideoCastManager device) {
        MediaStatus status = device.getMediaStatus();
        return status == null ? MediaStatus.PLAYER_STATE_UNKNOWN : status.getPlayerState();
    }

    /** A finger on the view: down and up, so touch listeners see it before the click. */
    static void tap(View view) {
        // Sends a down event at (5,5) and an up event 50 ms later, then idles the main looper so
        // that a click the view posts actually runs.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
