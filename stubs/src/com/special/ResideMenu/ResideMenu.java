// Stand-in for ResideMenu (the ResideMenu library is not served): a small side menu.
// attachToActivity() moves the activity's content (the decor view's child) into this FrameLayout
// and puts this in its place, so the content lies over a background image and a vertical list of
// items per side. openMenu(direction) scales the content aside and shows that side's items; a tap
// on the scaled content or closeMenu() puts it back. The listener hears of an opening or closing once
// it is done, on the next pass of the message loop, as after the real menu's animation. A horizontal swipe on the closed menu opens
// the side it comes from (to the right: the left menu), unless that side's swipe is disabled, the
// swipe starts on an ignored view or a child has claimed the gesture.
package com.special.ResideMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class ResideMenu extends FrameLayout {

    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    private final ImageView imageViewBackground;
    private final ScrollView scrollViewLeftMenu;
    private final ScrollView scrollViewRightMenu;
    private final LinearLayout layoutLeftMenu;
    private final LinearLayout layoutRightMenu;
    private final List<ResideMenuItem> leftMenuItems = new ArrayList<>();
    private final List<ResideMenuItem> rightMenuItems = new ArrayList<>();
    private final List<View> ignoredViews = new ArrayList<>();
    private final List<Integer> disabledSwipeDirection = new ArrayList<>();

    /**
     * The activity's content, moved in here by attachToActivity; null until then.
     */
    private View viewActivity;
    private OnMenuListener menuListener;
    private float scaleValue = 0.5f;
    private boolean shadowVisible = true;
    private boolean isOpened;
    private final int touchSlop;
    private float downX, downY;
    /** A swipe may still open the menu: the gesture began on the closed menu, off ignored views. */
    private boolean swipeTracking;
    /** The rest of the gesture that opened the menu is taken here. */
    private boolean swipeOpened;

    public ResideMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        imageViewBackground = new ImageView(context);
        imageViewBackground.setId(idNamed(context, "iv_background"));
        imageViewBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageViewBackground.setVisibility(GONE);
        addView(imageViewBackground, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        layoutLeftMenu = new LinearLayout(context);
        layoutLeftMenu.setOrientation(LinearLayout.VERTICAL);
        scrollViewLeftMenu = menuScrollView(context, layoutLeftMenu, Gravity.LEFT | Gravity.CENTER_VERTICAL);

        layoutRightMenu = new LinearLayout(context);
        layoutRightMenu.setOrientation(LinearLayout.VERTICAL);
        scrollViewRightMenu = menuScrollView(context, layoutRightMenu, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    }

    private ScrollView menuScrollView(Context context, LinearLayout items, int gravity) {
        ScrollView scrollView = new ScrollView(context);
        int padding = (int) (30 * getResources().getDisplayMetrics().density);
        scrollView.setPadding(padding, 0, padding, 0);
        scrollView.setVisibility(GONE);
        scrollView.addView(items, new ScrollView.LayoutParams(
                ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT));
        addView(scrollView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        return scrollView;
    }

    /**
     * The id of the app resource with that name, or NO_ID when the app defines none.
     */
    static int idNamed(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        return id != 0 ? id : View.NO_ID;
    }

    public void attachToActivity(Activity activity) {
        ViewGroup viewDecor = (ViewGroup) activity.getWindow().getDecorView();
        viewActivity = viewDecor.getChildAt(0);
        viewDecor.removeViewAt(0);
        // The content is usually see-through over the window background, which the decor view
        // draws; it gets its own copy so the menu's background does not show through it.
        Drawable windowBackground = viewDecor.getBackground();
        if (viewActivity.getBackground() == null && windowBackground != null
                && windowBackground.getConstantState() != null) {
            viewActivity.setBackground(windowBackground.getConstantState().newDrawable());
        }
        addView(viewActivity, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewDecor.addView(this, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setBackground(int imageResource) {
        imageViewBackground.setImageResource(imageResource);
    }

    public void setScaleValue(float scaleValue) {
        this.scaleValue = scaleValue;
    }

    public void setSwipeDirectionDisable(int direction) {
        if (!disabledSwipeDirection.contains(direction)) {
            disabledSwipeDirection.add(direction);
        }
    }

    public void setShadowVisible(boolean isVisible) {
        shadowVisible = isVisible;
    }

    public void setMenuListener(OnMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    public void addMenuItem(ResideMenuItem menuItem, int direction) {
        if (direction == DIRECTION_LEFT) {
            leftMenuItems.add(menuItem);
            layoutLeftMenu.addView(menuItem);
        } else {
            rightMenuItems.add(menuItem);
            layoutRightMenu.addView(menuItem);
        }
    }

    public List<ResideMenuItem> getMenuItems(int direction) {
        return direction == DIRECTION_LEFT ? leftMenuItems : rightMenuItems;
    }

    public void addIgnoredView(View view) {
        ignoredViews.add(view);
    }

    public void removeIgnoredView(View view) {
        ignoredViews.remove(view);
    }

    /**
     * Shows the items of that side and scales the content towards the other side; the listener
     * hears openMenu() once per opening, once it is done.
     */
    public void openMenu(int direction) {
        boolean left = direction == DIRECTION_LEFT;
        scrollViewLeftMenu.setVisibility(left ? VISIBLE : GONE);
        scrollViewRightMenu.setVisibility(left ? GONE : VISIBLE);
        imageViewBackground.setVisibility(VISIBLE);
        if (viewActivity != null) {
            float width = viewActivity.getWidth() > 0 ? viewActivity.getWidth() : getWidth();
            float height = viewActivity.getHeight() > 0 ? viewActivity.getHeight() : getHeight();
            viewActivity.setPivotX(left ? width * 1.5f : -width * 0.5f);
            viewActivity.setPivotY(height / 2);
            viewActivity.setScaleX(scaleValue);
            viewActivity.setScaleY(scaleValue);
        }
        if (!isOpened) {
            isOpened = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (menuListener != null) {
                        menuListener.openMenu();
                    }
                }
            });
        }
    }

    public void closeMenu() {
        if (!isOpened) {
            return;
        }
        isOpened = false;
        if (viewActivity != null) {
            viewActivity.setScaleX(1f);
            viewActivity.setScaleY(1f);
        }
        scrollViewLeftMenu.setVisibility(GONE);
        scrollViewRightMenu.setVisibility(GONE);
        imageViewBackground.setVisibility(GONE);
        post(new Runnable() {
            @Override
            public void run() {
                if (menuListener != null) {
                    menuListener.closeMenu();
                }
            }
        });
    }

    public boolean isOpened() {
        return isOpened;
    }

    /**
     * Watches every gesture on the closed menu for a horizontal swipe; once it passes the touch
     * slop, the children get ACTION_CANCEL and the menu of the side it comes from opens.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swipeOpened = false;
                swipeTracking = !isOpened && !isInIgnoredView(ev.getRawX(), ev.getRawY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (swipeTracking) {
                    float dx = ev.getX() - downX;
                    float dy = ev.getY() - downY;
                    if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                        swipeTracking = false;
                        int direction = dx > 0 ? DIRECTION_LEFT : DIRECTION_RIGHT;
                        if (!disabledSwipeDirection.contains(direction)) {
                            MotionEvent cancel = MotionEvent.obtain(ev);
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            super.dispatchTouchEvent(cancel);
                            cancel.recycle();
                            swipeOpened = true;
                            openMenu(direction);
                        }
                    } else if (Math.abs(dy) > touchSlop) {
                        swipeTracking = false;
                    }
                }
                break;
        }
        if (swipeOpened) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                swipeOpened = false;
            }
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A child that takes the gesture for itself (a list scrolling or dragging a row) keeps it.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        if (disallowIntercept) {
            swipeTracking = false;
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    private boolean isInIgnoredView(float rawX, float rawY) {
        Rect rect = new Rect();
        for (View view : ignoredViews) {
            if (view.getGlobalVisibleRect(rect) && rect.contains((int) rawX, (int) rawY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * While open, a touch that starts on the scaled content is taken here and closes the menu.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isOpened && ev.getActionMasked() == MotionEvent.ACTION_DOWN && isOverContent(ev.getX(), ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isOpened) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                closeMenu();
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isOverContent(float x, float y) {
        if (viewActivity == null) {
            return false;
        }
        float pivotX = viewActivity.getLeft() + viewActivity.getPivotX();
        float pivotY = viewActivity.getTop() + viewActivity.getPivotY();
        float left = pivotX - (pivotX - viewActivity.getLeft()) * viewActivity.getScaleX();
        float right = pivotX + (viewActivity.getRight() - pivotX) * viewActivity.getScaleX();
        float top = pivotY - (pivotY - viewActivity.getTop()) * viewActivity.getScaleY();
        float bottom = pivotY + (viewActivity.getBottom() - pivotY) * viewActivity.getScaleY();
        return x >= left && x < right && y >= top && y < bottom;
    }

    public interface OnMenuListener {

        void openMenu();

        void closeMenu();
    }
}
