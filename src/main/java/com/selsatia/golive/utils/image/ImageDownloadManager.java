/*
 * Loads images into ImageViews through Picasso, with two routes. Channel logos, previews and
 * search thumbnails go through the shared default instance in showImage. Scrub thumbnails go
 * through a separate, lazily built instance in showThumbImage, and every one of them carries
 * SCRUB_TAG so they can be cancelled as a group. Logo URLs that are inline PNG data URIs skip
 * Picasso and are decoded straight into a bitmap. Each display method passes the view's width to
 * ImageSizeTransformation, so downloaded bitmaps are scaled down to fit it.
 */
package com.selsatia.golive.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.selsatia.golive.App;
import com.selsatia.golive.R;
import com.selsatia.golive.loader.ScrubLoader;
import com.selsatia.golive.model.Thumb;
import com.selsatia.golive.utils.Log;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

public class ImageDownloadManager {

    private static final String TAG = ImageDownloadManager.class.getSimpleName();

    /**
     * Built on first use by getPicassoForThumbs and then reused, so that scrub requests live apart
     * from the default Picasso instance.
     */
    private static Picasso picassoForThumbs;

    /**
     * Attached to every request made by showThumb, which lets cancelThumbRequests cancel all of
     * them in one call.
     */
    private static final String SCRUB_TAG = "scrub";

    /**
     * Throwing here means the class cannot be instantiated, even through reflection.
     */
    private ImageDownloadManager() {
        throw new IllegalAccessError("Utility class");
    }

    /**
     * Matches only the exact PNG data-URI prefix, so other image types fall through to the URL
     * path, and a null url yields false.
     */
    private static boolean isBase64ImageContent(String url) {
        final String CONTENT_BASE64_START = "data:image/png;base64,";
        return ((url != null) && (url.startsWith(CONTENT_BASE64_START)));
    }

    private static void showBase64Image(String url, ImageView imageView) {
        final String CONTENT_BASE64_START = "data:image/png;base64,";
        // Starts empty so that if decoding throws, decodeByteArray gets zero bytes and returns
        // null, and the view keeps its current image.
        byte[] imageData = new byte[0];
        try {
            // Decodes only the Base64 payload that follows the data-URI prefix.
            imageData = Base64.decode(url.substring(CONTENT_BASE64_START.length()), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "#showBase64Image() -> Error while Base64 decode, e: ", e);
        }
        Bitmap decodedByte = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        if (decodedByte != null) {
            imageView.setImageBitmap(decodedByte);
        }
    }

