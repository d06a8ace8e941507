// Stand-in for castorflex's VerticalViewPager (the served 19.0.1 lacks setCurrentItemOffset): own
// code, not the library's. It is the support library's ViewPager turned on its side: touch events
// have X and Y swapped before the horizontal pager sees them, and a page transformer moves each page
// from its horizontal slot to the matching vertical one. A transformer set by the caller runs first
// and its translation is added on top.
package fr.castorflex.android.verticalviewpager;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class VerticalViewPager extends ViewPager {

    private PageTransformer userTransformer;
    private final Matrix swap = new Matrix();

    private final PageTransformer verticalTransformer = new PageTransformer() {
        @Override
        public void transformPage(View page, float position) {
            // The caller's transformer works from a clean translation, so its own offset (if any)
            // does not pile up over frames.
            page.setTranslationX(0);
            page.setTranslationY(0);
            if (userTransformer != null) {
                userTransformer.transformPage(page, position);
            }
            // Cancels the horizontal slot and puts the page in the vertical one.
            page.setTranslationX(page.getTranslationX() - position * page.getWidth());
            page.setTranslationY(page.getTranslationY() + position * page.getHeight());
        }
    };

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_NEVER);
        super.setPageTransformer(false, verticalTransformer);
    }

    // The two-argument form lands here too.
    @Override
    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer, int pageLayerType) {
        if (transformer != verticalTransformer) {
            userTransformer = transformer;
        }
        super.setPageTransformer(reverseDrawingOrder, verticalTransformer, pageLayerType);
    }

    /**
     * ViewPager transforms pages only while it scrolls, so pages added without a scroll (e.g. by
     * setCurrentItem without animation) would keep their horizontal slot; they are placed here.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int clientWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        for (int i = 0; clientWidth > 0 && i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!((LayoutParams) child.getLayoutParams()).isDecor) {
                verticalTransformer.transformPage(child, (float) (child.getLeft() - getPaddingLeft() - getScrollX()) / clientWidth);
            }
        }
    }

    /**
     * Moves the current item by offset pages at once, without animation, e.g. after the item
     * shown here moved by offset positions in the adapter's data. Listeners get onPageSelected for
     * the new index (it names the same data as before), but no scroll state change, so nothing
     * reacts as if the user had paged.
     */
    public void setCurrentItemOffset(int offset) {
        if (offset != 0) {
            setCurrentItem(getCurrentItem() + offset, false);
        }
    }

    /**
     * Maps a vertical gesture onto the horizontal one the pager understands: X and Y are swapped,
     * each scaled to the other axis's size, for every pointer. Applying it twice restores the event.
     */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        if (width > 0 && height > 0) {
            swap.setValues(new float[]{0, width / height, 0, height / width, 0, 0, 0, 0, 1});
            ev.transform(swap);
        }
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Swapped back, so the children see the event as it came.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(swapXY(ev));
        swapXY(ev);
        return handled;
    }
}
