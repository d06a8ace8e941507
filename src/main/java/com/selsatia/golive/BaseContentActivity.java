/*
 * Abstract activity base that ties screen content to background loaders, sensors and lifecycle
 * counters. Each preview, thumbnail and zoom-scrub request maps to a LoaderManager id and restarts
 * that loader with a callback object; zoom loads are queued so that only a few stay alive. Channel
 * refreshes go through a lock and an in-progress flag so that one ChannelsLoader runs at a time,
 * and its result goes to the latest listener, held weakly. Lifecycle callbacks keep the player and
 * Cast UI counters balanced, start and stop the shake detector, and create the error handler that
 * version-check results need while the activity is resumed. Subclasses decide how to react to
 * sensor-driven orientation changes.
 */
package com.selsatia.golive;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.ImageView;

import com.selsatia.golive.cast.CastManager;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.dialog.CheckVersionDialog;
import com.selsatia.golive.loader.ChannelsInformationUpdater;
import com.selsatia.golive.loader.ChannelsLoader;
import com.selsatia.golive.loader.LoaderId;
import com.selsatia.golive.loader.PreviewLoader;
import com.selsatia.golive.loader.ScrubLoader;
import com.selsatia.golive.loader.callback.ChannelsInformationUpdatedListener;
import com.selsatia.golive.loader.callback.CheckVersionCallback;
import com.selsatia.golive.loader.callback.CheckVersionInterface;
import com.selsatia.golive.loader.callback.PreviewImageLoaderCallback;
import com.selsatia.golive.loader.callback.ThumbLoaderCallback;
import com.selsatia.golive.loader.callback.ThumbsLoaderCallback;
import com.selsatia.golive.loader.callback.ZoomThumbsLoaderCallback;
import com.selsatia.golive.loader.result.ChannelsResult;
import com.selsatia.golive.loader.result.CheckVersionResult;
import com.selsatia.golive.loader.result.LoadingResult;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.CheckVersionResponse;
import com.selsatia.golive.player.PlayerLifecycleListener;
import com.selsatia.golive.utils.BasErrorHandler;
import com.selsatia.golive.utils.Log;
import com.squareup.seismic.ShakeDetector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BaseContentActivity extends OrientationBlockActivity
        implements PreviewLoader, ScrubLoader, ChannelsInformationUpdater, CheckVersionInterface {

    public static final int ROTATE_BLOCK_TIME = 1000;
    /**
     * Integer division: 1000 / 1000 * 5 gives 5, the most zoom-scrub loaders kept queued at once.
     */
    public static final int MAX_LOADS_COUNT_PER_ZOOM_IMAGE = ROTATE_BLOCK_TIME / 1000 * 5;
    private static final String ARG_FORCED_LOAD = "forced_load";
    private static final String TAG = BaseContentActivity.class.getSimpleName();
    private static final int UPDATE_MINIMUM_TIME_MILLS = 30000;
    /**
     * Created in onResume and cleared in onPause, so it is null whenever the activity is not
     * resumed.
     */
    protected BasErrorHandler errorHandlerMsg;
    protected SensorManager sensorManager;
    /**
     * Maps orientation-sensor readings to a ScreenOrientation and calls changeScreenOrientation
     * only when the mapped value differs from the last one reported.
     */
    protected SensorEventListener orientationListener = new SensorEventListener() {
        // Null until the first reading that falls in one of the ranges below, so the first such
        // reading always triggers a callback.
        private ScreenOrientation currentOrientation = null;

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() != Sensor.TYPE_ORIENTATION) {
                return;
            }
            ScreenOrientation newOrientation = currentOrientation;
            float[] values = event.values;
            // values[1] is read as roll and values[2] as pitch. A roll of -90 gives portrait. With
            // roll near 0, a pitch of 60 gives landscape and a pitch of -60 gives reverse
            // landscape. A roll between 45 and 135, or readings with both angles within 45 degrees
            // of level, leave the last orientation unchanged.
            float roll = values[1];
            float pitch = values[2];
            if (roll < -45 && roll > -135) {
                newOrientation = ScreenOrientation.PORTRAIT;
            } else if (roll > 45 && roll < 135) {
                // Keep the current orientation
            } else if (pitch > 45) {
                newOrientation = ScreenOrientation.LANDSCAPE;
            } else if (pitch < -45) {
                newOrientation = ScreenOrientation.LANDSCAPE_REVERSE;
            }
            if (currentOrientation != newOrientation) {
                currentOrientation = newOrientation;
                changeScreenOrientation(currentOrientation);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    /**
     * True only between onResume and onPause.
     */
    protected boolean isActive;
    /**
     * Ids of zoom-scrub loaders started by loadZoomScrubs, oldest first; stopScrubLoading drains
     * it.
     */
    LinkedList<Integer> zoomScrubLoadTasks = new LinkedList<>();
    private ShakeDetector shakeDetector;
    /**
     * Weak so that a pending channel load does not keep a finished listener alive; each non-null
     * listener passed in replaces the previous one.
     */
    private WeakReference<ChannelsInformationUpdatedListener> callbackReference;
    /**
     * Set when a channel load starts and cleared in onLoadFinished whatever the result.
     */
    private boolean channelLoadingInProgress = false;
    /**
     * With tryLock, a concurrent caller skips the request instead of waiting.
     */
    private Lock lockUpdate = new ReentrantLock();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here, before subclass code runs, so initShakeDetector and
        // registerOrientationListener must be called after this onCreate.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the decrement in onStop, so the player counter tracks started screens.
        PlayerLifecycleListener.getInstance().incrementUiCounter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh handler is created on each resume; its context is cleared again in onPause.
        errorHandlerMsg = new BasErrorHandler(this);
        // The detector exists only if initShakeDetector ran; one created after onResume does not
        // start until the next resume.
        if (shakeDetector != null && sensorManager != null) {
            shakeDetector.start(sensorManager);
        }
        // Paired with removeCastConsumer and decrementUiCounter in onPause, which run in reverse
        // order.
        CastManager.getInstance(this).incrementUiCounter();
        CastManager.getInstance(this).setCastConsumer();
        isActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (errorHandlerMsg != null) {
            errorHandlerMsg.clearContext();
            errorHandlerMsg = null;
        }
        if (shakeDetector != null) {
            shakeDetector.stop();
        }
        if (sensorManager != null) {
            // The orientation listener is removed here but not re-registered on resume, so a
            // subclass must call registerOrientationListener again.
            sensorManager.unregisterListener(orientationListener);
        }
        CastManager.getInstance(this).removeCastConsumer();
        CastManager.getInstance(this).decrementUiCounter();
        isActive = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        PlayerLifecycleListener.getInstance().decrementUiCounter();
    }

    /**
     * Does nothing if sensorManager is null, and then there is no detector to start.
     */
    public void initShakeDetector(ShakeDetector.Listener listener) {
        if (sensorManager != null) {
            shakeDetector = new ShakeDetector(listener);
        }
    }

    protected void registerOrientationListener() {
        if (sensorManager != null) {
            // Only the first orientation sensor is used; an empty list is logged.
            List<Sensor> orientationSensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
            Sensor sensor = null;
            if (!orientationSensors.isEmpty()) {
                sensor = orientationSensors.get(0);
            } else {
                Log.e(TAG, "#registerOrientationListener() failed: Orientation sensor not present");
            }
            sensorManager.registerListener(
                    orientationListener,
                    sensor,
                    SensorManager.SENSOR_DELAY_NORMAL,
                    null);
        }
    }

    /**
     * Called from the orientation listener, and only when the new value differs from the last one.
     */
    protected abstract void changeScreenOrientation(ScreenOrientation newOrientation);

    /**
     * Channel id 100 and view id 5 give loader 105, and a repeat request for the same pair
     * restarts that loader.
     */
    private int generatePreviewLoaderId(int channelId, ImageView imageView) {
        return channelId + imageView.getId();
    }

    @Override
    public void loadImagePreview(final int channelId, ImageView image) {
        int id = generatePreviewLoaderId(channelId, image);
        PreviewImageLoaderCallback previewImageLoaderCallback
                = new PreviewImageLoaderCallback(BaseContentActivity.this, channelId, image);
        // restartLoader replaces any loader already under this id, so a repeat request for the
        // same channel and view cancels the earlier one.
        getSupportLoaderManager().restartLoader(id, null, previewImageLoaderCallback);
    }

    @Override
    public void loadZoomScrubs(final int channelId, ArrayList<ScrubInfo> requiredScrubs) {
        // The first scrub's time divided by 1000 is added to the zoom base id, so a first scrub at
        // time 42000 gives ZOOM_SCRUBS_LOADER_ID + 42. The list must hold at least one entry,
        // because get(0) throws on an empty list.
        int id = (int) (requiredScrubs.get(0).time / 1000 + LoaderId.ZOOM_SCRUBS_LOADER_ID);

        // When five ids are queued, the oldest is polled and its loader destroyed before the new
        // id is added, so at most five zoom loaders are alive.
        while (zoomScrubLoadTasks.size() >= MAX_LOADS_COUNT_PER_ZOOM_IMAGE) {
            Integer loadId = zoomScrubLoadTasks.poll();
            if (loadId != null) {
                getSupportLoaderManager().destroyLoader(loadId);
            }
        }
        zoomScrubLoadTasks.add(id);
        ZoomThumbsLoaderCallback zoomThumbsLoaderCallback
                = new ZoomThumbsLoaderCallback(BaseContentActivity.this, channelId, requiredScrubs);
        getSupportLoaderManager().restartLoader(id, null, zoomThumbsLoaderCallback);
    }

    @Override
    public void loadThumb(final int channelId, ImageView thumb, long startDate, long endDate) {
        // Uses a single fixed id, so each thumb request restarts and replaces the previous one;
        // loadThumbs does the same with its own id.
        final int id = LoaderId.THUMB_LOADER_ID;
        ThumbLoaderCallback loaderCallback = new ThumbLoaderCallback(this, channelId, thumb, startDate, endDate);
        getSupportLoaderManager().restartLoader(id, null, loaderCallback);
    }

    @Override
    public void loadThumbs(final int channelId, List<ImageView> thumbs, long startDate, long endDate) {
        final int id = LoaderId.THUMBS_LOADER_ID;
        ThumbsLoaderCallback loaderCallback = new ThumbsLoaderCallback(this, channelId, thumbs, startDate, endDate);
        getSupportLoaderManager().restartLoader(id, null, loaderCallback);
    }

    @Override
    public void stopScrubLoading() {
        // Destroys both fixed thumb loaders and every queued zoom loader, which leaves the queue
        // empty.
        getSupportLoaderManager().destroyLoader(LoaderId.THUMB_LOADER_ID);
        getSupportLoaderManager().destroyLoader(LoaderId.THUMBS_LOADER_ID);

        while (!zoomScrubLoadTasks.isEmpty()) {
            Integer loadId = zoomScrubLoadTasks.poll();
            if (loadId != null) {
                getSupportLoaderManager().destroyLoader(loadId);
            }
        }
    }

    @Override
    public void updateChannelsInformation(boolean forcedUpdate, ChannelsInformationUpdatedListener listener) {
        // A null listener keeps the earlier one, so the result of a running load still reaches the
        // last registered listener.
        if (listener != null) {
            callbackReference = new WeakReference<>(listener);
        }
        // If another thread holds the lock, the request is dropped rather than queued.
        if (lockUpdate.tryLock()) {
            try {
                Loader requiredLoader = getSupportLoaderManager().getLoader(LoaderId.CHANNELS_LOADER_ID);
                // A new load starts when there is no channels loader or the flag says none is
                // running; a request made while a load is in progress only updates the listener.
                if (requiredLoader == null || !channelLoadingInProgress) {
                    channelLoadingInProgress = true;
                    Bundle arguments = new Bundle();
                    // The literal key matches ARG_FORCED_LOAD, which onCreateLoader reads back.
                    arguments.putBoolean("forced_load", forcedUpdate);
                    UpdateChannelsCallback updateChannelsCallback = new UpdateChannelsCallback();
                    getSupportLoaderManager().restartLoader(LoaderId.CHANNELS_LOADER_ID, arguments, updateChannelsCallback);
                    Log.d(UpdateChannelsCallback.class.getSimpleName(), "forcedUpdate = " + forcedUpdate);
                }
            } finally {
                lockUpdate.unlock();
            }
        }
    }

    @Override
    public void onCheckVersionResponse(LoadingResult result) {
        // Destroyed first so that LoaderManager does not deliver the same result again, for
        // example after a configuration change.
        getSupportLoaderManager().destroyLoader(LoaderId.CHECK_VERSION_LOADER);
        // Results that arrive while the activity is paused, when there is no error handler, are
        // dropped.
        if (result == null || errorHandlerMsg == null) {
            Log.e(TAG, "onCheckVersionResponse() failed because (data == null || errorHandlerMsg == null)");
            return;
        }
        if (result.isSuccessful() && result.getData() != null) {
            // The cast assumes that a successful result with data is a CheckVersionResult.
            @SuppressWarnings("unchecked") final CheckVersionResponse response = ((CheckVersionResult) result).getData();
            Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag(CheckVersionDialog.TAG);
            // The dialog is shown only for a status other than VERSION_OK and only if no dialog
            // with the same tag is attached, so repeated checks do not stack dialogs.
            if (response.status != CheckVersionResponse.Status.VERSION_OK && dialogFragment == null) {
                // Posting moves the fragment transaction out of the loader callback.
                errorHandlerMsg.post(new Runnable() {
                    @Override
                    public void run() {
                        CheckVersionDialog.getInstance(response.appStoreUrl)
                                .show(getSupportFragmentManager(), CheckVersionDialog.TAG);
                    }
                });
            }
        } else {
            errorHandlerMsg.sendErrorMessage(result.getError());
        }
    }

    protected void startCheckLoader() {
        CheckVersionCallback checkVersionCallback = new CheckVersionCallback(this);
        getSupportLoaderManager().restartLoader(LoaderId.CHECK_VERSION_LOADER, null, checkVersionCallback);
    }

    /**
     * A set deny flag skips one check and is then reset, so the next call starts the check loader
     * again.
     */
    protected void checkAndStartCheckVersionLoader(FragmentActivity activity) {
        if (!Settings.getInstance(activity).isDenyCheckVersion()) {
            startCheckLoader();
        } else {
            Settings.getInstance(activity).denyVersionCheck(false);
        }
    }

    protected enum ScreenOrientation {
        PORTRAIT, LANDSCAPE, LANDSCAPE_REVERSE
    }

    /**
     * Loader callbacks for the channels information update
     */
    private class UpdateChannelsCallback implements LoaderManager.LoaderCallbacks<LoadingResult<ArrayList<Channel>>> {
        @Override
        public Loader<LoadingResult<ArrayList<Channel>>> onCreateLoader(int i, Bundle bundle) {
            // Reads the forced flag from the bundle built in updateChannelsInformation, defaulting
            // to false.
            return new ChannelsLoader(BaseContentActivity.this, bundle.getBoolean(ARG_FORCED_LOAD, false));
        }

        @Override
        public void onLoadFinished(Loader<LoadingResult<ArrayList<Channel>>> loader,
                                   LoadingResult<ArrayList<Channel>> data) {
            // Destroyed first so that the finished loader is not delivered again and the next
            // update starts a new one.
            getSupportLoaderManager().destroyLoader(LoaderId.CHANNELS_LOADER_ID);

            // Results are sent only if a listener was registered and is still reachable; a
            // successful result that is not a ChannelsResult is logged and not delivered.
            if (data != null && callbackReference != null) {
                ChannelsInformationUpdatedListener listener = callbackReference.get();
                if (listener != null) {
                    if (data.isSuccessful()) {
                        if (data instanceof ChannelsResult) {
                            listener.channelsInformationUpdated(data.getData());
                        } else {
                            Log.e(TAG, "UpdateChannelsCallback.onLoadFinished() failed: data instanceof ChannelsResult");
                        }
                    } else {
                        listener.channelsInformationUpdateError(data.getError());
                    }
                }
            }
            // Cleared after any outcome, including null data, so the next
            // updateChannelsInformation call can start a load.
            channelLoadingInProgress = false;
        }

        @Override
        public void onLoaderReset(Loader<LoadingResult<ArrayList<Channel>>> loader) {
        }
    }
}