    /**
     * A resource id greater than 0 is used as the placeholder or error image. For 0 or less, the
     * view's current drawable is reused instead, so the view does not blank while loading or after
     * a failure. For example, showPreview passes 0 and 0, so the previous frame stays visible.
     */
    private static void showImage(Context context,
                                  ImageView imageView,
                                  int placeHolder,
                                  int error,
                                  String url,
                                  boolean skipMemoryCache,
                                  Transformation transformation) {
        Log.d(TAG, "#showImage(..) url = " + url);
        if (context == null || imageView == null) {
            Log.w(TAG, "#showImage(..) failed: (imageView||context) == null");
            return;
        }
        // URLUtil.isValidUrl rejects null and malformed strings. In that case the placeholder
        // resource, or else the current drawable, is shown and no request is made.
        if (!URLUtil.isValidUrl(url)) {
            Log.w(TAG, "#showImage(..) failed: url is invalid");
            imageView.setImageDrawable(placeHolder > 0 ? ContextCompat.getDrawable(context, placeHolder) :
                    imageView.getDrawable());
            return; // no need to call Picasso if url is invalid
        }

        Picasso instance = Picasso.get();
        RequestCreator loader = instance.load(url);
        if (transformation != null) {
            loader.transform(transformation);
        }
        if (placeHolder > 0) {
            loader.placeholder(placeHolder);
        } else {
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                loader.placeholder(drawable);
            }
        }
        if (error > 0) {
            loader.error(error);
        } else {
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                loader.error(drawable);
            }
        }
        // Memory cache is neither read nor written, so each preview is decoded anew instead of
        // being served from memory.
        if (skipMemoryCache) {
            loader.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE); // skip memory-cache for preview
        }

        // Picasso cancels any earlier request bound to this same view before starting this
        // asynchronous load.
        loader.into(imageView);

    }

    /**
     * Warms Picasso's cache with fetch() and binds no target. Data URIs are skipped because there
     * is nothing to download. The cached entry has no transformation applied, so it is stored
     * under a different key than transformed display requests.
     */
    public static void preloadChannelLogo(Context context, String url) {

        if (isBase64ImageContent(url)) return;

        if ((context == null) || (!URLUtil.isValidUrl(url))) {
            Log.w(TAG, "showImage(..) failed: context == null OR url is invalid");
            return; // no need to call Picasso if url is invalid
        }
        // Get a Picasso instance
        Picasso instance = Picasso.get();
        // Creates a RequestCreator to load the desired image with no transformation
        RequestCreator loader = instance.load(url);
        //to preload image into cache

        loader.fetch();
    }

    /**
     * Same as the overload above, but applies the given transformation, so the cached entry
     * matches display requests that use a transformation with the same key.
     */
    public static void preloadChannelLogo(Context context, String url,Transformation transformation) {

        if (isBase64ImageContent(url)) return;

        if ((context == null) || (!URLUtil.isValidUrl(url))) {
            Log.w(TAG, "showImage(..) failed: context == null OR url is invalid");
            return; // no need to call Picasso if url is invalid
        }
        // Get a Picasso instance
        Picasso instance = Picasso.get();
        // Creates a RequestCreator to load the desired image
        RequestCreator loader = instance.load(url);
        //to preload transformed image into cache
        loader.transform(transformation).fetch();
    }

    /**
     * If the view has not been laid out yet, getWidth() is 0, and ImageSizeTransformation then
     * returns the source unscaled.
     */
    public static void showChannelLogo(Context context, ImageView imageView, String url) {
        if (isBase64ImageContent(url)) {
            showBase64Image(url, imageView);
        } else {
            showImage(context, imageView, R.drawable.ic_login_logo, R.drawable.ic_login_logo, url,
                    false,new ImageSizeTransformation(imageView.getWidth()));
        }

    }

    /**
     * Same flow as showChannelLogo, but with a transparent color resource as placeholder and
     * error, so nothing is drawn until the logo arrives.
     */
    public static void showChannelLogoWithTransparent(Context context, ImageView imageView, String url) {
        if (isBase64ImageContent(url)) {
            showBase64Image(url, imageView);
        } else {
            showImage(context, imageView, android.R.color.transparent, android.R.color.transparent, url,
                    false, new ImageSizeTransformation(imageView.getWidth()));
        }

    }

    /**
     * Passing 0 for both images keeps the current drawable during the load, and true bypasses the
     * memory cache.
     */
    public static void showPreview(Context context, ImageView imageView, String url) {
        showImage(context, imageView, 0, 0, url, true,
                new ImageSizeTransformation(imageView.getWidth()));
    }

    public static void showSearchThumb(Context context, ImageView imageView, String url) {
        showImage(context, imageView, android.R.color.transparent, android.R.color.transparent, url, false,
                new ImageSizeTransformation(imageView.getWidth()));
    }

    /**
     * Double-checked locking keeps two threads from each building a Picasso instance on first use.
     */
    private static Picasso getPicassoForThumbs() {
        if (picassoForThumbs == null) {
            synchronized (ImageDownloadManager.class) {
                if (picassoForThumbs == null) {
                    picassoForThumbs = new Picasso.Builder(App.getContext()).build();
                }
            }
        }
        return picassoForThumbs;
    }

    /**
     * Unlike showImage, an invalid URL leaves the view untouched. The only placeholder and error
     * image is the view's current drawable, when it has one.
     */
    private static void showThumbImage(Context context,
                                       ImageView imageView,
                                       String url,
                                       Transformation transformation,
                                       Callback onLoadListener,
                                       Object tag) {
        Log.d(TAG, "#showThumbImage(..) url = " + url);
        if (context == null || imageView == null) {
            Log.w(TAG, "#showThumbImage(..) failed: (imageView||context) == null");
            return;
        }
        if (!URLUtil.isValidUrl(url)) {
            Log.w(TAG, "#showThumbImage(..) failed: url is invalid");
            return; // no need to call Picasso if url is invalid
        }

        RequestCreator loader = getPicassoForThumbs().load(url);
        if (tag != null) {
            loader.tag(tag);
        }
        if (transformation != null) {
            loader.transform(transformation);
        }

        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            loader.placeholder(drawable);
        }
        if (drawable != null) {
            loader.error(drawable);
        }

        // With a callback, the caller learns when the load finishes, which the zoom path uses to
        // repaint on failure.
        if (onLoadListener == null) {
            loader.into(imageView);
        } else {
            loader.into(imageView, onLoadListener);
        }
    }

    /**
     * Non-zoom thumbnails record the thumb time in the view tag and are scaled to the
     * layout-params width, which is already set before layout. Zoom thumbnails are blacked out
     * first, and only the center one gets the time tag. A callback then repaints black on error,
     * so a failed zoom image never shows stale content.
     */
    public static void showThumb(Context context, final ImageView imageView, @NonNull Thumb thumb, ScrubLoader.ScrubType scrubType) {
        if (!scrubType.isZoom()) {
            imageView.setTag(R.id.image_view_thumb_time, thumb.getTime());
            showThumbImage(context, imageView, thumb.url, new ImageSizeTransformation(imageView.getLayoutParams().width), null, SCRUB_TAG);
        } else {
            if (scrubType == ScrubLoader.ScrubType.ZOOM_CENTER) {
                imageView.setTag(R.id.image_view_thumb_time, thumb.getTime());
                showLoadingAnimation(imageView);
            } else {
                imageView.setImageResource(android.R.color.black);
            }
            com.squareup.picasso.Callback onLoadListener = new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    clearLoadingAnimation(imageView);
                }

                @Override
                public void onError(Exception e) {
                    clearLoadingAnimation(imageView);
                    imageView.setImageResource(android.R.color.black); // needed for any case
                }
            };
            showThumbImage(context, imageView, thumb.url, new ImageSizeTransformation(imageView.getWidth()),
                    onLoadListener, SCRUB_TAG);
        }
    }

    /**
     * Cancels every pending request tagged with SCRUB_TAG on the thumb instance, building that
     * instance first if it does not exist yet.
     */
    public static void cancelThumbRequests () {
        getPicassoForThumbs().cancelTag(SCRUB_TAG);
    }

    /**
     * Fills the view with black rather than running an animation.
     */
    public static void showLoadingAnimation(ImageView imageView) {
        imageView.setImageResource(android.R.color.black);
    }

    public static void clearLoadingAnimation(ImageView imageView) {
    }

}
