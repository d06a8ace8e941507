package com.selsatia.golive.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selsatia.golive.adapter.SwapableElementsAdapter;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.animation.SimpleAnimatorListener;

/**
 * A ListView whose rows can be reordered by dragging. A long press on a row lifts a picture of it
 * (the row itself is hidden); while the finger moves the picture follows it, and each time it
 * passes the middle of the row above or below, the two items are swapped in the adapter
 * (SwapableElementsAdapter) and the adapter is notified. Near the top or bottom edge the list
 * scrolls. On release the picture settles into the row's new place.
 * <p>
 * The adapter must have stable ids (getItemId follows the item, not the position) and implement
 * SwapableElementsAdapter; the checked item follows its id through the swaps.
 * <p>
 * OnReorderListener is told when a drag starts, and when it ends: completed if at least one swap
 * was made, canceled otherwise. Overscroll by touch at either end is reported to the
 * OnOverscrollListener.
 */
public class DynamicListView extends ListView {

    private static final String TAG = DynamicListView.class.getSimpleName();

    private static final long INVALID_ID = -1;
    private static final int INVALID_POINTER_ID = -1;

    private static final int MOVE_DURATION = 150;
    private static final int AUTO_SCROLL_DELAY = 16;
    /**
     * List scroll step per frame while a dragged row touches an edge, in dp.
     */
    private static final int SMOOTH_SCROLL_AMOUNT_AT_EDGE = 15;

    public interface OnReorderListener {
        void onReorderStarted();

        void onReorderCompleted();

        void onReorderCanceled();
    }

    public interface OnOverscrollListener {
        /**
         * @param distance overscroll in pixels: negative when pulled down past the top, positive
         *                 when pushed up past the bottom
         */
        void onOverscroll(int distance);
    }

    private OnReorderListener reorderListener;
    private OnOverscrollListener overscrollListener;
    private OnScrollListener externalScrollListener;

    private int touchSlop;
    private int smoothScrollAmountAtEdge;

    // Long press detection.
    private float downX, downY;
    private boolean longPressPending;

    // Drag state.
    private boolean cellIsMobile;
    private boolean swapped;
    private int activePointerId = INVALID_POINTER_ID;
    private int dragDownY;
    private int lastEventY;
    private int totalOffset;
    private long mobileItemId = INVALID_ID;
    private long aboveItemId = INVALID_ID;
    private long belowItemId = INVALID_ID;
    private BitmapDrawable hoverCell;
    private Rect hoverCellOriginalBounds;
    private Rect hoverCellCurrentBounds;
    private ValueAnimator dropAnimator;
    private boolean autoScrolling;

    public DynamicListView(Context context) {
        super(context);
        init(context);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        smoothScrollAmountAtEdge = (int) (SMOOTH_SCROLL_AMOUNT_AT_EDGE * context.getResources().getDisplayMetrics().density);
        super.setOnScrollListener(scrollListener);
    }

    public void setReorderListener(OnReorderListener reorderListener) {
        this.reorderListener = reorderListener;
    }

    public void setOverscrollListener(OnOverscrollListener overscrollListener) {
        this.overscrollListener = overscrollListener;
    }

