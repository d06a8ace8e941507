/*
 * Loads a row of thumbnails for a channel and time range with ThumbsLoader, requesting as many
 * thumbs as there are image views, and fills the views by position. Views are held as weak
 * references in the caller's order, so thumb i always goes to view i. A reset loader's result is
 * ignored. A failed result, null data or a collected context hides every view.
 */
package com.selsatia.golive.loader.callback;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ImageView;

import com.selsatia.golive.loader.ScrubLoader;
import com.selsatia.golive.loader.ThumbsLoader;
import com.selsatia.golive.loader.result.ThumbsResult;
import com.selsatia.golive.model.Thumb;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.image.ImageDownloadManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ThumbsLoaderCallback implements LoaderManager.LoaderCallbacks<ThumbsResult> {

    private final WeakReference<Context> contextRef;
    private final int channelId;
    private final long startDate;
    private final long endDate;

    /**
     * Same size and order as the list passed to the constructor; only weak references are kept, so
     * the views can be collected while loading.
     */
    private final ArrayList<WeakReference<ImageView>> imageViewReferences;

    public ThumbsLoaderCallback(Context context, int channelId, List<ImageView> imageViews, long startDate, long endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.contextRef = new WeakReference<>(context);
        this.channelId = channelId;
        this.imageViewReferences = new ArrayList<>(imageViews.size());
        for (ImageView imageView : imageViews) {
            imageViewReferences.add(new WeakReference<>(imageView));
        }
    }

    @Override
    public Loader<ThumbsResult> onCreateLoader(int i, Bundle bundle) {
        final Context context = contextRef.get();
        if (context != null) {
            // The view count becomes the number of thumbs requested, so a full result matches the
            // views one to one.
            return (Loader<ThumbsResult>) (Loader) new ThumbsLoader(context, channelId, imageViewReferences.size(), startDate, endDate);
        } else {
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<ThumbsResult> loader, ThumbsResult thumbsResult) {
        if (loader != null && loader.isReset()) {
            Log.d(getClass().getName(), "onLoadFinished, loader.isReset()= true; loader.getId()=" + loader.getId());
            return;
        }
        Context context = contextRef.get();

        if (thumbsResult == null || !thumbsResult.isSuccessful() || thumbsResult.getData() == null || context == null) {
            for (WeakReference<ImageView> weakReference : imageViewReferences) {
                ImageView imageView = weakReference.get();
                if (imageView != null) {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
            Log.w(getClass().getName(), "onLoadFinished  thumbsResult.isSuccessful()=false");
            return;
        }


        ArrayList<Thumb> thumbs = thumbsResult.getData();
        for (int i = 0; i < thumbs.size(); i++) {
            final Thumb thumb = thumbs.get(i);
            // Thumbs beyond the last view have nowhere to go and are skipped; for example, 5
            // thumbs for 3 views fill views 0 to 2 only.
            if (imageViewReferences.size() <= i) {
                continue;
            }
            ImageView imageView = imageViewReferences.get(i).get();
            // A null thumb leaves its view untouched, neither shown nor hidden, so the view keeps
            // its previous state.
            if (thumb == null) {
                continue;
            }
            if (imageView != null) {
                imageView.setVisibility(View.VISIBLE);
                ImageDownloadManager.showThumb(context, imageView, thumb, ScrubLoader.ScrubType.THUMB);
            }
        }
        // Views with no matching thumb are hidden; for example, 2 thumbs for 4 views hide views 2
        // and 3, and an empty list hides all of them.
        for (int i = thumbs.size(); i < imageViewReferences.size(); i++) {
            final ImageView imageView = imageViewReferences.get(i).get();
            if (imageView != null) {
                imageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ThumbsResult> loader) {
    }
}
