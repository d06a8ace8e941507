/*
 * Checks three things about EpgReminderManager: reminder intents with altered data or bad extras
 * are rejected; alarms are told apart by channel and programme start, so several can coexist and
 * be cancelled one at a time; saved reminders flag the matching guide programmes and search
 * results. Alarms go to the application's AlarmManager, whose Robolectric shadow lists them.
 */
package com.selsatia.golive.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.selsatia.golive.TestSupport;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.ui.epg.model.Epg;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class EpgReminderManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test gets its own manager.
     */
    private final EpgReminderManager manager = new EpgReminderManager();
    private final EpgItemChannel news = new EpgItemChannel(7, "News", "");

    /**
     * Every programme made here has id 1 and lasts 1800000 ms, so reminders can differ only by
     * channel and start time.
     */
    private static EpgItemProgram program(long start, String title) {
        return new EpgItemProgram(1, new Date(start), new Date(start + 1800_000L), null, title);
    }

    @Test
    public void foreignDataOrExtrasAreRejected() {
        // A Uri made by the manager is the base, and each case changes one part of it: the
        // authority, the path, or the query. Replacing the query with only channel_id and
        // start_time is also rejected, so those two parameters alone do not make a valid reminder
        // Uri.
        Uri valid = manager.createReminderBroadcastIntent(app, news, program(1000L, "x")).getData();
        assertFalse(EpgReminderManager.isValidReminderIntentData(valid.buildUpon().authority("other.app").build()));
        assertFalse(EpgReminderManager.isValidReminderIntentData(valid.buildUpon().path("play").build()));
        assertFalse(EpgReminderManager.isValidReminderIntentData(
                valid.buildUpon().clearQuery().appendQueryParameter("channel_id", "7")
                        .appendQueryParameter("start_time", "1000").build()));
        // Both a missing Bundle and an empty one are rejected.
        assertFalse(EpgReminderManager.isValidReminderIntentExtra(null));
        assertFalse(EpgReminderManager.isValidReminderIntentExtra(new Bundle()));
    }

    @Test
    public void twoRemindersKeepTheirOwnAlarmsAndCancelRemovesTheRightOne() {
        // The shadow records every alarm the manager sets on the application's AlarmManager.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        EpgItemChannel sport = new EpgItemChannel(8, "Sport", "");
        EpgItemProgram first = program(1_000_000L, "Morning News");
        EpgItemProgram second = program(5_000_000L, "Football");

        manager.setReminder(app, manager.createReminderBroadcastIntent(app, news, first), first.getStartMillis());
        manager.setReminder(app, manager.createReminderBroadcastIntent(app, sport, second), second.getStartMillis());
        // the same programme on another channel is another reminder
        manager.setReminder(app, manager.createReminderBroadcastIntent(app, sport, first), first.getStartMillis());
        // Three alarms: news at 1000000, sport at 5000000 and sport at 1000000.
        assertEquals(3, alarms.getScheduledAlarms().size());
        // setting one again replaces its alarm
        manager.setReminder(app, manager.createReminderBroadcastIntent(app, news, first), first.getStartMillis());
        assertEquals(3, alarms.getScheduledAlarms().size());

        // The intent passed here is freshly built, so cancelling has to match the stored alarm by
        // the intent's content.
        manager.cancelReminder(app, manager.createReminderBroadcastIntent(app, sport, first));
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Each remaining alarm's intent data holds its channel and start. The trigger time
            // must equal that start, and sport at 1000000 must be gone.
            Uri data = shadowOf(alarm.operation).getSavedIntent().getData();
            assertEquals(alarm.getTriggerAtMs(), EpgReminderManager.getStartEventTime(data));
            assertFalse(EpgReminderManager.getChannelId(data) == 8 && alarm.getTriggerAtMs() == 1_000_000L);
        }
    }

    @Test
    public void storedRemindersFlagTheirProgrammesInTheGuideAndInSearchResults() {
        EpgItemChannel sport = new EpgItemChannel(8, "Sport", "");
        EpgItemProgram newsAt10 = program(10_000_000L, "News");
        // Starts at 11800000, right when newsAt10 ends, and lasts 1800000 ms.
        EpgItemProgram newsAt11 = new EpgItemProgram(2, new Date(11_800_000L), new Date(13_600_000L), null, "Film");
        EpgItemProgram sportAt10 = program(10_000_000L, "Football");
        // Reminders are stored only for news at 11800000 and sport at 10000000. News at 10000000
        // shares its start with the sport reminder, so a flag needs both channel and start to
        // match.
        manager.saveReminderToDb(app, news, newsAt11);
        manager.saveReminderToDb(app, sport, sportAt10);
        // Singletons are reset in finally, so the reset happens even when an assertion fails.
        try {
            EpgReminderManager.setReminders(app, new Epg(Arrays.asList(news, sport),
                    Arrays.asList(Arrays.asList(newsAt10, newsAt11), Arrays.asList(sportAt10))));
            assertFalse(newsAt10.isHasReminder());
            assertTrue(newsAt11.isHasReminder());
            assertTrue(sportAt10.isHasReminder());

            // Search results are matched the same way: channel 8 at 10000000 has a reminder, and
            // channel 7 at the same time does not.
            EventItem found = new EventItem();
            found.setChannelId(8);
            found.setStart(new Date(10_000_000L));
            found.setStop(new Date(11_800_000L));
            EventItem other = new EventItem();
            other.setChannelId(7);
            other.setStart(new Date(10_000_000L));
            other.setStop(new Date(11_800_000L));
            EpgReminderManager.setReminders(app, Arrays.asList(found, other));
            assertTrue(found.isHasReminder());
            assertFalse(other.isHasReminder());
        } finally {
            TestSupport.resetSingletons();
        }
    }
}
