/*
 * Lets the Cast RemoteMediaPlayer interface drive playback over a MediaRouter route as well as
 * over the Cast channel. Most overrides call Cast.CastApi.getRoute() on every call. When it
 * returns a route, the override sends a MediaRouter remote-playback control intent, answers from
 * locally kept fields, or logs and returns null. When it returns null, the override defers to the
 * superclass. load records the session and item ids from the route's reply, and pause, play, stop
 * and the status poll send them back. A one-second polling loop copies duration, position and
 * playback state into fields that the getters and getMediaStatus read.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaItemStatus;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.libraries.cast.companionlibrary.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The route check runs per call, so one instance can switch between the route path and the Cast
 * path if getRoute's result changes between calls. State recorded on the route path (session id,
 * duration, position, playback state) is never cleared when that happens.
 */
public class CastorRemoteMediaPlayer extends RemoteMediaPlayer {

    // Logs calls that have no implementation on a Castor route.
    public static void logNotImplemented(){
        LogUtils.LOGD("CastorRemoteMediaPlayer", "NotImplemented");
    }

    /**
     * Only the six-argument load is translated for a route. This overload and the other shorter
     * ones log and return null there instead of delegating to it, so callers on a route must use
     * the full overload.
     */
    @Override
    public PendingResult<MediaChannelResult> load(GoogleApiClient apiClient, MediaInfo mediaInfo) {
        //if using castor
        if(Cast.CastApi.getRoute() != null) {
            // The caller gets a null PendingResult, not a failed one, so any setResultCallback or
            // await on the return value must be null-checked first.
            logNotImplemented();
            return null;
        }
        else {
            return super.load(apiClient, mediaInfo);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> load(GoogleApiClient apiClient, MediaInfo mediaInfo, boolean autoplay) {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.load(apiClient, mediaInfo, autoplay);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> load(GoogleApiClient apiClient, MediaInfo mediaInfo, boolean autoplay, long position) {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.load(apiClient, mediaInfo, autoplay, position);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> load(GoogleApiClient apiClient, MediaInfo mediaInfo, boolean autoplay, long position, JSONObject customData) {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.load(apiClient, mediaInfo, autoplay, position, customData);
        }
    }

    /**
     * Status polling starts only if a route exists at construction time, with the first request
     * one second later. An instance built while getRoute returns null never polls, even if a route
     * appears afterwards.
     */
    public CastorRemoteMediaPlayer() {
        if(Cast.CastApi.getRoute() != null) {
            // new Handler() binds to the constructing thread's Looper, so the constructor must run
            // on a thread that has one, and every poll callback is posted back to that thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pollStatus();
                }
            }, 1000);

        }
    }


