/*
 * Draws a three-page vertical pager of channel previews: slot 0 is the previous channel, 1 the
 * current and 2 the next. Each slot has a full-size preview image with a centered loading circle
 * and logo above it. setResources fills the slots from a wrapping channel list and waits for the
 * first layout if the views are not yet measured. move drags the pages by a finger delta, and up
 * snaps them with a 300 ms animation. When it ends, the listener receives -1, 0 or 1. Logos for
 * every channel are preloaded once per process, guarded by a static flag.
 */
package com.selsatia.golive.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selsatia.golive.App;
import com.selsatia.golive.R;
import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.LoadDataException;
import com.selsatia.golive.loader.PreviewLoader;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.utils.animation.SimpleAnimatorListener;
import com.selsatia.golive.utils.image.ImageDownloadManager;
import com.selsatia.golive.utils.image.ImageSizeTransformation;

import java.util.ArrayList;

public class FakePagerView extends FrameLayout {
    public static final int SIZE_OF_TOP_MARGIN_SLEEP_ZONE = 60;

    /**
     * Static, so the logo preload runs at most once per process across all pager instances. It is
     * set as soon as the task is started, not when the task finishes.
     */
    private static boolean isLogoCached;
    private ValueAnimator animator;
    private boolean availableToScroll;
    private ImageView[] images;
    private ImageView[] logosBackground;
    private ImageView[] logos;
    private OnPageChangedListener listener;
    /**
     * Both defaults are replaced in init by dimension resources. pageMargin is the gap between
     * stacked pages. changePageBack is how far short of the full height the current page may stop
     * and still count as moving back.
     */
    private int pageMargin = 10;
    private int changePageBack = 50;

    public FakePagerView(Context context) {
        super(context);
        init(context, null);
    }

    public FakePagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FakePagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Builds the three slots in the order image, logo background, logo, so the logo draws on top
     * of both. The first styleable attribute, if present, sets the logo's width and height.
     * Without it the logo wraps its content.
     */
    private void init(Context context, AttributeSet attrs) {
        int defaultSize = ViewGroup.LayoutParams.WRAP_CONTENT;

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FakePagerView, 0, 0);

            // getDimension returns pixels. WRAP_CONTENT (-2) is the fallback when the attribute is
            // absent.
            defaultSize = (int) a.getDimension(0, (float) defaultSize);

