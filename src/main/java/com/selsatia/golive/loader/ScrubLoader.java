package com.selsatia.golive.loader;

import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public interface ScrubLoader {
    /**
     * THUMB is a single thumbnail. The other three are zoom scrubs: one centre and two borders.
     */
    enum ScrubType {
        THUMB,
        ZOOM_CENTER,
        ZOOM_BORDER_LEFT,
        ZOOM_BORDER_RIGHT;

        /**
         * True for every value except THUMB, so a new zoom type must be added here.
         */
        public boolean isZoom() {
            return this == ZOOM_CENTER || this == ZOOM_BORDER_LEFT || this == ZOOM_BORDER_RIGHT;
        }
    }

    /**
     * Pairs a requested time and scrub type with the view the loaded image goes into.
     */
    class ScrubInfo {
        public final long time;
        public final ScrubType scrubType;
        public final ImageView preview;

        public ScrubInfo(long time, ImageView preview, ScrubType scrubType) {
            this.time = time;
            this.preview = preview;
            this.scrubType = scrubType;
        }
    }

    /**
     * Loads thumbs for each time and set it to each preview in previews list related to specific time thumb was requested
     *
     * @param channelId channel id
     * @param previews  list of image views to load thumb
     * @param startDate time from
     * @param endDate   time to
     */
    void loadThumbs(int channelId, List<ImageView> previews, long startDate, long endDate);

    /**
     * Loads thumb for specified time
     *
     * @param channelId channel id
     * @param preview   image view to load thumb
     * @param startDate time from
     * @param endDate   time to
     */
    void loadThumb(int channelId, ImageView preview, long startDate, long endDate);

    /**
     * Loads zoom scrub for center and 2 border scrubs for each time and set it to each preview in previews list related to specific time zoom scrub was requested
     *
     * @param channelId channel id
     */
    void loadZoomScrubs(int channelId, ArrayList<ScrubInfo> scrubInfos);

    void stopScrubLoading();


}
