package com.selsatia.golive.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.BaseTrackSelection;
import com.selsatia.client.integrationlayer.api.VideoPlayerManager;
import com.selsatia.client.integrationlayer.internal.PlayerSettings;
import com.selsatia.golive.BackendTest;
import com.selsatia.golive.GuideActivity;
import com.selsatia.golive.R;
import com.selsatia.golive.TestSupport;
import com.selsatia.golive.VideoPlayerActivity;
import com.selsatia.golive.adapter.VideoChannelsAdapter;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.player.controls.PlayerControlsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LivePlaybackTest extends BackendTest {

    @Test
    public void channelPlaysInlineThenFullscreenAndSwitchesToTheNextChannel() {
        GuideActivity guide = TestSupport.logIn("alice", "alice-pass");
        ListView list = TestSupport.waitForChannelRows(guide, 3);
        VideoChannelsAdapter adapter = (VideoChannelsAdapter) list.getAdapter();
        int position = 2;
        Channel channel = adapter.getItem(position);
        assertEquals("Cinema One", ((TextView) list.getChildAt(position).findViewById(R.id.channel_title)).getText().toString());

        // tapping the row opens it with the inline player on the channel's live stream
        TestSupport.click(list.getChildAt(position));
        VideoPlayerManager inline = PlayerControlsTest.waitForPlaying(channel.getVideoUrlAndroid());
        assertTrue(backend.requests().contains("GET /stream/" + channel.getId() + "/live.mpd"));

        // its fullscreen button goes on with the same stream in the player activity
        TestSupport.click(adapter.getPlayerView().getMoveToFsBtnLight());
        VideoPlayerActivity fullscreen = TestSupport.follow(guide, VideoPlayerActivity.class);
        PlayerControlsTest.waitForPlaying(channel.getVideoUrlAndroid());
        View playerView = fullscreen.findViewById(R.id.video_player);
        assertTrue(playerView.isShown());

        // switching (a swipe up ends in the same call) plays the next channel of the list
        fullscreen.scrollFullScreen(1);
        VideoPlayerManager next = PlayerControlsTest.waitForPlaying(adapter.getItem(position + 1).getVideoUrlAndroid());
        assertNotSame(inline, next);
        assertTrue(backend.requests().contains("GET /stream/" + adapter.getItem(position + 1).getId() + "/live.mpd"));
    }

    @Test
    public void lowQualitySettingKeepsTheVideoWithinTheMaximumOnMobileDataButNotOnWifi()
            throws ReflectiveOperationException, InterruptedException {
        GuideActivity guide = TestSupport.logIn("alice", "alice-pass");
        ListView list = TestSupport.waitForChannelRows(guide, 3);
        ConnectivityManager connectivity = (ConnectivityManager) guide.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(ConnectivityManager.TYPE_MOBILE, connectivity.getActiveNetworkInfo().getType());
        PlayerSettings.getInstance(guide).setLowVideoQualityInMobileNetwork(true);

        // the manifest loads while the clock stands, so the bandwidth estimate is above every track: frames (each
        // moves Robolectric's clock by 15 ms) are paused and run one at a time until the one that ends the row's
        // expansion starts the player, and the test waits for the load without running the main looper
        ShadowChoreographer.setPaused(true);
        list.getChildAt(2).performClick();
        TestSupport.waitFor("the manifest request", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                    Math.max(1, ShadowChoreographer.getNextVsyncTime() - SystemClock.uptimeMillis())));
            return PlayerHolder.getPlayer() != null && PlayerHolder.getPlayer().getCurrentUri() != null;
        });
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("DashManifestLoader")) {
                thread.join();
            }
        }
        ShadowChoreographer.setPaused(false);
        VideoPlayerManager player = PlayerControlsTest.waitForPlaying(((VideoChannelsAdapter) list.getAdapter()).getItem(2).getVideoUrlAndroid());
        // only the 96 kbit/s track is within the app's maximum of 100 kbit/s
        assertEquals(96000, playedVideoBitrate(player));

        // on Wi-Fi the next segment is the highest the estimate allows
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2500000, playedVideoBitrate(player));
    }

    /** The bitrate of the video track the app's player plays. */
    private static int playedVideoBitrate(VideoPlayerManager manager) throws ReflectiveOperationException {
        Field field = manager.getClass().getDeclaredField("player");
        field.setAccessible(true);
        BaseTrackSelection video = (BaseTrackSelection) ((SimpleExoPlayer) field.get(manager)).getCurrentTrackSelections().get(0);
        return video.getFormat(video.getSelectedIndex()).bitrate;
    }
}
