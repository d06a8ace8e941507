/*
 * Tests three things on Channel. getNearbyPrograms, getCurrentProgram and getNextProgram are
 * checked at boundary instants. update is checked for how it merges a newer programme list.
 * isItAllPrograms is checked while TimeManager holds a server time that differs from the device
 * clock. Programmes come from the public program() helper, and each channel's token expiry is set
 * an hour past the real clock.
 */
package com.selsatia.golive.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.util.Pair;

import com.selsatia.golive.utils.TimeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    private static final long MINUTE = 60_000;

    @Test
    public void programmeOnAirIncludesItsStartButNotItsStopAndTheNextIsTheFollowingOne() {
        // A fixed instant keeps the lookup cases independent of the real clock.
        long t = 1_700_000_000_000L;
        Program a = program(1, "A", t, t + 10 * MINUTE);
        Program b = program(2, "B", t + 10 * MINUTE, t + 20 * MINUTE);
        Program c = program(3, "C", t + 20 * MINUTE, t + 30 * MINUTE);
        Channel channel = channel(a, b, c);

        // At exactly B's start, B is on air and C is next; A, whose stop is that instant, is
        // excluded.
        assertPair(b, c, channel.getNearbyPrograms(t + 10 * MINUTE));
        // One second earlier, A is still on air and B is next.
        assertPair(a, b, channel.getNearbyPrograms(t + 10 * MINUTE - 1000));
        // Inside the last programme, nothing follows, so the second element is null.
        assertPair(c, null, channel.getNearbyPrograms(t + 25 * MINUTE));
        // At C's stop nothing airs, and nothing is reported as next either.
        assertPair(null, null, channel.getNearbyPrograms(t + 30 * MINUTE));
        // Before the first start the pair is (null, null), not (null, A).
        assertPair(null, null, channel.getNearbyPrograms(t - 1000));
        assertEquals(b, channel.getCurrentProgram(t + 15 * MINUTE));
        assertEquals(c, channel.getNextProgram(t + 15 * MINUTE));
    }

    @Test
    public void updateKeepsTheOldProgrammesUpToTheOneOnAirAndTakesTheNewOnesAfterIt() {
        // Times are relative to the real clock, since update receives no time argument.
        long now = System.currentTimeMillis();
        Program past = program(1, "Past", now - 20 * MINUTE, now - 10 * MINUTE);
        Program onAir = program(2, "On air", now - 10 * MINUTE, now + 10 * MINUTE);
        Program old = program(3, "Old next", now + 10 * MINUTE, now + 20 * MINUTE);
        Channel channel = channel(past, onAir, old);

        // This carries the same id as onAir but a new title; the expected list still holds the old
        // onAir object, so the on-air entry is kept from the old list.
        Program onAirAgain = program(2, "On air (new data)", now - 10 * MINUTE, now + 10 * MINUTE);
        Program next = program(4, "New next", now + 10 * MINUTE, now + 30 * MINUTE);
        Program later = program(5, "Later", now + 30 * MINUTE, now + 40 * MINUTE);
        channel.update(channel(onAirAgain, next, later));

        // "Old next" is gone, and the incoming programmes after the one on air take its place.
        assertEquals(Arrays.asList(past, onAir, next, later), channel.getPrograms());
    }

    @Test
    public void theProgrammeOnAirFollowsTheServerClock() {
        long now = System.currentTimeMillis();
        Channel channel = channel(program(1, "Earlier", now - 90 * MINUTE, now - 30 * MINUTE),
                program(2, "Last", now - 30 * MINUTE, now + 30 * MINUTE));
        // the device clock runs an hour ahead of the server's
        TimeManager.getInstance().setServerTime(now - 60 * MINUTE, now);
        try {
            // On the device clock "Last" is airing, but on the server clock (an hour earlier)
            // "Earlier" is. That is not the final programme, so the result is false.
            assertFalse(channel.isItAllPrograms());
        } finally {
            // Resetting in finally keeps the offset from reaching later tests even when the
            // assertion fails.
            TimeManager.getInstance().setServerTime(0, 0);
        }
    }

    private static void assertPair(Program first, Program second, Pair<Program, Program> pair) {
        assertEquals(first, pair.first);
        assertEquals(second, pair.second);
    }

    private static Channel channel(Program... programs) {
        Channel channel = new Channel();
        channel.setId(1);
        channel.setTokenExpire(new Date(System.currentTimeMillis() + 60 * MINUTE));
        channel.setPrograms(new ArrayList<>(Arrays.asList(programs)));
        return channel;
    }

    public static Program program(int id, String title, long start, long stop) {
        Program program = new Program();
        program.setId(id);
        program.setTitle(title);
        program.setStart(new Date(start));
        program.setStop(new Date(stop));
        return program;
    }
}
