/*
 * Plays a channel built in memory through the VideoPlayer singleton and checks which stream URI
 * the held player ends up with.
 */
package com.selsatia.golive.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.selsatia.golive.BackendTest;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.LiveMode;
import com.selsatia.golive.model.Program;
import com.selsatia.golive.model.StartoverBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

/** Which stream the player is given for each kind of channel (PlayerWrap's choice of encoder). */
@RunWith(RobolectricTestRunner.class)
public class StreamUrlTest extends BackendTest {

    private static final long MINUTE = 60_000L;

    /**
     * URLs take the form base/stream/99/NAME.mpd, the path shape the backend handler routes to its
     * manifest; "live" is the channel stream and "7" is programme 7's stream.
     */
    private String url(String name) {
        return backend.baseUrl() + "/stream/99/" + name + ".mpd";
    }

    /**
     * Builds channel 99 with one programme, id 7, that lasts 30 minutes and started the given
     * number of minutes ago. For example, 90 gives a programme that ended 60 minutes ago, and 10
     * gives one still on air for 20 more minutes.
     */
    private Channel channel(LiveMode mode, StartoverBehavior behavior, long programStartMinutesAgo) {
        Channel channel = new Channel();
        channel.setId(99);
        channel.setLiveMode(mode);
        channel.setStartoverBehavior(behavior);
        channel.setVideoUrlAndroid(url("live"));
        Program program = new Program();
        program.setId(7);
        long start = System.currentTimeMillis() - programStartMinutesAgo * MINUTE;
        program.setStart(new Date(start));
        program.setStop(new Date(start + 30 * MINUTE));
        program.setVideoUrlAndroid(url("7"));
        ArrayList<Program> programs = new ArrayList<>();
        programs.add(program);
        channel.setPrograms(programs);
        return channel;
    }

    /**
     * Static, so it depends only on its argument. It starts playback on the application-wide
     * VideoPlayer and returns whatever URI the player in PlayerHolder then reports.
     */
    private static Uri played(Channel channel) {
        VideoPlayer.getInstance(RuntimeEnvironment.getApplication()).play(channel, null);
        return PlayerHolder.getPlayer().getCurrentUri();
    }

    @Test
    public void increasingChannelWithoutACurrentProgrammePlaysItsChannelStreamAndNoStreamIsNotPrepared() {
        // the only programme ended an hour ago: the channel is played as constant DVR
        assertEquals(url("live"), played(channel(LiveMode.STARTOVER, StartoverBehavior.INCREASING, 90)).toString());

        // A basic channel whose programme is on air but which has no channel URL. The test expects
        // no URI at all, so the programme's own URL is not used in its place.
        Channel channel = channel(LiveMode.BASIC, null, 10);
        channel.setVideoUrlAndroid(null);
        assertNull(played(channel));
    }
}
