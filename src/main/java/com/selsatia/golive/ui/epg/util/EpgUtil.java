/*
 * Converts between guide time and horizontal pixels. The constructor takes the programs area width
 * from EpgSettings and sets the static viewport length from the device type and screen density. It
 * then calls resetBoundaries, which derives millsPerPixel and the total scrollable width from the
 * EpgProvider's total duration. getXFrom, getMillsAtX and getEventWidth all use that cached scale,
 * with positions measured from the provider's EPG start. A new zoom set through setAdapterZoom has
 * no effect on them until resetBoundaries runs again.
 */
package com.selsatia.golive.ui.epg.util;

import android.support.annotation.NonNull;

import com.selsatia.golive.App;
import com.selsatia.golive.R;
import com.selsatia.golive.data.model.EpgEventResponse;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.ui.epg.EpgProvider;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;

public class EpgUtil {

    /**
     * Static, so every instance shares it, and each new instance overwrites it through
     * determineHoursInViewport.
     */
    private static long HOURS_IN_VIEWPORT_MILLS;
    private double millsPerPixel;
    private int totalWidth;
    private EpgProvider epgProvider;
    private int programsAreaViewWidthPx;
    private double adapterZoom = 1.0d;
    private final EpgSettings epgSettings;

    private String TAG = EpgUtil.class.getName();

    public EpgUtil(EpgProvider epgProvider, EpgSettings epgSettings) {
        this.epgProvider = epgProvider;
        this.epgSettings = epgSettings;
        programsAreaViewWidthPx = this.epgSettings.getProgramsAreaWidth();

        determineHoursInViewport(epgSettings, programsAreaViewWidthPx);
        resetBoundaries();
    }

    /**
     * Scales a base window by how wide the programs area is against a reference screen. On a phone
     * at density 2 with a 160 px channel column, the column is 80 dp and the reference is 375 - 80
     * = 295 dp. A 590 px (295 dp) programs area keeps 2 hours, while an 885 px (442.5 dp) area
     * gives 3 hours.
     */
    private static synchronized void determineHoursInViewport(EpgSettings epgSettings, int programsAreaViewWidthPx) {
        final float screenDensity =  App.getContext().getResources().getDisplayMetrics().density;
        if (App.getContext().getResources().getBoolean(R.bool.device_is_phone)) {
            //approximate 2 hours window on a 375 dp wide screen
            HOURS_IN_VIEWPORT_MILLS = 2 * 60 * 60 * 1000;

            final float programsAreaDipWidth = epgSettings.getChannelsColumnWidth() / screenDensity;
            final float minimalScreenWidth = 375 - programsAreaDipWidth;
            final float currentScreenWidth = programsAreaViewWidthPx / screenDensity;

            // The long is widened to float for the multiply and divide, and the cast back to long
            // truncates any fraction of a millisecond.
            HOURS_IN_VIEWPORT_MILLS = (long) (HOURS_IN_VIEWPORT_MILLS * currentScreenWidth / minimalScreenWidth);
        } else {
            //approximate 3 hours 54 minutes window on 1024 resolution screen
            HOURS_IN_VIEWPORT_MILLS = (3 * 60 + 54) * 60 * 1000;

            final float programsAreaDipWidth = epgSettings.getChannelsColumnWidth() / screenDensity;
            final float minimalScreenWidth = 1024 - programsAreaDipWidth;
            final float currentScreenWidth = programsAreaViewWidthPx / screenDensity;

            HOURS_IN_VIEWPORT_MILLS = (long) (HOURS_IN_VIEWPORT_MILLS * currentScreenWidth / minimalScreenWidth);
        }
    }

    /**
     * Truncates toward zero. For example, with 10000 ms per pixel, one hour after the EPG start is
     * 3,600,000 / 10000 = 360 px. Times before the start give negative x.
     */
    public int getXFrom(long time) {
        return (int) ((time - epgProvider.getEpgStart()) / millsPerPixel);
    }

    /**
     * The inverse of getXFrom, up to the truncation getXFrom does.
     */
    public long getMillsAtX(int x) {
        return epgProvider.getEpgStart() + (long) (x * millsPerPixel);
    }

    /**
     * A zoom of 2 halves the visible window, so each pixel covers half as many milliseconds.
     */
    private double getHoursInViewportMillis() {
        return (double) HOURS_IN_VIEWPORT_MILLS / getAdapterZoom();
    }

    private double calculateMillisPerPixel() {
        return getHoursInViewportMillis() / programsAreaViewWidthPx;
    }

    /**
     * Call this after setAdapterZoom or after the provider's duration changes, because
     * millsPerPixel and totalWidth are only updated here. totalWidth adds the channel column to
     * the programs' pixel span.
     */
    public void resetBoundaries() {
        millsPerPixel = calculateMillisPerPixel();
        totalWidth = (int) (epgProvider.getTotalDuration() / millsPerPixel) + epgSettings.getChannelsColumnWidth();
    }

    public int getEventWidth(long eventDurationMills) {
        return (int) (eventDurationMills / millsPerPixel);
    }

    public int getTotalWidth() {
        return totalWidth;
    }

    public double getAdapterZoom() {
        return adapterZoom;
    }

    public void setAdapterZoom(double zoom) {
        this.adapterZoom = zoom;
    }

    /**
     * Gives the zoom that would make the window span the given millis. For example, a 2 hour base
     * with millis of 1 hour gives 2.0. Zero millis would give an infinite zoom.
     */
    public double getZoomForViewPortMillis(long millis) {
        return (double) HOURS_IN_VIEWPORT_MILLS / millis;
    }

    /**
     * Builds the item from three sources: the channel supplies id, logo and name, and the program
     * supplies id, title, start, end and expiry. The response supplies only the description,
     * preview URL and DASH URL.
     */
    public static EventItem getEventItem(@NonNull EpgItemChannel epgChannel, @NonNull EpgItemProgram epgProgram, @NonNull EpgEventResponse eventResponse) {
        EventItem eventItem = new EventItem();
        eventItem.setChannelId(epgChannel.getId());
        eventItem.setChannelLogo(epgChannel.getImageUrl());
        eventItem.setChannelName(epgChannel.getName());
        eventItem.setId(epgProgram.getId());
        eventItem.setTitle(epgProgram.getTitle());
        eventItem.setDescription(eventResponse.getDescription());
        eventItem.setStart(epgProgram.getStart());
        eventItem.setStop(epgProgram.getEnd());
        eventItem.setExpiryTime(epgProgram.getExpirationTime());
        eventItem.setThumbUrl(eventResponse.getPreviewUrl());
        eventItem.setVideoUrlAndroid(eventResponse.getDash());
        return eventItem;
    }
}
