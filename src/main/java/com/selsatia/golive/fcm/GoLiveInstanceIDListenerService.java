/*
 * Keeps the device subscribed to the global Android FCM topic. Each token refresh subscribes
 * again, and the static helpers let other code subscribe or unsubscribe whenever it needs to.
 */
package com.selsatia.golive.fcm;

import com.selsatia.golive.utils.Log;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

public class GoLiveInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = "GoLiveInstanceIDListene";
    private static final String GLOBAL_TOPIC = "global-android";
    private static final String DEBUG_TOPIC = "debug-android";

    @Override
    public void onTokenRefresh() {
        subscribeTopics();
    }

    /**
     * Static, so callers can subscribe without an instance of this service, for example outside a
     * token refresh.
     */
    public static void subscribeTopics() {
        FirebaseMessaging.getInstance().subscribeToTopic(GLOBAL_TOPIC);
        Log.d(TAG, "Subscribed on " + GLOBAL_TOPIC + " topic");
    }

    public static void unsubscribeTopics() {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(GLOBAL_TOPIC);
        Log.d(TAG, "Unsubscribed from " + GLOBAL_TOPIC + " topic");
    }
}
