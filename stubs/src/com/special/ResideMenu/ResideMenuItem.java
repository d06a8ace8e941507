// Stand-in for ResideMenu's ResideMenuItem (the ResideMenu library is not served): one menu row,
// an icon and a title side by side. The views get the ids named iv_icon and tv_title when the
// app's resources define them.
package com.special.ResideMenu;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ResideMenuItem extends LinearLayout {

    private ImageView iconView;
    private TextView titleView;

    public ResideMenuItem(Context context) {
        super(context);
        initViews(context);
    }

    public ResideMenuItem(Context context, int icon, int title) {
        super(context);
        initViews(context);
        iconView.setImageResource(icon);
        titleView.setText(title);
    }

    public ResideMenuItem(Context context, int icon, String title) {
        super(context);
        initViews(context);
        iconView.setImageResource(icon);
        titleView.setText(title);
    }

    private void initViews(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(10);
        setPadding(padding, padding, padding, padding);

        iconView = new ImageView(context);
        iconView.setId(ResideMenu.idNamed(context, "iv_icon"));
        addView(iconView, new LayoutParams(dp(30), dp(30)));

        titleView = new TextView(context);
        titleView.setId(ResideMenu.idNamed(context, "tv_title"));
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.leftMargin = dp(10);
        addView(titleView, titleParams);
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
