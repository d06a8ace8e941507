/*
 * Tells the data layer on a background thread that channel positions were updated, holding only
 * the application context, and weakly.
 */
package com.selsatia.golive.loader;

import android.content.Context;
import android.os.AsyncTask;

import com.selsatia.golive.data.DataManager;

import java.lang.ref.WeakReference;

public class SaveChannelsPositions extends AsyncTask<Void, Void, Void> {
    private final WeakReference<Context> contextReference;

    public SaveChannelsPositions(Context context) {
        // Taking the application context means an activity passed in is not kept alive by this
        // task.
        contextReference = new WeakReference<>(context.getApplicationContext());
    }

    @Override
    protected Void doInBackground(Void... params) {
        Context context = contextReference.get();
        // If the context has been collected by the time the task runs, nothing is sent.
        if (context != null) {
            DataManager.getInstance(context).channelsPositionsUpdated();
        }
        return null;
    }
}
