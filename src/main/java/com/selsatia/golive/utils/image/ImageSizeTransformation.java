/*
 * Picasso Transformation that scales a bitmap down to a target width while keeping its aspect
 * ratio, recycling the source when a new bitmap is created. A width of 0, or one wider than the
 * source, passes the bitmap through unchanged.
 */
package com.selsatia.golive.utils.image;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class ImageSizeTransformation implements Transformation {

    private int mTargetWidth;

    public void setTargetSize(int targetWidth) {
        mTargetWidth = targetWidth;
    }

    public ImageSizeTransformation(int tw) {
        mTargetWidth = tw;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        if (mTargetWidth > source.getWidth() || mTargetWidth == 0) {
            return source;
        }

        double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
        // For example, target 320 with a 1280x720 source gives a ratio of 0.5625 and a height of
        // 180.
        int targetHeight = (int) (mTargetWidth * aspectRatio);
        if (targetHeight == 0) {
            return source;
        }
        Bitmap result = Bitmap.createScaledBitmap(source, mTargetWidth, targetHeight, false);
        if (result != source) {
            // Same bitmap is returned if sizes are the same
            source.recycle();
        }

        return result;
    }

    @Override
    public String key() {
        // The width is part of the key, so Picasso caches a separate result for each target width.
        return "transformation with mTargetWidth=" + mTargetWidth;
    }
}
