// Stand-in for KeepSafe's TapTargetView (the served 1.13.3 lacks setProcessSwipeGesture and needs
// androidx): own code, not the library's. showFor() lays a full-screen View over the activity's
// decor view. It draws the dim colour, an outer circle around the target and the title and
// description, with the target circle cut out when the target is transparent. A tap in the target
// circle is a target click (held past the long-press timeout, a long click), a tap outside the
// outer circle or BACK cancels if the target is cancelable. With setProcessSwipeGesture(true) the
// gesture stream is also handed to the content below, and only a quick tap stays with the prompt.
package com.getkeepsafe.taptargetview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class TapTargetView extends View {

    public static class Listener {

        public void onTargetClick(TapTargetView view) {
            view.dismiss(true);
        }

        public void onTargetLongClick(TapTargetView view) {
            onTargetClick(view);
        }

        public void onTargetCancel(TapTargetView view) {
            view.dismiss(false);
        }

        public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
        }
    }

    private final ViewGroup decor;
    private final TapTarget target;
    private final Listener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint descriptionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final int outerColor, targetColor, dimColor, touchSlop;
    private StaticLayout titleLayout, descriptionLayout;

    // Geometry of the last draw, in this view's coordinates; touches are judged against it.
    private float centerX, centerY, targetRadius, outerRadius;

    private float downX, downY;
    private long downTime;
    private boolean dragging, gestureActive, dismissed;

    public static TapTargetView showFor(Activity activity, TapTarget target, Listener listener) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        TapTargetView view = new TapTargetView(activity, decor, target, listener == null ? new Listener() : listener);
        decor.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.requestFocus();
        return view;
    }

    private TapTargetView(Context context, ViewGroup decor, TapTarget target, Listener listener) {
        super(context);
        this.decor = decor;
        this.target = target;
        this.listener = listener;
        outerColor = color(target.outerCircleColor, Color.DKGRAY);
        targetColor = color(target.targetCircleColor, Color.WHITE);
        dimColor = color(target.dimColor, Color.TRANSPARENT);
        int textColor = color(target.textColor, Color.WHITE);
        titlePaint.setColor(textColor);
        titlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, target.titleTextSize, getResources().getDisplayMetrics()));
        titlePaint.setTypeface(Typeface.create(target.typeface, Typeface.BOLD));
        descriptionPaint.setColor(textColor);
        descriptionPaint.setAlpha((int) (Color.alpha(textColor) * target.descriptionTextAlpha));
        descriptionPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, target.descriptionTextSize, getResources().getDisplayMetrics()));
        descriptionPaint.setTypeface(target.typeface);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setFocusableInTouchMode(true);
    }

    private int color(int colorRes, int defaultColor) {
        return colorRes == 0 ? defaultColor : getResources().getColor(colorRes);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int textWidth = (int) Math.max(1, Math.min(w - 2 * dp(24), dp(360)));
        titleLayout = new StaticLayout(target.title == null ? "" : target.title, titlePaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        descriptionLayout = new StaticLayout(target.description == null ? "" : target.description, descriptionPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (titleLayout == null) {
            return;
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        Rect bounds = target.screenBounds();
        bounds.offset(-location[0], -location[1]);
        centerX = bounds.exactCenterX();
        centerY = bounds.exactCenterY();
        targetRadius = dp(target.targetRadius);

        // The text sits below a target in the upper half and above one in the lower half.
        float margin = dp(24);
        float textWidth = titleLayout.getWidth();
        float textHeight = titleLayout.getHeight() + dp(8) + descriptionLayout.getHeight();
        float textX = Math.max(margin, Math.min(centerX - textWidth / 2, getWidth() - margin - textWidth));
        float textY = centerY < getHeight() / 2f ? centerY + targetRadius + margin : centerY - targetRadius - margin - textHeight;
        // The outer circle is centred on the target and reaches past the farthest text corner.
        float dx = Math.max(Math.abs(textX - centerX), Math.abs(textX + textWidth - centerX));
        float dy = Math.max(Math.abs(textY - centerY), Math.abs(textY + textHeight - centerY));
        outerRadius = Math.max((float) Math.hypot(dx, dy), targetRadius) + margin;

        canvas.save();
        if (target.transparentTarget) {
            Path hole = new Path();
            hole.addCircle(centerX, centerY, targetRadius, Path.Direction.CW);
            canvas.clipPath(hole, Region.Op.DIFFERENCE);
        }
        canvas.drawColor(dimColor);
        if (target.drawShadow) {
            paint.setColor(0x30000000);
            canvas.drawCircle(centerX, centerY + dp(2), outerRadius + dp(1), paint);
        }
        paint.setColor(outerColor);
        paint.setAlpha((int) (Color.alpha(outerColor) * target.outerCircleAlpha));
        canvas.drawCircle(centerX, centerY, outerRadius, paint);
        canvas.restore();
        if (!target.transparentTarget) {
            paint.setColor(targetColor);
            canvas.drawCircle(centerX, centerY, targetRadius, paint);
        }

        canvas.save();
        canvas.translate(textX, textY);
        titleLayout.draw(canvas);
        canvas.translate(0, titleLayout.getHeight() + dp(8));
        descriptionLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!gestureActive && event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTime = event.getEventTime();
                dragging = false;
                gestureActive = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                boolean tap = !dragging && event.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout();
                // A quick tap belongs to the prompt alone; the content sees it cancelled.
                forward(event, tap);
                endGesture();
                if (!dragging && !dismissed) {
                    handleTap(event.getX(), event.getY(), !tap);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                forward(event, false);
                endGesture();
                return true;
        }
        forward(event, false);
        return true;
    }

    private void handleTap(float x, float y, boolean longPress) {
        float distance = (float) Math.hypot(x - centerX, y - centerY);
        if (distance <= targetRadius) {
            if (longPress) {
                listener.onTargetLongClick(this);
            } else {
                listener.onTargetClick(this);
            }
        } else if (distance > outerRadius && target.cancelable) {
            listener.onTargetCancel(this);
        }
    }

    /**
     * Hands the event to the content under this overlay (the decor view's first child) when the
     * target processes swipes; as ACTION_CANCEL if asked.
     */
    private void forward(MotionEvent event, boolean asCancel) {
        View content = decor.getChildAt(0);
        if (!target.processSwipeGesture || content == null || content == this) {
            return;
        }
        MotionEvent copy = MotionEvent.obtain(event);
        copy.offsetLocation(getLeft() - content.getLeft(), getTop() - content.getTop());
        if (asCancel) {
            copy.setAction(MotionEvent.ACTION_CANCEL);
        }
        content.dispatchTouchEvent(copy);
        copy.recycle();
    }

    private void endGesture() {
        // Removal is posted, so it never happens inside this view's own touch dispatch.
        if (dismissed) {
            decor.post(() -> decor.removeView(this));
        }
        gestureActive = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (target.cancelable && !dismissed) {
                listener.onTargetCancel(this);
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public void dismiss(boolean userInitiated) {
        if (dismissed) {
            return;
        }
        dismissed = true;
        setVisibility(GONE);
        // While a gesture is being handed through, the hidden overlay stays the touch target until
        // the gesture ends, so the content keeps receiving it.
        if (!gestureActive || !target.processSwipeGesture) {
            decor.post(() -> decor.removeView(this));
        }
        listener.onTargetDismissed(this, userInitiated);
    }
}
