package com.selsatia.golive.loader;

/**
 * Loader ids. Each must be unique within the LoaderManager that uses it, because initLoader with
 * an id already in use returns the existing loader.
 */
public interface LoaderId {
    int LOGIN_ID = 1;
    int LOADER_REFRESH_TOKEN = 2;

    /**
     * Identifier for Channels Loader
     */
    int CHANNELS_LOADER_ID = 11;

    /**
     * Identifier for Devices Loader
     */
    int DEVICES_LOADER_ID = 12;

    /**
     * Identifier for Devices Loader of the devices dialog
     */
    int DIALOG_DEVICES_LOADER_ID = 13;

    int DIALOG_DEVICES_REPLACE_ID = 14;

    /**
     * Identifier for Thumbnail Loader
     */
    int THUMB_LOADER_ID = 15;

    /**
     * Identifier for Thumbnails Loader
     */
    int THUMBS_LOADER_ID = 16;

    /**
     * Identifier for Scrub Loader
     */
    int SCRUB_LOADER_ID = 17;

    int ZOOM_SCRUBS_LOADER_ID = 18;

    int CHECK_VERSION_LOADER = 19;

    int CATCHUP_LOADER_ID = 20;

    int POPULAR_LIST_TYPES_LOADER_ID = 21;

    int POPULAR_LOADER_ID = 22;

    int SEND_USAGE_STATISTICS_LOADER_ID = 23;

    int DELETE_DEVICE_LOADER_ID = 24;

    int EPG_LOADER_ID = 25;

    int EPG_EVENT_LOADER_ID = 26;

    int SEARCH_PAST_EVENTS_ID = 27;

    int SEARCH_FUTURE_EVENTS_ID = 28;

    int CHANNEL_EPG_LOADER_ID = 29;

    int SEARCH_ONGOING_EVENTS_ID = 30;

    int LOAD_CONNECTED_APPS_ID = 31;
}
