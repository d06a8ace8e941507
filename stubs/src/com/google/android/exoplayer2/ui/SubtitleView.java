// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// Draws the texts of the current cues as centred lines near the bottom of the view, in the
// caption style's colours, with a text size that is a fraction of the view's height.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.text.Cue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SubtitleView extends View {

    /** Text size as a fraction of the view's height. */
    public static final float DEFAULT_TEXT_SIZE_FRACTION = 0.0533f;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint();
    private List<Cue> cues = Collections.emptyList();
    private CaptionStyleCompat style = CaptionStyleCompat.DEFAULT;
    private float textSizeFraction = DEFAULT_TEXT_SIZE_FRACTION;

    public SubtitleView(Context context) {
        this(context, null);
    }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCues(List<Cue> cues) {
        this.cues = cues == null ? Collections.<Cue>emptyList() : new ArrayList<>(cues);
        invalidate();
    }

    public void setStyle(CaptionStyleCompat style) {
        this.style = style;
        invalidate();
    }

    public void setFractionalTextSize(float fractionOfHeight) {
        this.textSizeFraction = fractionOfHeight;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (cues.isEmpty() || height <= 0) {
            return;
        }
        List<String> lines = new ArrayList<>();
        for (Cue cue : cues) {
            if (cue.text != null && !TextUtils.isEmpty(cue.text)) {
                Collections.addAll(lines, cue.text.toString().split("\n"));
            }
        }
        float textSize = textSizeFraction * height;
        textPaint.setTextSize(textSize);
        textPaint.setColor(style.foregroundColor);
        backgroundPaint.setColor(style.backgroundColor);
        float lineHeight = textSize * 1.2f;
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        // The last line sits one line-height above the bottom tenth of the view.
        float baseline = getPaddingTop() + height * 0.9f - (lines.size() - 1) * lineHeight;
        for (String line : lines) {
            float halfWidth = textPaint.measureText(line) / 2f;
            canvas.drawRect(centerX - halfWidth - textSize / 4, baseline + textPaint.ascent(),
                    centerX + halfWidth + textSize / 4, baseline + textPaint.descent(), backgroundPaint);
            canvas.drawText(line, centerX, baseline, textPaint);
            baseline += lineHeight;
        }
    }
}
