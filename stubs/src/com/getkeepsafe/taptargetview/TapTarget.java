// Stand-in for KeepSafe's TapTargetView (the served 1.13.3 lacks setProcessSwipeGesture and needs
// androidx): own code, not the library's. TapTarget describes one prompt: its
// target (a view, or a rect in screen coordinates), texts and looks. Colours are colour resource
// ids (0 = default) resolved when shown; sizes are in sp, the target radius in dp.
package com.getkeepsafe.taptargetview;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

public class TapTarget {

    final View view;
    final Rect bounds;
    final CharSequence title;
    final CharSequence description;

    int outerCircleColor;
    float outerCircleAlpha = 0.96f;
    int targetCircleColor;
    int textColor;
    int dimColor;
    Typeface typeface;
    int titleTextSize = 20;
    int descriptionTextSize = 18;
    float descriptionTextAlpha = 0.54f;
    int targetRadius = 44;
    boolean drawShadow;
    boolean cancelable = true;
    boolean transparentTarget;
    boolean processSwipeGesture;

    private TapTarget(View view, Rect bounds, CharSequence title, CharSequence description) {
        this.view = view;
        this.bounds = bounds;
        this.title = title;
        this.description = description;
    }

    public static TapTarget forView(View view, CharSequence title, CharSequence description) {
        return new TapTarget(view, null, title, description);
    }

    public static TapTarget forBounds(Rect bounds, CharSequence title, CharSequence description) {
        return new TapTarget(null, new Rect(bounds), title, description);
    }

    // The target's bounds in screen coordinates; a view is measured where it is now.
    Rect screenBounds() {
        if (view == null) {
            return new Rect(bounds);
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public TapTarget outerCircleColor(int colorRes) {
        outerCircleColor = colorRes;
        return this;
    }

    public TapTarget outerCircleAlpha(float alpha) {
        outerCircleAlpha = alpha;
        return this;
    }

    public TapTarget targetCircleColor(int colorRes) {
        targetCircleColor = colorRes;
        return this;
    }

    public TapTarget textColor(int colorRes) {
        textColor = colorRes;
        return this;
    }

    public TapTarget dimColor(int colorRes) {
        dimColor = colorRes;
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

    public TapTarget descriptionTextSize(int sp) {
        descriptionTextSize = sp;
        return this;
    }

    public TapTarget descriptionTextAlpha(float alpha) {
        descriptionTextAlpha = alpha;
        return this;
    }

    public TapTarget targetRadius(int dp) {
        targetRadius = dp;
        return this;
    }

    public TapTarget drawShadow(boolean drawShadow) {
        this.drawShadow = drawShadow;
        return this;
    }

    public TapTarget cancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    // Nothing to tint: this stand-in never draws a copy of the target view.
    public TapTarget tintTarget(boolean tint) {
        return this;
    }

    public TapTarget transparentTarget(boolean transparent) {
        transparentTarget = transparent;
        return this;
    }

    public TapTarget setProcessSwipeGesture(boolean process) {
        processSwipeGesture = process;
        return this;
    }
}
