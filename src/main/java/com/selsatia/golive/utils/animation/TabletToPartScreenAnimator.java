package com.selsatia.golive.utils.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Use this class as AnimatorUpdateListener and AnimatorListener of a ValueAnimator to scale a view
 * down from its current size to the given minimal size. Use the "widthFirst" parameter to choose
 * which dimension follows the animated value directly. When the animation ends the view and the
 * channels list are placed at their end positions.
 */
public class TabletToPartScreenAnimator extends SimpleAnimatorListener
        implements ValueAnimator.AnimatorUpdateListener {
    private final View viewToScale;
    private final LinearLayout channelsListContainer;
    private final float scaleWidth;
    private final float scaleHeight;
    private final int startWidth;
    private final int startHeight;
    private final float endX;
    private final float endY;
    private final int minWidth;
    private final int minHeight;
    private final int channelsListEndX;

    /**
     * @param widthFirst           if view should be scaled by width first
     * @param viewToScale          view thats is scaled proportionally
     * @param channelsListContainer list for channel selection moved along with the scaled view
     * @param minWidth             end scaled view width
     * @param minHeight            end scaled view height
     * @param endX                 view x position after scale
     * @param endY                 view y position after scale
     * @param channelsListEndX     channels list x position after scale
     */
    public TabletToPartScreenAnimator(boolean widthFirst, View viewToScale, LinearLayout channelsListContainer,
                                      int minWidth, int minHeight, float endX, float endY, int channelsListEndX) {
        this.endX = endX;
        this.endY = endY;
        this.channelsListEndX = channelsListEndX;
        this.viewToScale = viewToScale;
        this.channelsListContainer = channelsListContainer;
        this.minWidth = minWidth;
        this.minHeight = minHeight;

        startWidth = viewToScale.getWidth();
        startHeight = viewToScale.getHeight();

        if (widthFirst) {
            // abs keeps the ratio positive, since shrinking gives negative differences. E.g.
            // 1000x600 to 400x240, widthFirst gives 360 / 600 = 0.6.
            scaleHeight = Math.abs((float) (minHeight - viewToScale.getHeight()) / (minWidth - viewToScale.getWidth()));
            scaleWidth = 1.0f;
        } else {
            scaleWidth = Math.abs((float) (minWidth - viewToScale.getWidth()) / (minHeight - viewToScale.getHeight()));
            scaleHeight = 1.0f;
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The animator must produce Integer values, or this cast throws.
        int animatedValue = (int) valueAnimator.getAnimatedValue();

        int startWidth = viewToScale.getWidth();
        ViewGroup.LayoutParams layoutParams = viewToScale.getLayoutParams();
        // Shrinks from the captured size and never goes below minWidth or minHeight.
        layoutParams.width = this.startWidth - (int) (scaleWidth * animatedValue);
        if (layoutParams.width < minWidth) {
            layoutParams.width = minWidth;
        }
        layoutParams.height = this.startHeight - (int) (scaleHeight * animatedValue);
        if (layoutParams.height < minHeight) {
            layoutParams.height = minHeight;
        }
        viewToScale.setLayoutParams(layoutParams);

        int startPosX = (int) viewToScale.getX();
        int newX = startPosX;
        // X is moved only while the view is left of endX, and never past endX.
        if (startPosX < endX) {
            newX = (int) endX - (int) (scaleWidth * animatedValue) / 2;
            if (newX > endX) {
                newX = (int) endX;
            }
            viewToScale.setX(newX);
        }

        int startPosY = (int) viewToScale.getY();
        // Y follows the same rule against endY.
        if (startPosY < endY) {
            int newY = (int) endY - (int) (animatedValue * scaleHeight) / 2;
            if (newY > endY) {
                newY = (int) endY;
            }
            viewToScale.setY(newY);
        }

        // Once the width reaches its minimum, the list snaps to its final x. Otherwise it moves by
        // the width lost this frame plus the view's x shift.
        if (layoutParams.width == minWidth) {
            channelsListContainer.setX(channelsListEndX);
        } else {
            channelsListContainer.setX(channelsListContainer.getX() -
                    (startWidth - layoutParams.width) + (newX - startPosX));
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Snaps to the exact end positions, so rounding or clamping in the last frame leaves no
        // offset. Animator also calls this after cancel().
        viewToScale.setX(endX);
        viewToScale.setY(endY);
        channelsListContainer.setX(channelsListEndX);
    }
}
