/*
 * Turns a fired EPG reminder broadcast into a user notification. onReceive rejects any other
 * action by throwing, and silently drops intents whose data URI EpgReminderManager does not
 * accept. It then asks getNotification to build the notification from the URI and extras.
 * getNotification relies on the helper field that onReceive assigns just before calling it.
 * Tapping the notification sends the same data URI to PendingPlaybackBroadcast.
 */
package com.selsatia.golive.broadcast;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.selsatia.golive.R;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.utils.EpgReminderManager;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.NotificationHelper;

public class EpgEventReminderReceiver extends BroadcastReceiver {
    private static final String TAG = EpgEventReminderReceiver.class.getSimpleName();

    private NotificationHelper helper;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Reminder intent received");

        // A wrong action is treated as a programming error and throws, unlike the data check
        // below, which only logs and returns.
        if (!intent.getAction().equals("com.selsatia.golive.ACTION_FIRE_EVENT_REMINDER")) {
            throw new IllegalArgumentException("EpgEventReminderReceiver received intent with inappropriate action.");
        }

        // verify that intent belongs to this application
        if (!EpgReminderManager.isValidReminderIntentData(intent.getData())) {
            Log.w(TAG, "Intent received from other application.");
            return;
        }

        // This must be assigned before getNotification runs, because getNotification builds the
        // notification through this helper.
        helper = new NotificationHelper(context);
        Notification notification = getNotification(context, intent.getData(), intent.getExtras());
        if (notification != null) {
            // A new id is taken from Settings only when a notification was actually built, so
            // dropped reminders consume no id.
            int notificationId = Settings.getInstance(context).incrementAndGetNotificationId();
            helper.notify(notificationId, notification);
        }
    }

    protected Notification getNotification(@NonNull Context context, Uri data, @Nullable Bundle extras) {
        // Null or invalid extras make this return null, and onReceive then posts nothing.
        if (!EpgReminderManager.isValidReminderIntentExtra(extras)) {
            Log.e(TAG, "Intent contains a bad extras: null or empty");
            return null;
        }

        // The tap intent carries the reminder URI unchanged, and PendingPlaybackBroadcast reads
        // the channel id and event times from it.
        Intent intent = PendingPlaybackBroadcast.getIntent(context, data);

        //Request code is value that is used by system to distinguish two PendingIntent objects
        PendingIntent contentIntent = PendingIntent.getBroadcast(context,
                (int) System.currentTimeMillis(),
                intent,
                0);

        String title = EpgReminderManager.getTitleFromIntentExtra(extras);
        String message = context.getString(R.string.notification_reminder_message);

        Log.d(TAG, "Reminder notification title: " + title);

        // The title comes from the reminder extras, and the message is a fixed string resource.
        return helper.createNotification(title, message, "reminders_channel")
                .setContentIntent(contentIntent)
                .build();
    }
}