            a.recycle();
        }

        images = new ImageView[3];
        logosBackground = new ImageView[3];
        logos = new ImageView[3];

        for (int i = 0; i < 3; i++) {
            images[i] = createImageView(context);
            addView(images[i]);
            logosBackground[i] = createLogoBackgroundView(context);
            addView(logosBackground[i]);
            logos[i] = createLogoView(context, defaultSize);
            addView(logos[i]);
        }

        availableToScroll = true;

        final Resources resources = getResources();
        pageMargin = resources.getDimensionPixelSize(R.dimen.fake_pager_page_margin);
        changePageBack = resources.getDimensionPixelSize(R.dimen.fake_pager_choose_back_page_gap);
    }

    private ImageView createImageView(Context context) {
        ImageView result = new ImageView(context);

        result.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        result.setAdjustViewBounds(true);
        result.setScaleType(ImageView.ScaleType.CENTER_CROP);

        return result;
    }

    private ImageView createLogoBackgroundView(Context context) {
        ImageView result = new ImageView(context);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        result.setLayoutParams(params);

        result.setAdjustViewBounds(true);
        result.setScaleType(ImageView.ScaleType.FIT_XY);
        result.setImageResource(R.drawable.ic_loading_circle);

        return result;
    }

    private ImageView createLogoView(Context context, int logoSize) {
        ImageView result = new ImageView(context);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(logoSize, logoSize);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        result.setLayoutParams(params);

        result.setAdjustViewBounds(true);
        result.setScaleType(ImageView.ScaleType.FIT_CENTER);

        return result;
    }

    public void setListener(OnPageChangedListener listener) {
        this.listener = listener;
    }

    /**
     * A drag in progress is marked by availableToScroll being false, and up only acts while it is
     * false.
     */
    public void startScrolling() {
        availableToScroll = false;
    }

    public void stopScrolling() {
        availableToScroll = true;
    }

    public boolean isAvailableToScroll() {
        return availableToScroll;
    }

    /**
     * @param count    see {@link ArrayList#size()}
     * @param position current position
     * @param next     it will have one of these values:
     *                 if -1 - get previous position
     *                 if 0  - get current position
     *                 if 1  - get next position
     *                 <p/>
     *                 the previous position of '0' wraps around to the end of the list.
     */
    private int normalizeNextPosition(int count, int position, int next) {
        // Wraps in both directions. With count 5: position 0 and next -1 gives 4, position 3 and
        // next -1 gives 2, and position 4 and next 1 gives 0 through the modulo below. Count must
        // be above 0 whenever next is positive, since it is used as a divisor.
        if (next < 0) {
            if (position == 0) {
                return count + next;
            } else {
                int diff = position + next;
                if (diff < 0) {
                    return count + diff;
                } else {
                    return diff;
                }
            }
        } else if (next > 0) {
            return (position + next) % count;
        } else {
            return position;
        }
    }

    /**
     * Takes the channels before, at and after position, wrapping at both ends. With a single
     * channel, all three slots show it, since both neighbours normalize to 0. With an empty list
     * the ids stay 0 and the logo URLs stay null, and every slot is still given the placeholder
     * and those values.
     */
    public void setResources(ArrayList<Channel> channels, int position, final PreviewLoader previewsLoader) {
        //========================================================================================
        // Vars
        //========================================================================================
        int size = channels.size();
        final int[] channelIds = new int[3];
        final String[] channelLogoUrls = new String[3];

        if (size > 0) {
            Channel prev = channels.get(normalizeNextPosition(size, position, -1));
            channelIds[0] = prev.getId();
            channelLogoUrls[0] = prev.getLogoImageUrl();
            Channel current = channels.get(position);
            channelIds[1] = current.getId();
            channelLogoUrls[1] = current.getLogoImageUrl();
            Channel next = channels.get(normalizeNextPosition(size, position, 1));
            channelIds[2] = next.getId();
            channelLogoUrls[2] = next.getLogoImageUrl();
        }

        //========================================================================================
        // Do
        //========================================================================================
        final int imagesCount = images.length;
        // A width of 0 means no layout pass has happened yet. The logo width handed to the preload
        // would then be 0, so all loading is deferred to the first global layout.
        final boolean shouldWaitForMeasure = images.length > 0 && images[0].getWidth() == 0;//some time needed to images to get the right measurements

        if (shouldWaitForMeasure) {
            images[0].getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first, so the body runs only for the first layout pass.
                    images[0].getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    cacheChannelLogos(logos[0].getWidth());

                    for (int i = 0; i < imagesCount; i++) {
                        images[i].setImageResource(R.drawable.zapping_placeholder);

                        if (previewsLoader != null) {
                            previewsLoader.loadImagePreview(channelIds[i], images[i]);
                        }

                        ImageDownloadManager.showChannelLogo(getContext(), logos[i], channelLogoUrls[i]);
                    }
                }
            });
        } else {
            cacheChannelLogos(logos[0].getWidth());

            // Each page shows the placeholder first. The preview loader, when one is given, then
            // loads the channel preview for that image. The logo loads independently of the
            // preview.
            for (int i = 0; i < imagesCount; i++) {
                images[i].setImageResource(R.drawable.zapping_placeholder);

                if (previewsLoader != null) {
                    previewsLoader.loadImagePreview(channelIds[i], images[i]);
                }

                ImageDownloadManager.showChannelLogo(getContext(), logos[i], channelLogoUrls[i]);
            }
        }

        // Before the first layout, getWidth is 0 and onSizeChanged positions the pages instead.
        if (getWidth() > 0) {
            initPositions();
        }
    }

    /**
     * Starts a background preload of every channel's logo at the given width. Later calls return
     * at once because the static flag is set right after the task starts.
     */
    private void cacheChannelLogos(int logoWidth) {
        if (isLogoCached) {
            return;
        }

        new CacheLogosTask(logoWidth).execute();
        isLogoCached = true;
    }

    /**
     * A static nested class, so the background task holds no reference to the view. It fetches the
     * channel list with getChannels(false) and preloads each logo resized to the width. On
     * LoadDataException nothing is preloaded and isLogoCached is not reset, so there is no retry
     * in this process.
     */
    private static class CacheLogosTask extends AsyncTask<Void, Void, Void> {
        private int width;

        CacheLogosTask(int width) {
            this.width = width;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ArrayList<Channel> channels = DataManager.getInstance(App.getContext()).getChannels(false);
                final ImageSizeTransformation imageSizeTransformation = new ImageSizeTransformation(width);

                for (Channel channel : channels) {
                    final String url = channel.getLogoImageUrl();
                    ImageDownloadManager.preloadChannelLogo(App.getContext(), url, imageSizeTransformation);
                }
            } catch (LoadDataException e) {

            }

            return null;
        }
    }

    /**
     * Clears preview and logo drawables. The logo backgrounds keep their loading circle.
     */
    public void clearResources() {
        for (int i = 0, count = images.length; i < count; i++) {
            images[i].setImageDrawable(null);
            logos[i].setImageDrawable(null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        initPositions();
    }

    /**
     * Stacks the pages: previous one height plus margin above, current at 0, next one height plus
     * margin below. It then centers every logo and background on its page. With height 1000 and
     * margin 10 the pages sit at -1010, 0 and 1010.
     */
    private void initPositions() {
        if (images != null) {
            if (images[0] != null) {
                images[0].setY((-getHeight()) - pageMargin);
            }
            if (images[1] != null) {
                images[1].setY(0);
            }
            if (images[2] != null) {
                images[2].setY(getHeight() + pageMargin);
            }

            if (logosBackground != null) {
                for (int i = 0; i < 3; i++) {
                    logosBackground[i].setY(logoPosition(images[i], logosBackground[i]));
                }
            }

            if (logos != null) {
                for (int i = 0; i < 3; i++) {
                    logos[i].setY(logoPosition(images[i], logos[i]));
                }
            }
        }
    }

    /**
     * Page top plus half the page height, minus half the logo height. Both halves use integer
     * division, so odd heights round down. For a page at y 0 with height 1000 and a logo 101 tall,
     * the result is 500 - 50 = 450.
     */
    private float logoPosition(View view, View logo) {
        return view.getY() + (view.getHeight() / 2) - (logo.getHeight() / 2);
    }

    /**
     * Moves every page up by 1.3 times the finger delta, so pages travel faster than the finger. A
     * diff of 10 shifts each page up by 13 px, and a negative diff moves them down. It also marks
     * a drag as in progress.
     */
    public void move(int diff) {
        startScrolling();

        for (int i = 0, count = images.length; i < count; i++) {
            images[i].setY(images[i].getY() - (diff * 1.3f));
            logosBackground[i].setY(logoPosition(images[i], logosBackground[i]));
            logos[i].setY(logoPosition(images[i], logos[i]));
        }

        // Only the previous page is clamped at y 0. The current and next pages keep the unclamped
        // offset.
        if (images[0].getY() > 0) {
            images[0].setY(0);
            logosBackground[0].setY(logoPosition(images[0], logosBackground[0]));
            logos[0].setY(logoPosition(images[0], logos[0]));
        }
    }

    /**
     * Cancelling an Android animator still delivers onAnimationEnd, so the listener is told the
     * page change for wherever the pages stopped.
     */
    public void stopAnimator() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    /**
     * Returns at once unless a drag is in progress; otherwise it picks a snap target from the
     * current page's y. Below 60% of the height it snaps down to the back slot, height plus
     * margin. Above -40% of the height it snaps up to the next slot, minus height minus margin.
     * Anything else returns to 0. With height 1000 and margin 10: y 650 snaps to 1010, y -450 to
     * -1010, and y 200 to 0.
     */
    public void up() {
        if (isAvailableToScroll()) {
            return;
        }

        stopScrolling();

        final float currentY = images[1].getY();
        int position = 0;

        if (currentY > getHeight() * 0.6f) {
            position = getHeight() + pageMargin;
        } else if (currentY < -(getHeight() * 0.4f)) {
            position = -getHeight() - pageMargin;
        }

        animator = ValueAnimator.ofInt((int) currentY, position);
        animator.setDuration(300);
        animator.addListener(animatorListener);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (Integer) animation.getAnimatedValue();

                // Every frame derives all three pages from the animated current-page y, keeping
                // them one height plus margin apart, and recenters the logos.
                images[0].setY(animatedValue - pageMargin - getHeight());
                images[1].setY(animatedValue);
                images[2].setY(animatedValue + pageMargin + getHeight());

                for (int i = 0; i < 3; i++) {
                    logosBackground[i].setY(logoPosition(images[i], logosBackground[i]));
                }

                for (int i = 0; i < 3; i++) {
                    logos[i].setY(logoPosition(images[i], logos[i]));
                }
            }
        });
        animator.start();
    }

    /**
     * Maps the final current-page y to a page change. Above height minus changePageBack means
     * previous (-1), below 0 means next (1), and anything else means no change (0). With height
     * 1000 and gap 50: y 1010 gives -1, y -1010 gives 1, and y 0 gives 0. Listeners are removed
     * because up builds a new animator each time.
     */
    private SimpleAnimatorListener animatorListener = new SimpleAnimatorListener() {
        @Override
        public void onAnimationEnd(Animator animation) {
            animation.removeAllListeners();

            if (listener != null) {
                if (images != null && images[1] != null) {
                    float y = images[1].getY();
                    if (y > getHeight() - changePageBack) {
                        listener.onPageChanged(-1);
                    } else if (y < 0) {
                        listener.onPageChanged(1);
                    } else {
                        listener.onPageChanged(0);
                    }
                } else {
                    listener.onPageChanged(0);
                }
            }
        }
    };

    /**
     * diff is -1 for the previous channel, 1 for the next and 0 for staying on the current one.
     */
    public interface OnPageChangedListener {
        void onPageChanged(int diff);
    }
}
