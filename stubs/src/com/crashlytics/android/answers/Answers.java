// Stand-in for Crashlytics Answers (Fabric is not served): a Kit that writes each custom event
// with its attributes as one android.util.Log line (tag "Answers"); nothing is kept or sent.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {

    private static final String TAG = "Answers";

    private static Answers instance;

    public Answers() {
    }

    public static synchronized Answers getInstance() {
        if (instance == null) {
            instance = new Answers();
        }
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, "logCustom " + event);
    }
}
