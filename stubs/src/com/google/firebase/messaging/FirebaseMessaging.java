// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (firebase-messaging is not served in
// a form that fits): no push service is reached; the topics this app is subscribed to are kept
// in a set (the field subscribedTopics) and each change is one android.util.Log line.
package com.google.firebase.messaging;

import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final String TAG = "FirebaseMessaging";

    private static FirebaseMessaging instance;

    private final Set<String> subscribedTopics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public synchronized void subscribeToTopic(String topic) {
        subscribedTopics.add(topic);
        Log.i(TAG, "subscribeToTopic " + topic + ", topics = " + subscribedTopics);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        subscribedTopics.remove(topic);
        Log.i(TAG, "unsubscribeFromTopic " + topic + ", topics = " + subscribedTopics);
    }
}
