/*
 * Wraps a context to set up and post notifications. registerChannels creates the push and reminder
 * channels on Android O and later. createNotification returns a builder tied to one of those
 * channel ids, which the caller finishes and builds. notify posts the result through a
 * NotificationManager that is fetched once and cached. On O and later, a notification whose
 * channel was never registered is not shown, so registerChannels has to run first.
 */
package com.selsatia.golive.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.selsatia.golive.R;

public class NotificationHelper extends ContextWrapper {
    /**
     * Channel ids; pass one of these as channelId to createNotification.
     */
    public static final String PUSH_CHANNEL = "push_channel";
    public static final String REMINDERS_CHANNEL = "reminders_channel";

    private NotificationManager manager;

    public NotificationHelper(Context context) {
        super(context);
    }

    public void registerChannels() {
        final int androidVersionCode = Build.VERSION.SDK_INT;
        // Channels do not exist before O, and the compat builder ignores the channel id there.
        if (androidVersionCode < Build.VERSION_CODES.O) return;

        NotificationChannel channel = new NotificationChannel(PUSH_CHANNEL,
                getString(R.string.push_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setLightColor(Color.GREEN);
        channel.setShowBadge(true);
        // Private visibility shows the notification on the lock screen with its content hidden.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        getManager().createNotificationChannel(channel);

        channel = new NotificationChannel(REMINDERS_CHANNEL,
                getString(R.string.reminder_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setLightColor(Color.GREEN);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        getManager().createNotificationChannel(channel);
    }

    public NotificationCompat.Builder createNotification(String title, String body, String channelId) {
        // The launcher bitmap is decoded again on every call.
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // PRIORITY_MAX and the sound take effect on devices before O; from O on, the channel's
        // importance decides.
        return new NotificationCompat.Builder(this, channelId)
                .setPriority(Notification.PRIORITY_MAX)
                .setSmallIcon(R.drawable.notification_icon_default)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(body))
                .setLargeIcon(largeIcon)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(soundUri);
    }

    public void notify(int id, Notification notification) {
        getManager().notify(id, notification);
    }

    /**
     * Cached after the first lookup; getSystemService goes through the wrapped context.
     */
    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }
}
