/*
 * Asks a PreviewImageCheckerLoader for a channel's preview URL and, on success, shows the image at
 * that URL in an ImageView through ImageDownloadManager. The activity and the view are held
 * weakly. The loader is destroyed as soon as it finishes, so the same id can later start a fresh
 * check.
 */
package com.selsatia.golive.loader.callback;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.ImageView;

import com.selsatia.golive.loader.PreviewImageCheckerLoader;
import com.selsatia.golive.loader.result.PreviewUrlResult;
import com.selsatia.golive.utils.image.ImageDownloadManager;

import java.lang.ref.WeakReference;

public class PreviewImageLoaderCallback implements LoaderManager.LoaderCallbacks<PreviewUrlResult> {

    private final WeakReference<FragmentActivity> contextRef;
    private final int channelId;

    private final WeakReference<ImageView> imageViewReference;

    public PreviewImageLoaderCallback(FragmentActivity context, int channelId, ImageView imageView) {
        this.contextRef = new WeakReference<>(context);
        this.channelId = channelId;
        this.imageViewReference = new WeakReference<>(imageView);
    }

    @Override
    public Loader<PreviewUrlResult> onCreateLoader(int i, Bundle bundle) {
        final Context context = contextRef.get();
        if (context != null) {
            return (Loader<PreviewUrlResult>) (Loader) new PreviewImageCheckerLoader(context, channelId);
        } else {
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<PreviewUrlResult> loader, PreviewUrlResult previewUrlResult) {
        //destroy this loader
        FragmentActivity context = contextRef.get();
        if (context != null && loader != null) {
            // Destroying the loader first means a later initLoader with the same id builds a new
            // loader instead of handing back this cached result.
            context.getSupportLoaderManager().destroyLoader(loader.getId());
        }

        // On a null or failed result nothing is shown, and the view keeps whatever it displayed
        // before.
        if (previewUrlResult != null && previewUrlResult.isSuccessful()) {
            ImageView imageView = imageViewReference.get();
            // Both weak references must still resolve; if the activity or the view has been
            // collected, the preview is skipped.
            if (imageView != null && context != null) {
                ImageDownloadManager.showPreview(context, imageView, previewUrlResult.getData());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<PreviewUrlResult> loader) {
    }
}
