// Stand-in for KeepSafe's TapTargetView (the served 1.13.3 lacks setProcessSwipeGesture and needs
// androidx): own code, not the library's. showFor() lays a plain full-screen overlay with the
// target's title over the activity; a tap is a target click, a long press a long click.
package com.getkeepsafe.taptargetview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class TapTargetView extends TextView {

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

    private final Listener listener;
    private boolean dismissed;

    public static TapTargetView showFor(Activity activity, TapTarget target, Listener listener) {
        TapTargetView view = new TapTargetView(activity, target, listener == null ? new Listener() : listener);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    private TapTargetView(Context context, TapTarget target, Listener listener) {
        super(context);
        this.listener = listener;
        setText(target.title);
        setGravity(Gravity.CENTER);
        setTextSize(target.titleTextSize);
        setTypeface(target.typeface);
        setTextColor(target.textColor == 0 ? Color.WHITE : getResources().getColor(target.textColor));
        int background = target.outerCircleColor == 0 ? Color.DKGRAY : getResources().getColor(target.outerCircleColor);
        setBackgroundColor((background & 0xFFFFFF) | (int) (255 * target.outerCircleAlpha) << 24);
        // Every tap counts as a target click, so onTargetCancel is never reached here, unlike the
        // library, which cancels on a tap outside the target.
        setOnClickListener(v -> listener.onTargetClick(this));
        setOnLongClickListener(v -> {
            listener.onTargetLongClick(this);
            return true;
        });
    }

    /**
     * Removes the view at once, with no exit animation; the library animates it out first.
     */
    public void dismiss(boolean userInitiated) {
        if (dismissed) {
            return;
        }
        dismissed = true;
        ((ViewGroup) getParent()).removeView(this);
        listener.onTargetDismissed(this, userInitiated);
    }
}
