// Stand-in for Google Analytics' Tracker (not in the served play-services jars): each sent hit is
// one android.util.Log line (tag "Tracker") with the tracking id and all the hit's fields;
// nothing is kept or sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, "send trackingId=" + trackingId + " " + params);
    }
}
