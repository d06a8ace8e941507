// Stand-in for KeepSafe's TapTargetView (the served 1.13.3 lacks setProcessSwipeGesture and needs
// androidx): own code, not the library's. TapTarget describes one prompt: its title and looks.
// Colours are colour resource ids (0 = default), the title size is in sp.
package com.getkeepsafe.taptargetview;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

public class TapTarget {

    final CharSequence title;

    int outerCircleColor;
    float outerCircleAlpha = 0.96f;
    int textColor;
    Typeface typeface;
    int titleTextSize = 20;

    private TapTarget(CharSequence title) {
        this.title = title;
    }

    public static TapTarget forView(View view, CharSequence title, CharSequence description) {
        return new TapTarget(title);
    }

    public static TapTarget forBounds(Rect bounds, CharSequence title, CharSequence description) {
        return new TapTarget(title);
    }

    public TapTarget outerCircleColor(int colorRes) {
        outerCircleColor = colorRes;
        return this;
    }

    public TapTarget outerCircleAlpha(float alpha) {
        outerCircleAlpha = alpha;
        return this;
    }

    public TapTarget textColor(int colorRes) {
        textColor = colorRes;
        return this;
    }

    public TapTarget textTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public TapTarget titleTextSize(int sp) {
        titleTextSize = sp;
        return this;
    }

    // The plain overlay has no target circle, dim, shadow or description, and takes every touch.

    public TapTarget targetCircleColor(int colorRes) {
        return this;
    }

    public TapTarget dimColor(int colorRes) {
        return this;
    }

    public TapTarget descriptionTextSize(int sp) {
        return this;
    }

    public TapTarget descriptionTextAlpha(float alpha) {
        return this;
    }

    public TapTarget targetRadius(int dp) {
        return this;
    }

    public TapTarget drawShadow(boolean drawShadow) {
        return this;
    }

    public TapTarget cancelable(boolean cancelable) {
        return this;
    }

    public TapTarget tintTarget(boolean tint) {
        return this;
    }

    public TapTarget transparentTarget(boolean transparent) {
        return this;
    }

    public TapTarget setProcessSwipeGesture(boolean process) {
        return this;
    }
}
