/*
 * Renders each future EventItem as a row showing channel logo, title, lowercased start date,
 * description, and an alarm icon when a reminder is set. Rows are reused through a ViewHolder
 * stored in the convert view's tag. Every view is set on each bind, so a recycled row never keeps
 * the previous event's content.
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
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.utils.TimeFormat;
import com.selsatia.golive.utils.image.ImageDownloadManager;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * The class is used to display search result programs in future events list
 *
 */
public class FutureEventsAdapter extends ArrayAdapter<EventItem> {

    /**
     * Caches the row's child views, so findViewById runs only when a row is first inflated.
     */
    private static class ViewHolder {
        ImageView ivChannelLogo;
        TextView tvDescription;
        TextView tvDate;
        TextView tvProgramName;
        ImageView ivAlarm;

        ViewHolder(View convertView) {
            ivChannelLogo = (ImageView) convertView.findViewById(R.id.search_item_logo);
            ivAlarm = (ImageView) convertView.findViewById(R.id.search_item_alarm);
            tvProgramName = (TextView) convertView.findViewById(R.id.search_item_program_name);
            tvDate = (TextView) convertView.findViewById(R.id.search_item_date);
            tvDescription = (TextView) convertView.findViewById(R.id.search_item_program_description);
        }
    }

    /**
     * @param context used for get View properties
     * @param eventListItems to list list items from them
     */
    public FutureEventsAdapter(Context context, List<EventItem> eventListItems) {
        super(context, R.layout.future_event_item, eventListItems);
    }

    /**
     * The format is fetched from TimeFormat on each call instead of being kept in a field.
     */
    private SimpleDateFormat getDateFormat() {
        return TimeFormat.SEARCH_PAGE_DATE_FORMAT.get();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        EventItem eventListItem = getItem(position);

        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, and the holder is stored in the tag so recycled rows can
            // skip the lookups.
            convertView = View.inflate(getContext(), R.layout.future_event_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every row gets the same content description, so rows cannot be told apart by that value.
        convertView.setContentDescription("search_item");

        // When position is at or past the count, the returned view keeps whatever it last showed.
        if (position < getCount()) {
            String channelDescr = eventListItem.getDescription();
            // A null description becomes a single space, which still replaces the old text on a
            // recycled row.
            holder.tvDescription.setText(channelDescr == null ? " " : channelDescr);
            holder.tvProgramName.setText(eventListItem.getTitle());
            holder.tvDate.setText(getDateFormat().format(eventListItem.getStart()).toLowerCase());

            //load images
            String url = eventListItem.getChannelLogo();
            ImageDownloadManager.showChannelLogoWithTransparent(getContext(), holder.ivChannelLogo, url);
            // Both branches set the alarm icon's visibility, because a recycled row would
            // otherwise keep the icon state of the event it showed before.
            if (eventListItem.isHasReminder()) {
                holder.ivAlarm.setVisibility(View.VISIBLE);
            }else {
                holder.ivAlarm.setVisibility(View.GONE);
            }

        }
        return convertView;
    }
}
