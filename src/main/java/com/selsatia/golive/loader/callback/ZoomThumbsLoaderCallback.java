/*
 * Loads a zoom strip of three thumbnails for a channel, using the times stored in three ScrubInfo
 * entries: entries 0 and 2 bound the time range and entry 1 is the center. Each thumb is shown
 * only if its preview view still carries, in its zoom_image_time tag, the time this request was
 * made for, so results that arrive after that tag has changed are dropped. The center's
 * image_view_thumb_time tag is cleared when loading starts and set to the loaded center thumb's
 * time when loading finishes.
 */
package com.selsatia.golive.loader.callback;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import com.selsatia.golive.R;
import com.selsatia.golive.loader.ScrubLoader;
import com.selsatia.golive.loader.ThumbsLoader;
import com.selsatia.golive.loader.result.ThumbsResult;
import com.selsatia.golive.model.Thumb;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.image.ImageDownloadManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ZoomThumbsLoaderCallback implements LoaderManager.LoaderCallbacks<ThumbsResult> {
    public static final String TAG = ZoomThumbsLoaderCallback.class.getName();

    /**
     * Both the number of ScrubInfo entries required and the number of thumbs requested from
     * ThumbsLoader.
     */
    public static final int ZOOM_IMAGES_COUNT = 3;
    private final WeakReference<FragmentActivity> contextRef;
    private final int channelId;
    /**
     * The caller's list itself is kept, not a copy; index 1 is expected to hold the ZOOM_CENTER
     * entry.
     */
    private ArrayList<ScrubLoader.ScrubInfo> scrubInfoList;

    public ZoomThumbsLoaderCallback(FragmentActivity context, int channelId, ArrayList<ScrubLoader.ScrubInfo> scrubInfoList) {
        this.scrubInfoList = scrubInfoList;
        this.contextRef = new WeakReference<>(context);
        this.channelId = channelId;
    }

    @Override
    public Loader<ThumbsResult> onCreateLoader(int i, Bundle bundle) {
        final Context context = contextRef.get();
        // A list of any size other than three, or a collected activity, yields no loader.
        if (context != null && scrubInfoList.size() == ZOOM_IMAGES_COUNT) {
            //clear the stored time of the center thumb
            if (scrubInfoList.get(1).scrubType == ScrubLoader.ScrubType.ZOOM_CENTER) {
                // Clearing the tag up front means the center holds no stored time until this
                // load's center thumb arrives.
                scrubInfoList.get(1).preview.setTag(R.id.image_view_thumb_time, null);
            } else {
                Log.w(TAG, "onCreateLoader(..), scrubInfoList.get(1) type is not zoom center");
            }
            long startDate = scrubInfoList.get(0).time;
            long endDate = scrubInfoList.get(2).time;
            return (Loader<ThumbsResult>) (Loader) new ThumbsLoader(context, channelId, ZOOM_IMAGES_COUNT, startDate, endDate);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<ThumbsResult> loader, ThumbsResult thumbsResult) {
        if (loader != null && loader.isReset()) {
            Log.d(getClass().getName(), "onLoadFinished, loader.isReset()= true; loader.getId()=" + loader.getId());
            return;
        }
        //destroy loader
        FragmentActivity context = contextRef.get();
        if (context != null && loader != null) {
            // The loader is destroyed before its result is used, so a later request under the same
            // id starts a new load.
            context.getSupportLoaderManager().destroyLoader(loader.getId());
        }

        if (thumbsResult == null || !thumbsResult.isSuccessful() || thumbsResult.getData() == null) {
            Log.w(getClass().getName(), "onLoadFinished  thumbsResult.isSuccessful()=false");
            return;
        }


        ArrayList<Thumb> thumbs = thumbsResult.getData();
        for (int i = 0; i < thumbs.size(); i++) {
            final Thumb thumb = thumbs.get(i);
            if (scrubInfoList.size() <= i) {
                continue;
            }
            ScrubLoader.ScrubInfo scrubInfo = scrubInfoList.get(i);
            //show the thumb only if the preview still expects this time
            Object previewTime = scrubInfo.preview.getTag(R.id.zoom_image_time);
            // The cast unboxes the tag, so this compares long values; a preview retagged with a
            // newer time skips this thumb.
            if (previewTime != null && previewTime instanceof Long
                    && (Long) previewTime == scrubInfo.time) {
                scrubInfo.preview.setVisibility(View.VISIBLE);
                ImageDownloadManager.showThumb(context, scrubInfo.preview, thumb, scrubInfo.scrubType);
            }
        }

        //store the time of the center thumb
        if (thumbs.size() > 1 && scrubInfoList.get(1).scrubType == ScrubLoader.ScrubType.ZOOM_CENTER) {
            // The size check guards get(1); the thumb at index 1 must be non-null here because
            // getTime() is called on it.
            scrubInfoList.get(1).preview.setTag(R.id.image_view_thumb_time, thumbs.get(1).getTime());
        }
    }

    @Override
    public void onLoaderReset(Loader<ThumbsResult> loader) {
    }
}
