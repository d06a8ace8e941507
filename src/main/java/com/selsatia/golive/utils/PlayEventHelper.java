/*
 * Sends the user to playback or the TV guide, and builds and reads the URIs and bundles that carry
 * event data. Live playback reuses a registered fullscreen window when one exists and DataManager
 * knows the channel; otherwise it starts a new VideoPlayerActivity stack. Catch-up playback always
 * starts CatchupPlayerActivity. The static window field is shared state: setForegroundFullscreen
 * and setFullscreenActivityHidden have to be called as a pair, or startLiveEvent routes to a stale
 * window. showEpgScreenWithStartEventTimer and the bundle getters send and receive over the same
 * keys.
 */
package com.selsatia.golive.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.TaskStackBuilder;

import com.selsatia.golive.App;
import com.selsatia.golive.CatchupPlayerActivity;
import com.selsatia.golive.GuideActivity;
import com.selsatia.golive.VideoPlayerActivity;
import com.selsatia.golive.broadcast.FullScreenLivePlayerWindow;
import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.model.EpgEventResponse;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;

public class PlayEventHelper {

    private static final String TAG = "PlayEventHelper";

    private static final String KEY_ARG_CHANNEL = "KEY_ARG_CHANNEL";
    private static final String KEY_ARG_PROGRAM = "KEY_ARG_PROGRAM";
    private static final String KEY_ARG_RESPONSE = "KEY_ARG_RESPONSE";

    /**
     * buildPlayUri appends the channel id and both times to this base, and the getters parse them
     * back out.
     */
    private static final Uri PLAY_EVENT_URI = new Uri.Builder()
            .scheme("content")
            .authority("tv.prabhu.golive")
            .path("play").build();
    private static final Uri SHOW_PAST_EVENT_TIMER_DIALOG_URI = new Uri.Builder()
            .scheme("content")
            .authority("tv.prabhu.golive")
            .path("show")
            .path("timer_dialog").build();
    private static final String PARAM_CHANNEL_ID_KEY = "channel_id";
    private static final String PARAM_EVENT_START_TIME_KEY = "start_time";
    private static final String PARAM_EVENT_END_TIME_KEY = "end_time";

    private static FullScreenLivePlayerWindow window;

    public static void setForegroundFullscreen(final FullScreenLivePlayerWindow currentWindow) {
        window = currentWindow;
    }

    public static void setFullscreenActivityHidden() {
        window = null;
    }

    /**
     * Example: channel 5, start 1000 and end 2000 give a query of
     * channel_id=5&start_time=1000&end_time=2000.
     */
    public static Uri buildPlayUri(int channelId, long startTime, long endTime) {
        return PLAY_EVENT_URI.buildUpon()
            .appendQueryParameter(PARAM_CHANNEL_ID_KEY, String.valueOf(channelId))
            .appendQueryParameter(PARAM_EVENT_START_TIME_KEY, String.valueOf(startTime))
            .appendQueryParameter(PARAM_EVENT_END_TIME_KEY, String.valueOf(endTime))
            .build();
    }

    /**
     * Throws NumberFormatException if the parameter is missing or not an integer.
     */
    public static int getChannelId(@NonNull final Uri data) {
        return Integer.parseInt(data.getQueryParameter(PARAM_CHANNEL_ID_KEY));
    }

    public static long getStartEventTime(@NonNull final Uri data) {
        return Long.parseLong(data.getQueryParameter(PARAM_EVENT_START_TIME_KEY));
    }

    public static long getEndEventTime(@NonNull final Uri data) {
        return Long.parseLong(data.getQueryParameter(PARAM_EVENT_END_TIME_KEY));
    }