    /**
     * This is the only load overload that talks to the route. autoplay, position, activeTrackIds
     * and customData are ignored there, and the item always starts through ACTION_PLAY.
     */
    @Override
    public PendingResult<MediaChannelResult> load(GoogleApiClient apiClient, final MediaInfo mediaInfo, boolean autoplay, long position, long[] activeTrackIds, JSONObject customData) {

        // The result is posted from onResult, or with an error status from onError.
        if(Cast.CastApi.getRoute() != null) {
            // The pending result is returned right away and completed later by one of the two
            // callbacks, so callers must wait for its callback instead of reading state straight
            // after load returns.
            final CastorPendingResult myResult = new CastorPendingResult();
            Log.w("CastorRemoteMediaPlayer", "load ");
            Intent playIntent = new Intent(MediaControlIntent.ACTION_PLAY);
            playIntent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
            // The route receives only the content id, parsed as a URI. Title, images and the other
            // MediaInfo metadata are not sent, because the metadata extra is an empty string.
            playIntent.setData(Uri.parse(mediaInfo.getContentId()));
            playIntent.putExtra(MediaControlIntent.EXTRA_ITEM_METADATA, "");
            // The MediaInfo is stored before the reply arrives, so getMediaInfo returns it even if
            // the route later reports an error.
            mMediaInfo = mediaInfo;


            Cast.CastApi.getRoute().sendControlRequest(playIntent,
                    new MediaRouter.ControlRequestCallback() {
                        @Override
                        public void onError(String error, Bundle data) {
                            // A route error only completes the pending result. Session id, item id
                            // and the stream fields keep whatever values an earlier load left.
                            myResult.post(new CastorMediaChannelResult(CommonStatusCodes.ERROR));
                        }

                        @Override
                        public void onResult(Bundle data) {
                            Log.w("CastorRemoteMediaPlayer", "onResult call ");
                            // These ids are what later pause, play, stop and status requests send.
                            // Until a load succeeds they stay null.
                            mSessionId = data.getString(
                                    MediaControlIntent.EXTRA_SESSION_ID);
                            mItemId = data.getString(
                                    MediaControlIntent.EXTRA_ITEM_ID);

                            // fromBundle reads the item status carried in the reply bundle. When
                            // that status is missing, the listeners are not called, but the load
                            // is still reported as a success below.
                            MediaItemStatus status = MediaItemStatus.fromBundle(data);
                            if(status != null) {
                                // Duration and position are stored in milliseconds, as
                                // MediaItemStatus reports them, and getStreamDuration and
                                // getApproximateStreamPosition return them on the route path.
                                mStreamDuration = status.getContentDuration();
                                mApproximateStreamPosition = status.getContentPosition();

                                // All four locally stored listeners fire in a fixed order,
                                // metadata first and status last. Any of them may be null if its
                                // setter was never called.
                                if (onMetadataUpdatedListener != null) {
                                    onMetadataUpdatedListener.onMetadataUpdated();
                                }
                                if (onQueueStatusUpdatedListener != null) {
                                    onQueueStatusUpdatedListener.onQueueStatusUpdated();
                                }
                                if (onPreloadStatusUpdatedListener != null) {
                                    onPreloadStatusUpdatedListener.onPreloadStatusUpdated();
                                }
                                if (onStatusUpdatedListener != null) {
                                    onStatusUpdatedListener.onStatusUpdated();
                                }
                            }
                            // Status code 0 is reported for any onResult reply, whatever the item
                            // status says.
                            CastorMediaChannelResult result = new CastorMediaChannelResult(0);
                            myResult.post(result);
                        }
                    }
            );
            return myResult;
        }
        else {
            return super.load(apiClient, mediaInfo, autoplay, position, activeTrackIds, customData);
        }
    }

    /**
     * Null until a load reply arrives. Before that, pause, play, stop and polls send a null
     * session extra.
     */
    public String mSessionId;
    public String mItemId;
    MediaInfo mMediaInfo = null;

    /**
     * Holds a MediaItemStatus playback state once a poll has replied. Until then it holds the Cast
     * library's unknown-state constant, and getMediaStatus maps whichever value it has.
     */
    int mPlayBackStatus = MediaStatus.PLAYER_STATE_UNKNOWN;


