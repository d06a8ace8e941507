/*
 * Renders each ongoing EventItem as a row showing channel logo, title, lowercased start date,
 * description, and a live preview image. Rows are reused through a ViewHolder stored in the
 * convert view's tag. Preview loading goes through a PreviewLoader held only by a weak reference.
 * It is throttled per ImageView: the same channel is not requested again within five minutes. The
 * time and channel id of the last request are stored as tags on the preview view.
 */
package com.selsatia.golive.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatia.golive.R;
import com.selsatia.golive.loader.PreviewLoader;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.utils.TimeFormat;
import com.selsatia.golive.utils.image.ImageDownloadManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * The class is used to display search result programs in ongoing event list
 *
 */
public class OngoingEventsAdapter extends ArrayAdapter<EventItem> {

    private static class ViewHolder {
        ImageView ivChannelLogo;
        ImageView ivPreview;
        TextView tvDescription;
        TextView tvDate;
        TextView tvProgramName;

        ViewHolder(View convertView) {
            ivChannelLogo = (ImageView) convertView.findViewById(R.id.search_item_logo);
            ivPreview = (ImageView) convertView.findViewById(R.id.search_item_preview);
            tvProgramName = (TextView) convertView.findViewById(R.id.search_item_program_name);
            tvDate = (TextView) convertView.findViewById(R.id.search_item_date);
            tvDescription = (TextView) convertView.findViewById(R.id.search_item_program_description);
        }
    }

    /**
     * A weak reference, so the adapter does not keep the loader alive. Once the loader is
     * collected, previews simply stop loading.
     */
    private WeakReference<PreviewLoader> previewLoaderReference;
    /**
     * 5 * 60 * 1000 = 300000 ms, the minimum gap between preview requests for the same channel on
     * the same view.
     */
    private static final long GAP_TIME_UPDATE_PREVIEW = 5 * 60 * 1000; // 5 min.

    /**
     * @param context used for get View properties
     * @param eventListItems to list list items from them
     * @param previewLoader to be referenced for loading channel preview image
     */
    public OngoingEventsAdapter(Context context, List<EventItem> eventListItems, PreviewLoader previewLoader) {
        super(context, R.layout.event_item, eventListItems);
        previewLoaderReference = new WeakReference<>(previewLoader);
    }

    private SimpleDateFormat getDateFormat() {
        return TimeFormat.SEARCH_PAGE_DATE_FORMAT.get();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // getView binds every field on each call, the same way as the future-events list, and then
        // asks for a preview.
        EventItem eventListItem = getItem(position);

        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.event_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        convertView.setContentDescription("search_item");

        // Past the count, the view keeps its previous content and no preview is requested.
        if (position < getCount()) {
            String channelDescr = eventListItem.getDescription();
            holder.tvDescription.setText(channelDescr == null ? " " : channelDescr);
            holder.tvProgramName.setText(eventListItem.getTitle());
            holder.tvDate.setText(getDateFormat().format(eventListItem.getStart()).toLowerCase());

            //load images
            String url = eventListItem.getChannelLogo();
            ImageDownloadManager.showChannelLogoWithTransparent(getContext(), holder.ivChannelLogo, url);
            // The preview request goes through the throttle check in loadImagePreview, so frequent
            // rebinds while scrolling do not reload the image each time.
            loadImagePreview(eventListItem.getChannelId(), holder.ivPreview);
        }
        return convertView;
    }

    private void loadImagePreview(int channelId, ImageView channelPreviewImageView) {
        if (previewLoaderReference == null) {
            return;
        }

        // The timestamp is stored on the ImageView together with its channel. A recycled view bound
        // to another channel loads again.
        Object tag = channelPreviewImageView.getTag(R.id.last_time_update_tag_id);
        // The request is skipped only when both tags exist and the channel matches. For example,
        // the same channel requested 2 minutes ago is skipped, 6 minutes ago it reloads, and a
        // different channel reloads at once.
        if (tag != null && Integer.valueOf(channelId).equals(channelPreviewImageView.getTag(R.id.row_channel_id))) {
            // The stored tag is a boxed long, so the cast unboxes it.
            long lastTimeLoading = (long) tag;
            long now = System.currentTimeMillis();
            if (now - lastTimeLoading < GAP_TIME_UPDATE_PREVIEW) {
                return; // don't need to load channel preview image
            }
        }

        // The tags are written only when the loader still exists, so a missed load does not start
        // the five-minute wait.
        PreviewLoader previewLoader = previewLoaderReference.get();
        if (previewLoader != null) {
            // The timestamp is taken before the load starts, so the five-minute gap counts from
            // the request, not from when the image arrives.
            channelPreviewImageView.setTag(R.id.last_time_update_tag_id, System.currentTimeMillis());
            channelPreviewImageView.setTag(R.id.row_channel_id, channelId);
            previewLoader.loadImagePreview(channelId, channelPreviewImageView);
        }
    }
}
