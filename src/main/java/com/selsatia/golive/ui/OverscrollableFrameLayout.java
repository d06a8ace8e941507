/*
 * Reveals a header view above a list when the list overscrolls, and slides it away again. After
 * inflation the layout finds both children by XML-supplied ids; if the list is a DynamicListView,
 * it registers as that list's overscroll and scroll listener. onOverscroll moves the header by
 * half the overscroll distance and turns on touch tracking, so upward drags push the header back.
 * Releasing the finger or the list going idle animates the header to its hidden position. The list
 * is always placed directly below the header's bottom edge.
 */
package com.selsatia.golive.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.selsatia.golive.R;

public class OverscrollableFrameLayout extends FrameLayout implements DynamicListView.OnOverscrollListener, ValueAnimator.AnimatorUpdateListener {
    /**
     * Set by onOverscroll. It is cleared when the header reaches the hidden position or the
     * gesture ends. While false, onTouchEvent returns false for every event.
     */
    private volatile boolean overscrollEnabled;
    private float lastTouchY;

    private View overscrollView;
    private View scrollView;
    private ValueAnimator hideOverscrollViewAnimator;

    private final static int HIDE_OVERSCROLL_VIEW_DURATION = 150;
    /**
     * Both are set on a changed layout. The hidden position is the negative header height, which
     * puts the header just above the layout's top.
     */
    private int overscrollViewHeight, overscrollViewDefaultTopPosition;

    private int overscrollViewId;
    private int scrollViewId;

    public OverscrollableFrameLayout(Context context) {
        super(context);
        init(context, null);
    }

    public OverscrollableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public OverscrollableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Attribute index 0 gives the header view id and index 1 the list view id. Each is 0
            // when absent.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.OverscrolableLayout, 0, 0);

            overscrollViewId = a.getResourceId(0, 0);

            scrollViewId = a.getResourceId(1, 0);

            a.recycle();
        }

        initAnimator();
    }

    /**
     * One animator is reused for every hide. Each update feeds the change from the header's
     * current y into moveOverscrollView.
     */
    private void initAnimator() {
        if (hideOverscrollViewAnimator == null) {
            hideOverscrollViewAnimator = new ValueAnimator();
            hideOverscrollViewAnimator.setDuration(HIDE_OVERSCROLL_VIEW_DURATION);
            hideOverscrollViewAnimator.setInterpolator(new DecelerateInterpolator());
            hideOverscrollViewAnimator.addUpdateListener(this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Without both ids and a DynamicListView child, onOverscroll is never called, so the
        // header is never moved.
        if (overscrollViewId > 0 && scrollViewId > 0) {
            overscrollView = findViewById(overscrollViewId);
            scrollView = findViewById(scrollViewId);

            if (scrollView instanceof DynamicListView) {
                ((DynamicListView) scrollView).setOverscrollListener(this);
                ((DynamicListView) scrollView).setOnScrollListener(listScrollListener);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Only on a changed layout: the header height is re-read and both views reset to hidden
        // header and list at the top, which discards any visible overscroll.
        if (changed && overscrollView != null && scrollView != null) {
            overscrollViewHeight = overscrollView.getHeight();
            overscrollViewDefaultTopPosition = -overscrollViewHeight;

            overscrollView.setY(overscrollViewDefaultTopPosition);
            scrollView.setY(0);
        }
    }

    private AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    startOverscrollHideAnimation();
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * Animates the header from its current y to hidden. A hide already running is left alone
     * rather than restarted.
     */
    private void startOverscrollHideAnimation() {
        if (!hideOverscrollViewAnimator.isRunning()) {
            hideOverscrollViewAnimator.setIntValues((int) overscrollView.getY(), overscrollViewDefaultTopPosition);
            hideOverscrollViewAnimator.start();
        }
    }

    /**
     * distance is a relative shift. The new header y is clamped between hidden (minus the height)
     * and fully shown (0), and the list goes just below the header. With header height 200 and the
     * header at -150, a shift of 100 gives -50 and puts the list at 150. A shift of 300 clamps to
     * 0 and puts the list at 200. Reaching the hidden position turns touch tracking off.
     */
    private void moveOverscrollView(int distance) {
        if (distance == 0) {
            return;
        }

        distance = ((int) overscrollView.getY()) + distance;

        if (distance > 0) {
            distance = 0;
        } else if (distance < overscrollViewDefaultTopPosition) {
            distance = overscrollViewDefaultTopPosition;
        }

        overscrollView.setY(distance);
        scrollView.setY(overscrollViewHeight + distance);

        if (distance == overscrollViewDefaultTopPosition) {
            overscrollEnabled = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (overscrollEnabled) {
            // Masking with ACTION_MASK strips the pointer index, so multi-touch variants match the
            // plain actions.
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchY = ev.getY();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    overscrollEnabled = false;
                    startOverscrollHideAnimation();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A positive diff means the finger moved up. The header then moves up by twice
                    // that and the event is consumed. Downward moves fall through and return
                    // false.
                    int diff = Math.round(lastTouchY - ev.getY());
                    lastTouchY = ev.getY();

                    if (diff > 0) {
                        moveOverscrollView(diff * -2);
                        return true;
                    } else if (diff == 0) {
                        return true;
                    }
                    break;
            }
        }

        return false;
    }

    @Override
    public void onOverscroll(int distance) {
        overscrollEnabled = true;
        moveOverscrollView(-distance / 2);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        int value = (int) animation.getAnimatedValue();
        int diff = value - ((int) overscrollView.getY());
        moveOverscrollView(diff);
    }
}
