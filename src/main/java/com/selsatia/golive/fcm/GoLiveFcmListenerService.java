/*
 * Turns incoming FCM data messages into system notifications that open the login screen when
 * tapped. onMessageReceived builds a fresh NotificationHelper, then asks getNotification for a
 * notification, which needs both "body" and "title" in the data map and returns null otherwise. A
 * non-null notification is posted under an ID taken from Settings, so each message gets its own
 * notification rather than replacing the previous one. getNotification uses the helper field, so
 * it must run after onMessageReceived has set it.
 */
package com.selsatia.golive.fcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.selsatia.golive.LoginActivity;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.NotificationHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class GoLiveFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = GoLiveFcmListenerService.class.getCanonicalName();

    protected static final String KEY_BODY = "body";
    protected static final String KEY_TITLE = "title";

    private NotificationHelper helper;

    /**
     * Requires both keys, so a message that has only a title or only a body is dropped rather than
     * shown half-filled.
     */
    protected static boolean isDataValid(Map dataMap){
        return dataMap != null && dataMap.containsKey(KEY_BODY) && dataMap.containsKey(KEY_TITLE);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map data = remoteMessage.getData();

        Log.d(TAG, "Push notification received from: " + from);

        // Set before getNotification runs, because getNotification builds the notification through
        // this field.
        helper = new NotificationHelper(this);

        Notification notification = getNotification(data);
        if (notification != null) {
            int notificationId = Settings.getInstance( getApplicationContext() ).incrementAndGetNotificationId();
            helper.notify(notificationId, notification);
        }
    }



     protected Notification getNotification(Map dataMap) {
         if ( !isDataValid(dataMap) ){
             Log.e( TAG, "push notification dataMap does not contain keys or equal null" );
             return null;
         }

         Intent intent = new Intent(this, LoginActivity.class);
         intent.addCategory(Intent.CATEGORY_LAUNCHER);
         intent.setAction(Intent.ACTION_MAIN);
         // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
         // PendingIntent, which is updated in place rather than duplicated.
         PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

         String body = (String) dataMap.get(KEY_BODY);
         String title = (String) dataMap.get(KEY_TITLE);
         Log.d(TAG, "Push notification message: " + body);
         return helper.createNotification( title, body, "push_channel").setContentIntent(contentIntent).build();
     }
}
