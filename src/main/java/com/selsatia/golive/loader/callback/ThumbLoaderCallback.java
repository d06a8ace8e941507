/*
 * Loads one thumbnail for a channel over a start-to-end time range with ThumbLoader and shows it
 * in a single ImageView. A result from a reset loader is ignored. Any failure, including a missing
 * URL, hides the view. A usable thumb makes the view visible and is handed to ImageDownloadManager
 * as a THUMB scrub type. Context and view are held weakly, so if either has been collected the
 * display is skipped.
 */
package com.selsatia.golive.loader.callback;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ImageView;

import com.selsatia.golive.loader.ScrubLoader;
import com.selsatia.golive.loader.ThumbLoader;
import com.selsatia.golive.loader.result.ThumbResult;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.image.ImageDownloadManager;

import java.lang.ref.WeakReference;

public class ThumbLoaderCallback implements LoaderManager.LoaderCallbacks<ThumbResult> {

    private final WeakReference<Context> contextRef;
    private final int channelId;
    private final long thumbStartDate;
    private final long thumbEndDate;

    private final WeakReference<ImageView> imageViewReference;

    public ThumbLoaderCallback(Context context, int channelId, ImageView imageView, long thumbStartDate, long thumbEndDate) {
        this.thumbStartDate = thumbStartDate;
        this.thumbEndDate = thumbEndDate;
        this.contextRef = new WeakReference<>(context);
        this.channelId = channelId;
        this.imageViewReference = new WeakReference<>(imageView);
    }

    @Override
    public Loader<ThumbResult> onCreateLoader(int i, Bundle bundle) {
        final Context context = contextRef.get();
        if (context != null) {
            return (Loader<ThumbResult>) (Loader) new ThumbLoader(context, channelId, thumbStartDate, thumbEndDate);
        } else {
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<ThumbResult> loader, ThumbResult thumbResult) {
        // A reset loader's late result is ignored so that it cannot change the view.
        if (loader != null && loader.isReset()) {
            Log.d(getClass().getName(), "onLoadFinished, loader.isReset()= true; loader.getId()=" + loader.getId());
            return;
        }
        ImageView imageView = imageViewReference.get();
        // All four failure cases lead to the same outcome: the view is set INVISIBLE instead of
        // being left showing an older thumb.
        if (thumbResult == null || !thumbResult.isSuccessful() || thumbResult.getData() == null || thumbResult.getData().url == null) {
            if (imageView != null) {
                imageView.setVisibility(View.INVISIBLE);
            }
            Log.w(getClass().getName(), "onLoadFinished  thumbResult.isSuccessful()=false");
            return;
        }

        Context context = contextRef.get();
        // Visibility is set back to VISIBLE because an earlier failed load may have hidden this
        // view.
        if (imageView != null && context != null) {
            imageView.setVisibility(View.VISIBLE);
            ImageDownloadManager.showThumb(context, imageView, thumbResult.getData(), ScrubLoader.ScrubType.THUMB);
        }
    }

    @Override
    public void onLoaderReset(Loader<ThumbResult> loader) {
    }
}
