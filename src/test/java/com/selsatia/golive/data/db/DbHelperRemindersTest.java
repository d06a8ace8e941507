package com.selsatia.golive.data.db;

import static org.junit.Assert.assertEquals;

import com.selsatia.golive.TestSupport;
import com.selsatia.golive.model.Pair;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbHelperRemindersTest {

    private final DbHelper db = DbHelper.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        DbHelper.closeInstance();
        TestSupport.resetSingletons();
    }

    @Test
    public void storedRemindersComeBackWholeAndPerChannelInStartOrder() {
        db.putReminderSync(1, "Late film", 5000, 6000);
        db.putReminderSync(2, "Football", 1000, 2000);
        db.putReminderSync(1, "Early news", 3000, 4000);

        List<Pair<EpgItemChannel, EpgItemProgram>> all = db.getAllRemindersSync();
        assertEquals(3, all.size());
        Pair<EpgItemChannel, EpgItemProgram> football = null;
        for (Pair<EpgItemChannel, EpgItemProgram> reminder : all) {
            if (reminder.first.getId() == 2) {
                football = reminder;
            }
        }
        assertEquals(2, football.first.getId());
        assertEquals("Football", football.second.getTitle());
        assertEquals(1000, football.second.getStartMillis());
        assertEquals(2000, football.second.getEndMillis());

        assertEquals(Arrays.asList(3000L, 5000L), db.getSortedReminderProgramsStartTimeSync(1));
        assertEquals(Arrays.asList(1000L), db.getSortedReminderProgramsStartTimeSync(2));
    }

    @Test
    public void deletingRemovesOnlyTheMatchingReminderAndExpiryKeepsOneEndingNow() {
        db.putReminderSync(1, "News", 1000, 2000);
        db.putReminderSync(1, "Weather", 2000, 3000);
        db.putReminderSync(2, "News", 1000, 2000);

        db.deleteReminderSync(1, 1000, 2000);
        assertEquals(Arrays.asList(2000L), db.getSortedReminderProgramsStartTimeSync(1));
        assertEquals(Arrays.asList(1000L), db.getSortedReminderProgramsStartTimeSync(2));

        db.deleteExpiredReminders(2000);
        assertEquals(2, db.getAllRemindersSync().size());
        db.deleteExpiredReminders(2001);
        assertEquals(1, db.getAllRemindersSync().size());
        assertEquals("Weather", db.getAllRemindersSync().get(0).second.getTitle());
    }
}
