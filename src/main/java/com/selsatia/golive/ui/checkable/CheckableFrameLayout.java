/*
 * A FrameLayout that implements Checkable by holding its own flag and copying it into the view's
 * selected state; toggle goes through setChecked, so the flag and the selected state always agree.
 */
package com.selsatia.golive.ui.checkable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckableFrameLayout extends FrameLayout implements Checkable {

    private boolean checked = false;

    public CheckableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Mirroring the flag into the selected state lets drawables and children that react to
        // selection show the checked state.
        setSelected(this.checked);
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

}
