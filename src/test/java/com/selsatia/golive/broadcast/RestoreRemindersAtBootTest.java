/*
 * Checks that a device reboot brings back the alarms of reminders saved before it. Two reminders
 * are stored through EpgReminderManager, and a boot-completed broadcast is sent. The service the
 * receiver asks for is then built and started by hand, because the test runner only records
 * service starts. Finally the test checks that both alarms exist, that the service runs in the
 * foreground, and that each alarm matches the one the app cancels for its reminder.
 */
package com.selsatia.golive.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.selsatia.golive.TestSupport;
import com.selsatia.golive.service.RestoreEpgRemindersService;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;
import com.selsatia.golive.utils.EpgReminderManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RestoreRemindersAtBootTest {

    /**
     * The test application, shared by the manager, the broadcast and the alarm lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetSingletons() {
        // Clears singletons so reminders and database state saved here do not carry into later
        // tests.
        TestSupport.resetSingletons();
    }

    @Test
    public void bootCompletedRestoresTheAlarmOfEveryStoredReminder() {
        // Starts from fresh singletons whatever ran before, so only the two reminders below are
        // stored.
        TestSupport.resetSingletons();
        long hour = 60 * 60 * 1000;
        // Truncated to the whole minute, then one hour is added: a clock of 10:37:25.5 gives
        // 11:37:00. Both programmes therefore lie in the future and have exact trigger times to
        // compare.
        long start = System.currentTimeMillis() / 60000 * 60000 + hour;
        EpgReminderManager manager = new EpgReminderManager();
        EpgItemChannel news = new EpgItemChannel(1, "", "");
        EpgItemProgram weather = new EpgItemProgram(11, new Date(start), new Date(start + hour), null, "Weather");
        EpgItemChannel sport = new EpgItemChannel(2, "", "");
        EpgItemProgram football = new EpgItemProgram(22, new Date(start + 2 * hour), new Date(start + 3 * hour), null, "Football");
        // stored before the reboot; the reboot took their alarms
        manager.saveReminderToDb(app, news, weather);
        manager.saveReminderToDb(app, sport, football);

        // Idling the main looper delivers the broadcast to the boot receiver, which asks for the
        // restore service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull("RestoreEpgRemindersService started", service);
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, using the intent the
        // receiver sent.
        RestoreEpgRemindersService restore = Robolectric.buildService(RestoreEpgRemindersService.class, service)
                .create().startCommand(0, 1).get();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Polled until exactly one alarm per stored reminder is scheduled.
        TestSupport.waitFor("both alarms set again", () -> alarms.getScheduledAlarms().size() == 2);
        assertNotNull("runs in the foreground", shadowOf(restore).getLastForegroundNotification());
        // each restored alarm is the one the app cancels when its reminder is removed
        manager.cancelReminder(app, manager.createReminderBroadcastIntent(app, news, weather));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm left = alarms.getScheduledAlarms().get(0);
        // The remaining alarm is the football one: it triggers two hours after start and carries
        // channel 2 in its intent data.
        assertEquals(start + 2 * hour, left.getTriggerAtMs());
        assertEquals(2, EpgReminderManager.getChannelId(shadowOf(left.operation).getSavedIntent().getData()));
    }
}