    /**
     * The list keeps its own scroll listener (it hides the dragged row in rows scrolled in), so the
     * given listener is called from it; null removes it.
     */
    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        externalScrollListener = listener;
    }

    /**
     * @return the visible row showing the item with this id, or null when none is visible
     */
    public View getViewForID(long itemId) {
        ListAdapter adapter = getAdapter();
        if (adapter == null) {
            return null;
        }
        int firstVisiblePosition = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            int position = firstVisiblePosition + i;
            if (position < adapter.getCount() && adapter.getItemId(position) == itemId) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private int getPositionForID(long itemId) {
        ListAdapter adapter = getAdapter();
        if (adapter != null) {
            for (int position = 0; position < adapter.getCount(); position++) {
                if (adapter.getItemId(position) == itemId) {
                    return position;
                }
            }
        }
        return INVALID_POSITION;
    }

    // Touch handling

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (cellIsMobile) {
            handleDragEvent(event);
            return true;
        }
        if (dropAnimator != null) {
            // The dragged row is still settling; touches wait for it.
            return true;
        }
        trackLongPress(event);
        return super.dispatchTouchEvent(event);
    }

    private void trackLongPress(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                activePointerId = event.getPointerId(0);
                cancelPendingLongPress();
                if (isEnabled() && getAdapter() instanceof SwapableElementsAdapter) {
                    longPressPending = true;
                    postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (longPressPending) {
                    int index = event.findPointerIndex(activePointerId);
                    if (index < 0 || Math.abs(event.getY(index) - downY) > touchSlop
                            || Math.abs(event.getX(index) - downX) > touchSlop) {
                        cancelPendingLongPress();
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cancelPendingLongPress();
                break;
        }
    }

    private void cancelPendingLongPress() {
        longPressPending = false;
        removeCallbacks(longPressRunnable);
    }

    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (longPressPending) {
                longPressPending = false;
                startDrag();
            }
        }
    };

    private void startDrag() {
        int position = pointToPosition((int) downX, (int) downY);
        if (position == INVALID_POSITION) {
            return;
        }
        View selectedView = getChildAt(position - getFirstVisiblePosition());
        if (selectedView == null || selectedView.getWidth() <= 0 || selectedView.getHeight() <= 0) {
            return;
        }
        long itemId = getAdapter().getItemId(position);
        if (itemId == INVALID_ID) {
            return;
        }

        // The rows and the list itself forget the touch (no click, no pressed state, no scroll).
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, downX, downY, 0);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();

        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }

        mobileItemId = itemId;
        totalOffset = 0;
        dragDownY = (int) downY;
        lastEventY = dragDownY;
        swapped = false;
        hoverCell = createHoverCell(selectedView);
        selectedView.setVisibility(INVISIBLE);
        cellIsMobile = true;
        updateNeighborIds(position);
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        invalidate();

        Log.d(TAG, "reorder started; position = " + position + ", id = " + itemId);
        if (reorderListener != null) {
            reorderListener.onReorderStarted();
        }
    }

    private void handleDragEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointerId);
                if (index < 0) {
                    break;
                }
                lastEventY = (int) event.getY(index);
                int deltaY = lastEventY - dragDownY;
                hoverCellCurrentBounds.offsetTo(hoverCellOriginalBounds.left,
                        hoverCellOriginalBounds.top + deltaY + totalOffset);
                hoverCell.setBounds(hoverCellCurrentBounds);
                invalidate();

                handleCellSwitch();
                startAutoScroll();
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerId(event.getActionIndex()) == activePointerId) {
                    endDrag();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
    }

    private BitmapDrawable createHoverCell(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        hoverCellOriginalBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        hoverCellCurrentBounds = new Rect(hoverCellOriginalBounds);
        drawable.setBounds(hoverCellCurrentBounds);
        return drawable;
    }

    private void updateNeighborIds(int mobilePosition) {
        ListAdapter adapter = getAdapter();
        aboveItemId = mobilePosition - 1 >= 0 ? adapter.getItemId(mobilePosition - 1) : INVALID_ID;
        belowItemId = mobilePosition + 1 < adapter.getCount() ? adapter.getItemId(mobilePosition + 1) : INVALID_ID;
    }

    /**
     * Swaps the dragged item with its neighbour once the dragged row passes the middle of the
     * neighbour's row, then slides the neighbour's row from its old place into the new one.
     */
    private void handleCellSwitch() {
        final int deltaY = lastEventY - dragDownY;
        int hoverTop = hoverCellOriginalBounds.top + totalOffset + deltaY;
        int hoverBottom = hoverTop + hoverCellOriginalBounds.height();

        View belowView = getViewForID(belowItemId);
        View aboveView = getViewForID(aboveItemId);

        boolean isBelow = belowView != null && hoverBottom > (belowView.getTop() + belowView.getBottom()) / 2;
        boolean isAbove = aboveView != null && hoverTop < (aboveView.getTop() + aboveView.getBottom()) / 2;
        if (!isBelow && !isAbove) {
            return;
        }

        final long switchItemId = isBelow ? belowItemId : aboveItemId;
        View switchView = isBelow ? belowView : aboveView;
        int mobilePosition = getPositionForID(mobileItemId);
        int switchPosition = getPositionForID(switchItemId);
        if (mobilePosition == INVALID_POSITION || switchPosition == INVALID_POSITION) {
            return;
        }

        ListAdapter adapter = getAdapter();
        ((SwapableElementsAdapter) adapter).swapElements(mobilePosition, switchPosition);
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
        swapped = true;

        // The drag goes on from here; the distance moved so far is kept in totalOffset.
        dragDownY = lastEventY;
        totalOffset += deltaY;
        updateNeighborIds(switchPosition);

        final int switchViewStartTop = switchView.getTop();
        final ViewTreeObserver observer = getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                observer.removeOnPreDrawListener(this);
                View view = getViewForID(switchItemId);
                if (view != null) {
                    view.setTranslationY(switchViewStartTop - view.getTop());
                    view.animate().translationY(0).setDuration(MOVE_DURATION).start();
                }
                return true;
            }
        });
    }

    private void startAutoScroll() {
        if (!autoScrolling) {
            autoScrolling = true;
            post(autoScrollRunnable);
        }
    }

    private final Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (cellIsMobile && scrollAtEdge()) {
                handleCellSwitch();
                postDelayed(this, AUTO_SCROLL_DELAY);
            } else {
                autoScrolling = false;
            }
        }
    };

    /**
     * Scrolls one step when the dragged row touches the top or the bottom and the list can scroll
     * that way.
     *
     * @return whether it scrolled
     */
    private boolean scrollAtEdge() {
        if (hoverCellCurrentBounds.top <= 0 && canScrollList(-1)) {
            scrollListBy(-smoothScrollAmountAtEdge);
            return true;
        }
        if (hoverCellCurrentBounds.bottom >= getHeight() && canScrollList(1)) {
            scrollListBy(smoothScrollAmountAtEdge);
            return true;
        }
        return false;
    }

    /**
     * Lets the dragged row settle into its place, then ends the reorder.
     */
    private void endDrag() {
        cellIsMobile = false;
        autoScrolling = false;
        removeCallbacks(autoScrollRunnable);
        activePointerId = INVALID_POINTER_ID;

        View mobileView = getViewForID(mobileItemId);
        if (mobileView == null || hoverCell == null) {
            finishDrag();
            return;
        }
        dropAnimator = ValueAnimator.ofInt(hoverCellCurrentBounds.top, mobileView.getTop());
        dropAnimator.setDuration(MOVE_DURATION);
        dropAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                hoverCellCurrentBounds.offsetTo(hoverCellCurrentBounds.left, (int) animation.getAnimatedValue());
                hoverCell.setBounds(hoverCellCurrentBounds);
                invalidate();
            }
        });
        dropAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                dropAnimator = null;
                finishDrag();
            }
        });
        dropAnimator.start();
    }

    private void finishDrag() {
        mobileItemId = INVALID_ID;
        aboveItemId = INVALID_ID;
        belowItemId = INVALID_ID;
        hoverCell = null;
        updateMobileViewVisibility();
        invalidate();

        Log.d(TAG, "reorder ended; swapped = " + swapped);
        if (reorderListener != null) {
            if (swapped) {
                reorderListener.onReorderCompleted();
            } else {
                reorderListener.onReorderCanceled();
            }
        }
    }

    /**
     * Hides the row that shows the dragged item and shows every other row, since rows are reused
     * for other items when the list is laid out again or scrolled.
     */
    private void updateMobileViewVisibility() {
        ListAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        int firstVisiblePosition = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            int position = firstVisiblePosition + i;
            boolean isMobile = mobileItemId != INVALID_ID && position < adapter.getCount()
                    && adapter.getItemId(position) == mobileItemId;
            View child = getChildAt(i);
            int visibility = isMobile ? INVISIBLE : VISIBLE;
            if (child.getVisibility() != visibility) {
                child.setVisibility(visibility);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelPendingLongPress();
        removeCallbacks(autoScrollRunnable);
        autoScrolling = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (hoverCell != null) {
            updateMobileViewVisibility();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (hoverCell != null) {
            hoverCell.draw(canvas);
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (isTouchEvent && deltaY != 0 && !cellIsMobile && overscrollListener != null) {
            overscrollListener.onOverscroll(deltaY);
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    private final OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (externalScrollListener != null) {
                externalScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (hoverCell != null) {
                updateMobileViewVisibility();
            }
            if (externalScrollListener != null) {
                externalScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    };
}
