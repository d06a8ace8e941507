/*
 * A View that can swallow touches. While locked, every touch event is reported as consumed without
 * reaching View's own handling, so views behind it get no gesture. Unlocked, it behaves like a
 * plain View.
 */
package com.selsatia.golive.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class LockTouchView extends View {
    private boolean locked = false;

    public LockTouchView(Context context) {
        super(context);
    }

    public LockTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockTouchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        if (locked) {
            return true;
        } else {
            return super.onTouchEvent(ev);
        }
    }

    /**
     * Takes effect from the next touch event. The default is unlocked.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
