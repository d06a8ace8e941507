package com.selsatia.golive.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatia.client.integrationlayer.api.VideoPlayerManager;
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
}
