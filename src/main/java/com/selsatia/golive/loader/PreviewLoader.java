package com.selsatia.golive.loader;

import android.widget.ImageView;

/**
 * Abstraction for putting a channel's preview image into a given view.
 */
public interface PreviewLoader {

    /**
     * Load preview of channel with specified id to imageView
     * @param channelId Channel id
     * @param imageView image view for setting preview image
     */
    void loadImagePreview(int channelId, ImageView imageView);
}
