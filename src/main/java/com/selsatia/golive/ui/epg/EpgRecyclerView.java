package com.selsatia.golive.ui.epg;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.selsatia.golive.R;

/**
 * The RecyclerView of the Program Guide. Besides scrolling, it turns a two-finger pinch into a
 * timeline zoom of its {@link EpgLayoutManager}, and it answers focus questions for D-pad
 * navigation.
 */
public class EpgRecyclerView extends RecyclerView {

    /**
     * Told when a pinch starts and ends, so scrolling can be blocked meanwhile.
     */
    public interface OnScaleGestureListener {
        void onScaleBegin();

        void onScaleEnd();
    }

    private ScaleGestureDetector scaleGestureDetector;
    private OnScaleGestureListener onScaleGestureListener;

    /**
     * Where the two fingers were at the previous scale step; the times under these x positions
     * are pinned to the fingers' new x positions.
     */
    private float previousLeftX;
    private float previousRightX;

    public EpgRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public EpgRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EpgRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                previousLeftX = getLeftX(detector);
                previousRightX = getRightX(detector);
                if (onScaleGestureListener != null) {
                    onScaleGestureListener.onScaleBegin();
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float leftX = getLeftX(detector);
                float rightX = getRightX(detector);
                // Fingers (nearly) above each other give no horizontal span to zoom by.
                if (rightX - leftX < 1 || previousRightX - previousLeftX < 1) {
                    return false;
                }
                LayoutManager layoutManager = getLayoutManager();
                if (layoutManager instanceof EpgLayoutManager) {
                    ((EpgLayoutManager) layoutManager).setTimelineZoom(leftX, rightX, previousLeftX, previousRightX);
                }
                previousLeftX = leftX;
                previousRightX = rightX;
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (onScaleGestureListener != null) {
                    onScaleGestureListener.onScaleEnd();
                }
            }
        });
        // Only a two-finger pinch zooms; a double tap and drag is left to the cells.
        scaleGestureDetector.setQuickScaleEnabled(false);
    }

    private static float getLeftX(ScaleGestureDetector detector) {
        return detector.getFocusX() - detector.getCurrentSpanX() / 2;
    }

    private static float getRightX(ScaleGestureDetector detector) {
        return detector.getFocusX() + detector.getCurrentSpanX() / 2;
    }

    public void setOnScaleGestureListener(OnScaleGestureListener onScaleGestureListener) {
        this.onScaleGestureListener = onScaleGestureListener;
    }

    /**
     * Every event passes the pinch detector once, including those later delivered to the cells,
     * which take the touches that start on them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        scaleGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns whether the focused child is a program cell (see EpgAdapter's view type tags).
     */
    public boolean isEpgProgramItemFocused() {
        View focusedChild = getFocusedChild();
        if (focusedChild == null) {
            return false;
        }
        Object viewType = focusedChild.getTag(R.id.epg_item_view_type);
        return viewType instanceof Integer && (Integer) viewType == EpgProvider.VIEW_TYPE_PROGRAM;
    }

    /**
     * Moves focus to the "jump to now" control of the header, when the header is laid out.
     */
    public void requestJumpToNowViewFocus() {
        View jumpToNowView = findViewById(R.id.vg_jump_to_now);
        if (jumpToNowView != null) {
            jumpToNowView.requestFocus();
        }
    }
}
