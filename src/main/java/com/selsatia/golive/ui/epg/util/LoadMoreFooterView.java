/*
 * A FrameLayout that inflates the load-more footer layout into itself when built. The two shorter
 * constructors chain to the three-argument one, so every construction path inflates it, and
 * attaching to this view makes the layout its child.
 */
package com.selsatia.golive.ui.epg.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.selsatia.golive.R;

public class LoadMoreFooterView extends FrameLayout {

    public LoadMoreFooterView(Context context) {
        this(context, null);
    }

    public LoadMoreFooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadMoreFooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.epg_layout_load_more_footer_view, this, true);
    }
}