    public static void startLiveEvent(final Context context, final int channelId) {
        // When DataManager has no such channel, a new player activity is started even if a window
        // is registered.
        final boolean channelNotFound = DataManager.getInstance(context).getChannel(channelId) == null;

        if (window != null) { // a live fullscreen window is registered
            if (channelNotFound) {
                transferToLiveFullscreen(context, channelId);
                return;
            }
            // The registered window only has to start playing this channelId
            changeFullscreenChannel(channelId, window);
        } else {
            transferToLiveFullscreen(context, channelId);
        }
    }

    public static void transferToCatchupFullscreen(final Context context, @NonNull final Parcelable eventItem) {
        Log.d(TAG, "#transferToCatchupFullscreen called");
        final Context appContext = App.getContext();
        final Intent intent = new Intent(appContext, CatchupPlayerActivity.class);
        intent.putExtra("event_item", eventItem);
        intent.putExtra("should_rotation_been_handled", true);
        intent.putExtra("extra_should_restore_tv_guide_by_back", true);
        // addParentStack puts the manifest-declared parents of the activity below it, so Back
        // leads to them. startActivities then launches the whole stack as a fresh task.
        TaskStackBuilder builder = TaskStackBuilder.create(context);
        builder.addParentStack(CatchupPlayerActivity.class);
        builder.addNextIntent(intent);
        builder.startActivities();
    }

    public static void transferToLiveFullscreen(final Context context, final int channelId) {
        Log.d(TAG, "#transferToLiveFullscreen called");
        final Intent intent = VideoPlayerActivity.prepareIntent(context, channelId, true, true);
        intent.putExtra("result_channel_id", channelId);
        TaskStackBuilder builder = TaskStackBuilder.create(context);
        builder.addParentStack(VideoPlayerActivity.class);
        builder.addNextIntent(intent);
        builder.startActivities();
    }

    /**
     * Reuses the player already on screen instead of starting an activity.
     */
    private static void changeFullscreenChannel(final int channelId,
                                                final FullScreenLivePlayerWindow window) {
        Log.d(TAG, "#changeFullscreenChannel called");

        window.playByChannelId(channelId);
    }

    public static void showEpgScreenWithStartEventTimer(final Context context,
                                                        final EpgItemChannel channel,
                                                        final EpgItemProgram program,
                                                        final EpgEventResponse response) {
        Log.d(TAG, "#showEpgScreenWithStartEventTimer called");
        final Intent intent = new Intent(context, GuideActivity.class);
        // NEW_TASK allows starting from a non-activity context; with CLEAR_TASK, the guide
        // replaces whatever the task held.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // This fixed data URI is the marker that isShowTvGuideWithEventTimerIntent compares
        // against.
        intent.setData(SHOW_PAST_EVENT_TIMER_DIALOG_URI);
        final Bundle bundle = new Bundle();
        // The values must be Serializable; the getters below read them back under the same keys.
        bundle.putSerializable(KEY_ARG_CHANNEL, channel);
        bundle.putSerializable(KEY_ARG_PROGRAM, program);
        bundle.putSerializable(KEY_ARG_RESPONSE, response);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Compares the whole URI and then clears the intent's data, so the marker is consumed: a
     * second call on the same intent returns false.
     */
    public static boolean isShowTvGuideWithEventTimerIntent(@NonNull final Intent intent){
        if (intent.getData() == null) return false;
        final boolean show = intent.getData().equals(SHOW_PAST_EVENT_TIMER_DIALOG_URI);
        intent.setData(null);
        return show;
    }

    /**
     * Returns null if the key is absent; a value of another type throws ClassCastException.
     */
    public static EpgItemChannel getChannel(final Bundle bundle) {
        return (EpgItemChannel) bundle.getSerializable(KEY_ARG_CHANNEL);
    }

    public static EpgItemProgram getProgram(final Bundle bundle) {
        return (EpgItemProgram) bundle.getSerializable(KEY_ARG_PROGRAM);
    }

    public static EpgEventResponse getEventResponse(final Bundle bundle) {
        return (EpgEventResponse) bundle.getSerializable(KEY_ARG_RESPONSE);
    }
}
