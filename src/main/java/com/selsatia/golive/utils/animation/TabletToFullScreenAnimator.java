package com.selsatia.golive.utils.animation;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selsatia.golive.App;

/**
 * Use this class as Property Animator to animate view from smallest to full screen mode.
 * Value of resize start from view width and height of the view. Use the "widthFirst"
 * parameter to choose which dimension follows the animated value directly.
 */
public class TabletToFullScreenAnimator implements ValueAnimator.AnimatorUpdateListener {
    private final View viewToScale;
    private final View parentView;
    private final LinearLayout channelsListContainer;
    private final float startX;
    private final float startY;
    private final float scaleWidth;
    private final float scaleHeight;
    private final int startWidth;
    private final int startHeight;

    /**
     * @param widthFirst           if view should be scaled by width first
     * @param viewToScale          view thats is scaled proportionally
     * @param parentView           parent view of scaled view
     * @param channelsListContainer list for channel selection moved along with the scaled view
     */
    public TabletToFullScreenAnimator(boolean widthFirst, View viewToScale,
                                      View parentView, LinearLayout channelsListContainer) {
        // Start size and position are taken at construction, so the view must already be laid out.
        startWidth = viewToScale.getWidth();
        startHeight = viewToScale.getHeight();
        startX = viewToScale.getX();
        startY = viewToScale.getY();

        this.viewToScale = viewToScale;
        this.parentView = parentView;
        this.channelsListContainer = channelsListContainer;

        // The usable height excludes the navigation bar padding.
        int parentHeight = parentView.getHeight() - App.getNavigationBarPadding();

        // The leading dimension grows 1 px per animated unit and the other grows in proportion.
        // E.g. parent 1000x600, view 500x300, widthFirst gives scaleHeight 300 / 500 = 0.6.
        if (widthFirst) {
            scaleHeight = (float) (parentHeight - viewToScale.getHeight())
                    / (parentView.getWidth() - viewToScale.getWidth());
            scaleWidth = 1.0f;
        } else {
            scaleWidth = (float) (parentView.getWidth() - viewToScale.getWidth())
                    / (parentHeight - viewToScale.getHeight());
            scaleHeight = 1.0f;
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The animator must produce Integer values (ValueAnimator.ofInt), or this cast throws.
        int animatedValue = (int) valueAnimator.getAnimatedValue();

        int startWidth = viewToScale.getWidth();
        ViewGroup.LayoutParams layoutParams = viewToScale.getLayoutParams();
        // Growth is measured from the size captured at construction and capped at the parent size.
        layoutParams.width = this.startWidth + (int) (scaleWidth * animatedValue);
        if (layoutParams.width > parentView.getWidth()) {
            layoutParams.width = parentView.getWidth();
        }
        layoutParams.height = startHeight + (int) (scaleHeight * animatedValue);
        if (layoutParams.height > parentView.getHeight()) {
            layoutParams.height = parentView.getHeight();
        }
        viewToScale.setLayoutParams(layoutParams);

        int startPosX = (int) viewToScale.getX();
        // Moves left by half the growth so the view grows about its centre, stopping at 0.
        int newX = (int) startX - (int) (scaleWidth * animatedValue) / 2;
        if (newX < 0) {
            newX = 0;
        }
        viewToScale.setX(newX);

        int newY = (int) startY - (int) (animatedValue * scaleHeight) / 2;
        if (newY < 0) {
            newY = 0;
        }
        viewToScale.setY(newY);

        // Moves the list by this frame's width gain minus the left shift, so it follows the view's
        // right edge.
        channelsListContainer.setX(channelsListContainer.getX() +
                (layoutParams.width - startWidth) - (startPosX - newX));
    }
}
