/*
 * Holds the pixel sizes the program guide lays itself out with. The constructor reads them once
 * from dimension resources, next to the view width the caller passes in. All of them are fixed
 * after construction except epgViewWidth, which no shown code changes either. The programs area
 * width is worked out on each call from the view width and the channel column width, and EpgUtil
 * reads it to set its time-to-pixel scale. ZOOM_MIN to ZOOM_MAX give a zoom range, and the default
 * sits at the minimum.
 */
package com.selsatia.golive.ui.epg.util;

import android.content.Context;

import com.selsatia.golive.R;

public class EpgSettings {
    public static final float ZOOM_MIN = 1;
    public static final float ZOOM_MAX = 8;
    public static final float ZOOM_DEFAULT = ZOOM_MIN;

    private final int channelRowHeight;
    private final int channelsColumnWidth;
    private final int livePointLineWidth;
    private final int timebarHeight;
    private final int datebarHeight;

    private int epgViewWidth;
    private int headerbarSumHeight;
    private int footerLoadingHeight;
    private int verticalChannelShadowWidth;
    private int horizontalHeaderShadowHeight;
    private int headerBottomPadding;

    /**
     * epgViewWidth is taken as pixels. Every other size comes from getDimensionPixelSize, which
     * returns whole pixels already scaled for the device density.
     */
    public EpgSettings(Context context, int epgViewWidth) {
        this.epgViewWidth = epgViewWidth;

        channelsColumnWidth = context.getResources().getDimensionPixelSize(R.dimen.epg_channel_layout_width);
        timebarHeight = context.getResources().getDimensionPixelSize(R.dimen.epg_time_bar_layout_height);
        datebarHeight = context.getResources().getDimensionPixelSize(R.dimen.epg_date_bar_layout_height);
        channelRowHeight = context.getResources().getDimensionPixelSize(R.dimen.epg_channel_layout_height);
        // This must follow the datebar and timebar assignments: before them the getters return 0
        // and the sum would be wrong. For example, a 40 px date bar plus a 30 px time bar gives
        // 70.
        headerbarSumHeight = getDatebarHeight() + getTimebarHeight();
        footerLoadingHeight = context.getResources().getDimensionPixelSize(R.dimen.epg_footer_loading_layout_height);
        livePointLineWidth = context.getResources().getDimensionPixelSize(R.dimen.epg_live_point_line_view_width);

        verticalChannelShadowWidth = context.getResources().getDimensionPixelSize(R.dimen.epg_vertical_channel_shadow_width);
        horizontalHeaderShadowHeight = context.getResources().getDimensionPixelSize(R.dimen.epg_horizontal_header_shadow_height);

        headerBottomPadding = context.getResources().getDimensionPixelSize(R.dimen.epg_header_bottom_padding);

    }

    public int getChannelRowHeight() {
        return channelRowHeight;
    }

    /**
     * Worked out on each call, not stored. For example, a 1080 px view with a 240 px channel
     * column leaves 840 px for programs. The result goes negative if the view is narrower than the
     * column.
     */
    public int getProgramsAreaWidth() {
        return epgViewWidth - channelsColumnWidth;
    }

    public int getEpgViewWidth() {
        return epgViewWidth;
    }

    public int getChannelsColumnWidth() {
        return channelsColumnWidth;
    }

    public int getDatebarHeight() {
        return datebarHeight;
    }

    public int getTimebarHeight() {
        return timebarHeight;
    }

    public int getHeaderbarHeight() {
        return headerbarSumHeight;
    }

    public int getFooterLoadingHeight() {
        return footerLoadingHeight;
    }

    public int getLivePointLineWidth() {
        return livePointLineWidth;
    }

    public int getVerticalChannelShadowWidth() {
        return verticalChannelShadowWidth;
    }

    public int getHorizontalHeaderShadowHeight() {
        return horizontalHeaderShadowHeight;
    }

    public int getHeaderBottomPadding() {
        return headerBottomPadding;
    }
}
