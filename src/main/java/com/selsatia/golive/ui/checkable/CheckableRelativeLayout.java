/*
 * A RelativeLayout that implements Checkable by holding its own flag and copying it into the
 * selected state. When the row contains the bottom-line view, that line is hidden while checked
 * and shown otherwise. toggle goes through setChecked, so all of these stay in step.
 */
package com.selsatia.golive.ui.checkable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.selsatia.golive.R;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    private boolean checked = false;

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        setSelected(this.checked);
        // The lookup runs on every call and covers this layout and its descendants; rows without a
        // view of this id skip the visibility step.
        View bottomLine = findViewById(R.id.row_channel_bottom_line);
        if (bottomLine != null) {
            if (this.checked) {
                // hide the separator beneath the checked row
                bottomLine.setVisibility(View.GONE);
            } else {
                bottomLine.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