    // Requests the item status from the route and schedules the next request one second later.
    private void pollStatus() {
        // Both ids come from the last load reply, so polls before any load carry null ids, and the
        // route's reply decides between onError and onResult.
        Intent statusIntent = new Intent();
        statusIntent.setAction(MediaControlIntent.ACTION_GET_STATUS);
        statusIntent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
        statusIntent.putExtra(MediaControlIntent.EXTRA_ITEM_ID, mItemId);

        // If getRoute returns null at this moment, nothing is sent and no next poll is scheduled,
        // so the loop ends for good once the route goes away.
        if (Cast.CastApi.getRoute() != null) {
            Cast.CastApi.getRoute().sendControlRequest(statusIntent,
                    new MediaRouter.ControlRequestCallback() {
                        @Override
                        public void onError(String error, Bundle data) {

                            if(error != null)
                                Log.w("CastorRemoteMediaPlayer", "Failed to get status: " + error);

                            // An error reply still schedules the next poll, so a failing route is
                            // asked again every second instead of stopping the loop.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pollStatus();
                                }
                            }, 1000);
                        }

                        @Override
                        public void onResult(Bundle data) {
                            MediaItemStatus status = MediaItemStatus.fromBundle(data);
                            // A reply without item status leaves duration, position and playback
                            // state unchanged but still reschedules the poll.
                            if (status == null)
                                Log.w("CastorRemoteMediaPlayer", "No item status in reply");
                            else if (status != null) {

                                int prevStatus = mPlayBackStatus;

                                Log.w("CastorRemoteMediaPlayer", "Status " + status.getContentDuration() + " " + status.getContentPosition() );
                                // Duration and position are overwritten on every reply, so
                                // getApproximateStreamPosition returns the last polled snapshot.
                                // It can lag the receiver by about a second plus the round trip.
                                mStreamDuration = status.getContentDuration();
                                mApproximateStreamPosition = status.getContentPosition();

                                // The status listener fires only when the playback state changes.
                                // For example, stored 1 (playing) and a reply of 2 (paused) fire
                                // it once, and a following reply of 2 fires nothing.
                                if(mPlayBackStatus != status.getPlaybackState()) {
                                    mPlayBackStatus = status.getPlaybackState();
                                    if(onStatusUpdatedListener != null)
                                        onStatusUpdatedListener.onStatusUpdated();
                                }
                                else
                                    mPlayBackStatus = status.getPlaybackState();

                            }

                            // The next poll is scheduled only after this reply is handled, so at
                            // most one status request from this loop is outstanding at a time.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pollStatus();
                                }
                            }, 1000);
                        }

                    }
            );
        }
    }




    @Override
    public PendingResult<MediaChannelResult> pause(GoogleApiClient apiClient) {
        if(Cast.CastApi.getRoute() != null) {
            // On a route, customData is dropped, since the two-argument pause ignores it there.
            return pause(apiClient, null);
        }
        else {
            return super.pause(apiClient);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> pause(GoogleApiClient apiClient, JSONObject customData) {
        if(Cast.CastApi.getRoute() != null) {
            // The pause request names only the session, not the item, so the route pauses whatever
            // that session is playing.
            final Intent pauseIntent = new Intent(MediaControlIntent.ACTION_PAUSE);
            pauseIntent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
            pauseIntent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);

            // Like the other route requests, this pending result is completed with code 0 on any
            // reply and with ERROR on a route error. mPlayBackStatus is not touched here and
            // changes only when the next poll sees the new state.
            final CastorPendingResult myResult = new CastorPendingResult();

            Cast.CastApi.getRoute().sendControlRequest(pauseIntent,
                    new MediaRouter.ControlRequestCallback() {
                        @Override
                        public void onError(String error, Bundle data) {
                            myResult.post(new CastorMediaChannelResult(CommonStatusCodes.ERROR));
                        }

                        @Override
                        public void onResult(Bundle data) {
                            CastorMediaChannelResult result = new CastorMediaChannelResult(0);
                            myResult.post(result);
                        }
                    }
            );
            return myResult;
        }
        else {
            return super.pause(apiClient, customData);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> stop(GoogleApiClient apiClient) {
        if(Cast.CastApi.getRoute() != null) {
            // Stop is sent for the stored session only. The stored ids, duration and position are
            // not cleared, so the getters keep returning the old values until a poll updates them.
            Intent stopIntent = new Intent(MediaControlIntent.ACTION_STOP);
            stopIntent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
            stopIntent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);

            final CastorPendingResult myResult = new CastorPendingResult();

            Cast.CastApi.getRoute().sendControlRequest(stopIntent,
                    new MediaRouter.ControlRequestCallback() {
                        @Override
                        public void onError(String error, Bundle data) {
                            myResult.post(new CastorMediaChannelResult(CommonStatusCodes.ERROR));
                        }

                        @Override
                        public void onResult(Bundle data) {
                            CastorMediaChannelResult result = new CastorMediaChannelResult(0);
                            myResult.post(result);
                        }
                    }
            );
            return myResult;
        }
        else {
            return super.stop(apiClient);
        }
    }

    /**
     * Only the one-argument stop is translated for a route. This overload with customData logs and
     * returns null there.
     */
    @Override
    public PendingResult<MediaChannelResult> stop(GoogleApiClient apiClient, JSONObject customData) {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.stop(apiClient, customData);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> play(GoogleApiClient apiClient) {
        if (Cast.CastApi.getRoute() != null) {
            // On a route, customData is dropped, since the two-argument play ignores it there.
            return play(apiClient, null);
        }
        else {
            return super.play(apiClient);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> play(GoogleApiClient apiClient, JSONObject customData) {
        if(Cast.CastApi.getRoute() != null) {
            final CastorPendingResult myResult = new CastorPendingResult();

            // ACTION_RESUME continues the session that load started. ACTION_PLAY would need a
            // content URI and starts a new item, which is load's job.
            final Intent playIntent = new Intent(MediaControlIntent.ACTION_RESUME);
            playIntent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
            playIntent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);

            Cast.CastApi.getRoute().sendControlRequest(playIntent,
                    new MediaRouter.ControlRequestCallback() {
                        @Override
                        public void onError(String error, Bundle data) {
                            myResult.post(new CastorMediaChannelResult(CommonStatusCodes.ERROR));
                        }

                        @Override
                        public void onResult(Bundle data) {
                            CastorMediaChannelResult result = new CastorMediaChannelResult(0);
                            myResult.post(result);
                        }
                    }
            );

            return myResult;
        }
        else {
            return super.play(apiClient, customData);
        }
    }

    /**
     * Seeking is not sent to the route in any of the three overloads, so on a route position
     * changes only through what the receiver itself reports to the poll.
     */
    @Override
    public PendingResult<MediaChannelResult> seek(GoogleApiClient apiClient, long position) {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.seek(apiClient, position);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> seek(GoogleApiClient apiClient, long position, int resumeState) {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.seek(apiClient, position, resumeState);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> seek(GoogleApiClient apiClient, long position, int resumeState, JSONObject customData) {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.seek(apiClient, position, resumeState, customData);
        }
    }

    /**
     * Volume is not handled on the route path. Both overloads log and return null there without
     * range-checking the volume.
     */
    @Override
    public PendingResult<MediaChannelResult> setStreamVolume(GoogleApiClient apiClient, double volume) throws IllegalArgumentException {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.setStreamVolume(apiClient, volume);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> setStreamVolume(GoogleApiClient apiClient, double volume, JSONObject customData) throws IllegalArgumentException {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.setStreamVolume(apiClient, volume, customData);
        }
    }

    /**
     * Mute is not handled on the route path. Both overloads log and return null there.
     */
    @Override
    public PendingResult<MediaChannelResult> setStreamMute(GoogleApiClient apiClient, boolean muteState) {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.setStreamMute(apiClient, muteState);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> setStreamMute(GoogleApiClient apiClient, boolean muteState, JSONObject customData) {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.setStreamMute(apiClient, muteState, customData);
        }
    }

    /**
     * No request goes to the route. An already completed success result is returned at once, and
     * the actual state is whatever the last poll stored.
     */
    @Override
    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient apiClient) {
        if(Cast.CastApi.getRoute() != null) {
            final CastorPendingResult myResult = new CastorPendingResult();
            CastorMediaChannelResult result = new CastorMediaChannelResult(0);
            myResult.post(result);
            return myResult;
        }
        else {
            return super.requestStatus(apiClient);
        }
    }

    /**
     * Track selection and text style have no route equivalent here. On a route they log and return
     * null.
     */
    @Override
    public PendingResult<MediaChannelResult> setActiveMediaTracks(GoogleApiClient apiClient, long[] activeTrackIds) {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.setActiveMediaTracks(apiClient, activeTrackIds);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> setTextTrackStyle(GoogleApiClient apiClient, TextTrackStyle textTrackStyle) {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.setTextTrackStyle(apiClient, textTrackStyle);
        }
    }

    /**
     * On the route path queueing is not handled, and every queue override below logs and returns
     * null.
     */
    @Override
    public PendingResult<MediaChannelResult> queueLoad(GoogleApiClient apiClient, MediaQueueItem[] items, int startIndex, int repeatMode, JSONObject customData) throws IllegalArgumentException {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            // Off the route, this goes through this class's six-argument queueLoad with position
            // -1, which checks the route again before calling the superclass.
            return queueLoad(apiClient, items, startIndex, repeatMode, -1L, customData);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> queueLoad(GoogleApiClient apiClient, MediaQueueItem[] items, int startIndex, int repeatMode, long position, JSONObject customData) throws IllegalArgumentException {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.queueLoad(apiClient, items, startIndex, repeatMode, position, customData);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> queueInsertItems(GoogleApiClient apiClient, MediaQueueItem[] items, int beforeItemId, JSONObject customData) throws IllegalArgumentException {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.queueInsertItems(apiClient, items, beforeItemId, customData);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> queueAppendItem(GoogleApiClient apiClient, MediaQueueItem item, JSONObject customData) throws IllegalArgumentException {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.queueAppendItem(apiClient, item, customData);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> queueInsertAndPlayItem(GoogleApiClient apiClient, MediaQueueItem item, int insertBeforeItemId, JSONObject customData) {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.queueInsertAndPlayItem(apiClient, item, insertBeforeItemId, customData);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> queueInsertAndPlayItem(GoogleApiClient apiClient, MediaQueueItem item, int insertBeforeItemId, long playPosition, JSONObject customData) {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.queueInsertAndPlayItem(apiClient, item, insertBeforeItemId, playPosition, customData);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> queueUpdateItems(GoogleApiClient apiClient, MediaQueueItem[] items, JSONObject customData) {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.queueUpdateItems(apiClient, items, customData);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> queueRemoveItems(GoogleApiClient apiClient, int[] itemIds, JSONObject customData) throws IllegalArgumentException {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.queueRemoveItems(apiClient, itemIds, customData);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> queueReorderItems(GoogleApiClient apiClient, int[] itemIdsArray, int insertBeforeItemId, JSONObject customData) throws IllegalArgumentException {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.queueReorderItems(apiClient, itemIdsArray, insertBeforeItemId, customData);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> queuePrev(GoogleApiClient apiClient, JSONObject customData) {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.queuePrev(apiClient, customData);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> queueNext(GoogleApiClient apiClient, JSONObject customData) {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.queueNext(apiClient, customData);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> queueSetRepeatMode(GoogleApiClient apiClient, int repeatMode, JSONObject customData) {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.queueSetRepeatMode(apiClient, repeatMode, customData);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> queueRemoveItem(GoogleApiClient apiClient, int itemId, JSONObject customData) {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.queueRemoveItem(apiClient, itemId, customData);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> queueJumpToItem(GoogleApiClient apiClient, int jumpToItemId, JSONObject customData) {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.queueJumpToItem(apiClient, jumpToItemId, customData);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> queueJumpToItem(GoogleApiClient apiClient, int jumpToItemId, long position, JSONObject customData) {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.queueJumpToItem(apiClient, jumpToItemId, position, customData);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> queueMoveItemToNewIndex(GoogleApiClient apiClient, int itemId, int newIndex, JSONObject customData) {
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
            return null;
        }
        else {
            return super.queueMoveItemToNewIndex(apiClient, itemId, newIndex, customData);
        }
    }

    /**
     * Milliseconds from the last load or poll reply. Both stay 0 until a reply with item status
     * arrives.
     */
    private long mStreamDuration = 0;
    private long mApproximateStreamPosition = 0;


    @Override
    public long getApproximateStreamPosition() {
        if(Cast.CastApi.getRoute() != null) {
            return mApproximateStreamPosition;
        }
        else {
            return super.getApproximateStreamPosition();
        }
    }

    @Override
    public long getStreamDuration() {
        if(Cast.CastApi.getRoute() != null) {
            return mStreamDuration;
        }
        else {
            return super.getStreamDuration();
        }
    }

    /**
     * On a route, the status is rebuilt from mPlayBackStatus on every call, so each call returns a
     * new MediaStatus object and not a shared one.
     */
    @Override
    public MediaStatus getMediaStatus() {
        if(Cast.CastApi.getRoute() != null) {
            JSONObject json = new JSONObject();
            try {
                // Map the route's item playback state to a Cast media status
                switch(mPlayBackStatus) {
                    // Numbers follow MediaItemStatus playback states. Pending (0) has no Cast
                    // equivalent and is reported as IDLE without a reason.
                    case 0: json.put("playerState", "IDLE");
                        break;
                    case 1: json.put("playerState", "PLAYING");
                        break;
                    case 2: json.put("playerState", "PAUSED");
                        break;
                    case 3: json.put("playerState", "BUFFERING");
                        break;
                    // For example, state 4 (finished) yields playerState IDLE with idleReason
                    // FINISHED. States 5 to 7 likewise become IDLE with their own reasons.
                    case 4: json.put("playerState", "IDLE"); json.put("idleReason", "FINISHED");
                        break;
                    case 5: json.put("playerState", "IDLE"); json.put("idleReason", "CANCELLED");
                        break;
                    case 6: json.put("playerState", "IDLE"); json.put("idleReason", "ERROR");
                        break;
                    // State 7 is the route's error state. State 6, above, is the invalidated
                    // state, and both are reported as an ERROR idle reason.
                    case 7: json.put("playerState", "IDLE"); json.put("idleReason", "ERROR");
                        break;
                    // A value outside 0 to 7 adds no playerState key, and the status is built from
                    // the id fields alone.
                    default:
                        break;

                }
                // The route's string session and item ids are not carried over. The status always
                // reports zero for these three ids.
                json.put("mediaSessionId", 0);
                json.put("preloadedItemId", 0);
                json.put("loadingItemId", 0);
                MediaStatus returned = new MediaStatus(json);
                return returned;
            }
            catch (JSONException e)
            {
                LogUtils.LOGD("CastorRemoteMediaPlayer", "Fail To Construct MediaStatus");
                // A JSONException here returns null, not a default status, so callers of
                // getMediaStatus on a route must handle null.
                return null;
            }
        }
        else {
            return super.getMediaStatus();
        }
    }

    @Override
    public MediaInfo getMediaInfo() {
        if(Cast.CastApi.getRoute() != null) {
            // Returns the MediaInfo from the last route load call, or null if load was never
            // called on the route path.
            return mMediaInfo;
        }
        else {
            return super.getMediaInfo();
        }
    }

    /**
     * Local copies of the listeners, so route replies in load and pollStatus can call them
     * directly. Each setter also hands its listener to the superclass for the Cast path.
     */
    OnStatusUpdatedListener onStatusUpdatedListener;
    OnMetadataUpdatedListener onMetadataUpdatedListener;
    OnQueueStatusUpdatedListener onQueueStatusUpdatedListener;
    OnPreloadStatusUpdatedListener onPreloadStatusUpdatedListener;

    /**
     * The listener is stored for both paths whether or not a route exists. Passing null clears
     * both copies.
     */
    @Override
    public void setOnStatusUpdatedListener(OnStatusUpdatedListener onStatusUpdatedListener) {
        super.setOnStatusUpdatedListener(onStatusUpdatedListener);
        this.onStatusUpdatedListener = onStatusUpdatedListener;
    }

    @Override
    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener onMetadataUpdatedListener) {
        this.onMetadataUpdatedListener = onMetadataUpdatedListener;
        super.setOnMetadataUpdatedListener(onMetadataUpdatedListener);
    }

    @Override
    public void setOnQueueStatusUpdatedListener(OnQueueStatusUpdatedListener onQueueStatusUpdatedListener) {
        this.onQueueStatusUpdatedListener = onQueueStatusUpdatedListener;
        super.setOnQueueStatusUpdatedListener(onQueueStatusUpdatedListener);
    }

    @Override
    public void setOnPreloadStatusUpdatedListener(OnPreloadStatusUpdatedListener onPreloadStatusUpdatedListener) {
        this.onPreloadStatusUpdatedListener = onPreloadStatusUpdatedListener;
        super.setOnPreloadStatusUpdatedListener(onPreloadStatusUpdatedListener);
    }

    @Override
    public String getNamespace() {
        if(Cast.CastApi.getRoute() != null) {
            // On a route, this custom namespace replaces the superclass namespace.
            return "urn:x-cast:com.castor.cast.media";
        }
        else {
            return super.getNamespace();
        }
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        // On a route, incoming messages are logged and dropped, not passed to the superclass, so
        // nothing arriving on the namespace changes the state kept here.
        if(Cast.CastApi.getRoute() != null) {
            logNotImplemented();
        }
        else {
            super.onMessageReceived(castDevice, namespace, message);
        }
    }


}
