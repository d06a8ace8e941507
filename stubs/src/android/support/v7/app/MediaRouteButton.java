// Stand-in for the support library's mediarouter MediaRouteButton (mediarouter-v7 is not among
// the served support 27 libraries): a View that holds the route selector and draws a cast icon.
// The stand-in VideoCastManager gives it its click action (connect to or disconnect from the one
// pretend Cast device); with an empty selector a click does nothing.
package android.support.v7.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.media.MediaRouteSelector;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {

    private static final int DEFAULT_SIZE_DP = 48;

    private MediaRouteSelector selector = MediaRouteSelector.EMPTY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        setFocusable(true);
        setContentDescription("Cast");
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        this.selector = selector;
        invalidate();
    }

    public MediaRouteSelector getRouteSelector() {
        return selector;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    /**
     * A screen outline with three arcs in its lower-left corner; dimmed while no route can be
     * picked.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float side = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (side <= 0) {
            return;
        }
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - side) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - side) / 2;
        float unit = side / 24f;
        paint.setStrokeWidth(2 * unit);
        paint.setAlpha(selector.isEmpty() ? 0x60 : 0xFF);

        // Screen: top edge, right edge, bottom edge from the arcs to the right.
        canvas.drawLine(left + 3 * unit, top + 6 * unit, left + 3 * unit, top + 4 * unit, paint);
        canvas.drawLine(left + 3 * unit, top + 4 * unit, left + 21 * unit, top + 4 * unit, paint);
        canvas.drawLine(left + 21 * unit, top + 4 * unit, left + 21 * unit, top + 20 * unit, paint);
        canvas.drawLine(left + 21 * unit, top + 20 * unit, left + 14 * unit, top + 20 * unit, paint);

        float cx = left + 3 * unit;
        float cy = top + 20 * unit;
        for (int i = 1; i <= 3; i++) {
            float r = (i == 1 ? 3 : i == 2 ? 7 : 11) * unit;
            arcBounds.set(cx - r, cy - r, cx + r, cy + r);
            canvas.drawArc(arcBounds, 270, 90, false, paint);
        }
    }
}
