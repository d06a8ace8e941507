/*
 * Checks how CastPlayerWrap chooses the stream URL for the receiver and when it downgrades
 * increasing start-over. getUrl returns the programme URL only for catch-up, or for increasing
 * start-over with a programme present. In every other case it returns the channel URL.
 * updateStartoverBehavior keeps INCREASING only while the channel's programme list holds one that
 * covers the present moment.
 */
package com.selsatia.golive.cast;

import static org.junit.Assert.assertEquals;

import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.LiveMode;
import com.selsatia.golive.model.Program;
import com.selsatia.golive.model.StartoverBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;

/** Which stream the receiver is given: the programme's own for catch-up and increasing start-over. */
@RunWith(RobolectricTestRunner.class)
public class CastPlayerWrapTest {

    @Test
    public void urlFollowsLiveModeAndIncreasingStartoverWithoutACurrentProgrammeFallsBackToConstant() {
        Program program = new Program();
        program.setVideoUrlAndroid("https://streams.example/1/42.mpd");
        Channel channel = new Channel();
        channel.setVideoUrlAndroid("https://streams.example/1/live.mpd");

        // Catch-up always plays the programme's own stream.
        channel.setLiveMode(LiveMode.CATCHUP);
        assertEquals("https://streams.example/1/42.mpd", CastPlayerWrap.getUrl(channel, program));
        channel.setLiveMode(LiveMode.STARTOVER);
        channel.setStartoverBehavior(StartoverBehavior.INCREASING);
        assertEquals("https://streams.example/1/42.mpd", CastPlayerWrap.getUrl(channel, program));
        // With no programme, increasing start-over has nothing to play from and falls back to the
        // live channel stream.
        assertEquals("https://streams.example/1/live.mpd", CastPlayerWrap.getUrl(channel, null));
        channel.setStartoverBehavior(StartoverBehavior.CONSTANT);
        assertEquals("https://streams.example/1/live.mpd", CastPlayerWrap.getUrl(channel, program));
        channel.setLiveMode(LiveMode.BASIC);
        // Basic live mode ignores the programme.
        assertEquals("https://streams.example/1/live.mpd", CastPlayerWrap.getUrl(channel, program));

        channel.setLiveMode(LiveMode.STARTOVER);
        channel.setStartoverBehavior(StartoverBehavior.INCREASING);
        long now = System.currentTimeMillis();
        // A window from one minute ago to one minute ahead makes this the current programme.
        program.setStart(new Date(now - 60000));
        program.setStop(new Date(now + 60000));
        ArrayList<Program> programs = new ArrayList<>();
        programs.add(program);
        channel.setPrograms(programs);
        // The method returns the channel it was given, so its behaviour is read from the return
        // value.
        assertEquals(StartoverBehavior.INCREASING, CastPlayerWrap.updateStartoverBehavior(channel).getStartoverBehavior());
        channel.setPrograms(new ArrayList<Program>());
        // An empty programme list leaves no current programme, so the behaviour becomes CONSTANT.
        assertEquals(StartoverBehavior.CONSTANT, CastPlayerWrap.updateStartoverBehavior(channel).getStartoverBehavior());
    }
}
