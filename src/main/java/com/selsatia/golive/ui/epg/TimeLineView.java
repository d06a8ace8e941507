package com.selsatia.golive.ui.epg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.selsatia.golive.R;
import com.selsatia.golive.utils.TimeFormat;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The time bar of the EPG header. EpgLayoutManager passes the time span shown in the programs
 * area on every layout pass; the bar maps that span linearly across its own width (so in the
 * header it spans the programs area, right of the channel column) and draws a tick with a label
 * at every whole step of local time.
 */
public class TimeLineView extends View {

    /**
     * Label steps from coarse to fine. Zoom 1 shows half hours; each doubling of the zoom halves
     * the step, down to five minutes.
     */
    private static final long BASE_STEP_MS = TimeUnit.MINUTES.toMillis(30);
    private static final long[] STEPS_MS = {
            TimeUnit.MINUTES.toMillis(30), TimeUnit.MINUTES.toMillis(15), TimeUnit.MINUTES.toMillis(10),
            TimeUnit.MINUTES.toMillis(5)
    };

    private long firstVisibleTimeMs = Long.MAX_VALUE;
    private long lastVisibleTimeMs = Long.MIN_VALUE;
    private double zoom = 1;

    private TimeFormat timeFormat;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float tickHeight;
    private float textPadding;

    public TimeLineView(Context context) {
        super(context);
        init(context);
    }

    public TimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimeLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        timeFormat = new TimeFormat(context);
        int textColor = ContextCompat.getColor(context, R.color.epg_event_layout_text_gray);
        textPaint.setColor(textColor);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        tickPaint.setColor(textColor);
        tickPaint.setStrokeWidth(dp(1));
        tickHeight = dp(6);
        textPadding = dp(4);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Sets the time span shown across the bar and the zoom it is shown at. An empty span
     * (start not before end) clears the bar.
     */
    public void setTimeRange(long firstVisibleTimeMs, long lastVisibleTimeMs, double zoom) {
        if (this.firstVisibleTimeMs == firstVisibleTimeMs && this.lastVisibleTimeMs == lastVisibleTimeMs
                && this.zoom == zoom) {
            return;
        }
        this.firstVisibleTimeMs = firstVisibleTimeMs;
        this.lastVisibleTimeMs = lastVisibleTimeMs;
        this.zoom = zoom;
        invalidate();
    }

    /**
     * The step the zoom asks for.
     */
    private long getStepMs() {
        long wanted = (long) (BASE_STEP_MS / Math.max(zoom, 1));
        int index = 0;
        while (index < STEPS_MS.length - 1 && STEPS_MS[index + 1] >= wanted) {
            index++;
        }
        return STEPS_MS[index];
    }

    private float getX(long timeMs, double msPerPixel) {
        return (float) ((timeMs - firstVisibleTimeMs) / msPerPixel);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || firstVisibleTimeMs >= lastVisibleTimeMs) {
            return;
        }
        double msPerPixel = (double) (lastVisibleTimeMs - firstVisibleTimeMs) / width;
        long step = getStepMs();

        // Ticks fall on whole steps of local time, so half hours read hh:00 and hh:30.
        TimeZone timeZone = TimeZone.getDefault();
        long localFirst = firstVisibleTimeMs + timeZone.getOffset(firstVisibleTimeMs);
        long tick = (localFirst / step) * step - timeZone.getOffset(firstVisibleTimeMs);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float textBaseline = (height - tickHeight - fontMetrics.ascent - fontMetrics.descent) / 2;
        for (; tick <= lastVisibleTimeMs; tick += step) {
            float x = getX(tick, msPerPixel);
            canvas.drawLine(x, height - tickHeight, x, height, tickPaint);
            // A label that started left of the bar is still drawn in part, so it slides out
            // smoothly while scrolling.
            canvas.drawText(timeFormat.format(tick), x + textPadding, textBaseline, textPaint);
        }
    }
}
