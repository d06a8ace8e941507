/*
 * Re-arms every stored EPG reminder when an intent arrives. On Android O and later it first runs
 * as a foreground service with a silent notification. It then reads all channel/program reminder
 * pairs from the database synchronously and schedules one reminder broadcast per pair at the
 * program's start time. The work runs on the IntentService worker thread, so the blocking database
 * read stays off the main thread.
 */
package com.selsatia.golive.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;

import com.selsatia.golive.R;
import com.selsatia.golive.data.db.DbHelper;
import com.selsatia.golive.model.Pair;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;
import com.selsatia.golive.utils.EpgReminderManager;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.NotificationHelper;

import java.util.List;

public class RestoreEpgRemindersService extends IntentService {
    private static final String TAG = "RestoreEpgRemindersService";
    private final int NOTIFICATION_ID = 2;

    public RestoreEpgRemindersService() {
        super("RestoreEpgRemindersService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // From Android O, a service launched with startForegroundService must call startForeground
        // promptly, so the notification is posted before the restore begins. Clearing its sound
        // keeps the restore silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());
            final android.app.Notification notification = notificationHelper
                    .createNotification(getString(R.string.app_name), "Restoring data...", "reminders_channel")
                    .setSound(null)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        }

        restoreEpgReminders();
    }

    private void restoreEpgReminders() {
        Log.d(TAG, "#restoreEpgReminders() is called");

        final DbHelper dbHelper = DbHelper.getInstance(getApplicationContext());
        final List<Pair<EpgItemChannel, EpgItemProgram>> reminders = dbHelper.getAllRemindersSync();
        final EpgReminderManager reminderManager = new EpgReminderManager();

        // Each pair yields one broadcast intent, built from its channel and program and scheduled
        // at the program's start millis. An empty list schedules nothing.
        for (Pair<EpgItemChannel, EpgItemProgram> reminder : reminders) {
            final Intent reminderBroadcastIntent = reminderManager.createReminderBroadcastIntent(getApplicationContext(), reminder.first, reminder.second);
            reminderManager.setReminder(getApplicationContext(), reminderBroadcastIntent, reminder.second.getStartMillis());
        }
    }
}
