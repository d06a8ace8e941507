/*
 * Checks reminder storage in DbHelper: deleting by channel, start and end, and expiring by end
 * time. A reminder whose end equals the given time is kept; only reminders that ended earlier are
 * removed.
 */
package com.selsatia.golive.data.db;

import static org.junit.Assert.assertEquals;

import com.selsatia.golive.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DbHelperRemindersTest {

    private final DbHelper db = DbHelper.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        TestSupport.resetSingletons();
    }

    @Test
    public void deletingRemovesOnlyTheMatchingReminderAndExpiryKeepsOneEndingNow() {
        // Channel 1 holds two reminders; channel 2 holds one with the same times as channel 1's
        // News.
        db.putReminderSync(1, "News", 1000, 2000);
        db.putReminderSync(1, "Weather", 2000, 3000);
        db.putReminderSync(2, "News", 1000, 2000);

        // Only channel 1's reminder at 1000–2000 goes; channel 2's identical times stay.
        db.deleteReminderSync(1, 1000, 2000);
        assertEquals(Arrays.asList(2000L), db.getSortedReminderProgramsStartTimeSync(1));
        assertEquals(Arrays.asList(1000L), db.getSortedReminderProgramsStartTimeSync(2));

        // At 2000, channel 2's News ends exactly now and is kept; at 2001 it is removed, leaving
        // Weather.
        db.deleteExpiredReminders(2000);
        assertEquals(2, db.getAllRemindersSync().size());
        db.deleteExpiredReminders(2001);
        assertEquals(1, db.getAllRemindersSync().size());
        assertEquals("Weather", db.getAllRemindersSync().get(0).second.getTitle());
    }
}
