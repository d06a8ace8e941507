/*
 * Handles the tap on a reminder notification and opens the screen that fits the app state and the
 * event timing. onReceive reads the channel id and the event start and end times from the intent's
 * data URI through EpgReminderManager. It reads login state and channel availability from
 * DataManager. showRightScreen then picks one of three paths: LoginActivity when the user is not
 * authorized or has no unexpired channels, NotificationProgressBarActivity for an event that has
 * already ended, and otherwise live playback through PlayEventHelper. getCurrentTime is the single
 * clock source for that decision.
 */
package com.selsatia.golive.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selsatia.golive.App;
import com.selsatia.golive.LoginActivity;
import com.selsatia.golive.NotificationProgressBarActivity;
import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.utils.EpgReminderManager;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.PlayEventHelper;

public class PendingPlaybackBroadcast extends BroadcastReceiver {
    private static final String TAG = PendingPlaybackBroadcast.class.getName();
    public static final String EXTRA_TAG_CHANNEL_ID = "EXTRA_TAG_CHANNEL_ID";

    /**
     * Builds the explicit intent that EpgEventReminderReceiver wraps in the notification's
     * PendingIntent; only the data URI is set, so everything downstream is parsed from it.
     */
    public static Intent getIntent(final Context context, final Uri data) {
        Intent intent = new Intent(context, PendingPlaybackBroadcast.class);
        intent.setData(data);

        return intent;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The application context from App is used for DataManager and for every activity launch,
        // instead of the context the receiver was given.
        final Context requiredContext = App.getContext();

        final int channelId = EpgReminderManager.getChannelId(intent.getData());
        final boolean isAuthorized = DataManager.getInstance(requiredContext).isAuthorized();
        final boolean containChannels = DataManager.getInstance(requiredContext).containUnexpiredChannels();
        final long eventStartTime = EpgReminderManager.getStartEventTime(intent.getData());
        final long eventEndTime = EpgReminderManager.getEndEventTime(intent.getData());

        Log.d(TAG, "onReceive called, uri=" + intent.getData().toString() + " isAuthorized=" + isAuthorized + " containChannels=" + containChannels);

        showRightScreen(requiredContext, channelId, eventStartTime, eventEndTime, isAuthorized, containChannels);
    }

    void showRightScreen(final Context context, final int channelId, final long eventStartTime, final long eventEndTime, final boolean isAuthorized, final boolean containChannels) {
        if (isAuthorized && containChannels) {
            // app loaded
            final long currentTime = getCurrentTime();
            // The comparison is strict. With an end time of 1000 and a current time of 1000, the
            // live path runs; at 1001 it is catchup. An event that has not started yet also takes
            // the live path.
            if (currentTime > eventEndTime) {
                // catchup
                handleCatchupEvent(context, channelId, eventStartTime, eventEndTime);
            } else {
                // LiveMode, live or startover
                startLiveEvent(context, channelId);
            }
        } else {
            // need to login
            transferToLogin(context, channelId, eventStartTime, eventEndTime);
        }
    }

    /**
     * Rebuilds a play URI from the parsed values and attaches it to the launcher-style login
     * intent, so the requested channel and event times travel with the login start.
     */
    void transferToLogin(final Context context, final int channelId, final long eventStartTime, final long eventEndTime) {
        Log.d(TAG, "#transferToLogin called");

        final Uri listenerData = PlayEventHelper.buildPlayUri(channelId, eventStartTime, eventEndTime);
        final Intent loginIntent = new Intent(context, LoginActivity.class);
        loginIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        loginIntent.setAction(Intent.ACTION_MAIN);
        // NEW_TASK is required when starting an activity from a non-activity context, and
        // CLEAR_TASK replaces whatever task the app already had.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        loginIntent.setData(listenerData);
        context.startActivity(loginIntent);
    }

    void handleCatchupEvent(final Context context, final int channelId, final long eventStartTime, final long eventEndTime) {
        Log.d(TAG, "#handleCatchupEvent called");

        final Uri playData = PlayEventHelper.buildPlayUri(channelId, eventStartTime, eventEndTime);
        final Intent progressPlayIntent = new Intent(context, NotificationProgressBarActivity.class);
        // Only NEW_TASK is set here, so unlike the login path the existing task stack is not
        // cleared.
        progressPlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        progressPlayIntent.setData(playData);
        context.startActivity(progressPlayIntent);
    }

    void startLiveEvent(final Context context, final int channelId) {
        Log.d(TAG, "#startLiveEvent called");
        PlayEventHelper.startLiveEvent(context, channelId);
    }

    long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
