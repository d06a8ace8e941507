/*
 * Binds a list of EventItem objects to rows inflated from the event_item layout, showing title,
 * description, a lowercased start date and two remote images. getView reuses recycled rows through
 * a ViewHolder kept as the row's tag, so the child lookups run only once per inflated row, and
 * image loading is handed to ImageDownloadManager.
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

public class PastEventsAdapter extends ArrayAdapter<EventItem> {

    public PastEventsAdapter(Context context, List<EventItem> objects) {
        super(context, R.layout.event_item, objects);
    }

    /**
     * The format is fetched from TimeFormat on every call instead of being kept in a field, and it
     * decides how start times read.
     */
    private SimpleDateFormat getDateFormat() {
        return TimeFormat.SEARCH_PAGE_DATE_FORMAT.get();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        final EventItem item = getItem(position);

        ViewHolder holder;

        // A row is inflated only when no recycled one is offered; its holder is stored as the tag
        // so the else branch can recover it.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.event_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        convertView.setContentDescription("search_item");

        // Binding happens only for positions below getCount(); otherwise the row is returned
        // showing whatever it held before.
        if (position < getCount()) {
            String description = item.getDescription();
            // A null description is shown as a single space rather than being passed to setText.
            if (description == null) {
                description = " ";
            }

            holder.tvDescription.setText(description);
            holder.tvProgramName.setText(item.getTitle());
            holder.tvDate.setText(getDateFormat().format(item.getStart()).toLowerCase());
            ImageDownloadManager.showChannelLogoWithTransparent(getContext(), holder.ivChannelLogo, item.getChannelLogo());
            ImageDownloadManager.showSearchThumb(getContext(), holder.ivPreview, item.getThumbUrl());
        }
        return convertView;
    }

    /**
     * Holds the five child views of one row, looked up once when the row is inflated and read back
     * from the tag afterwards.
     */
    private static class ViewHolder {
        ImageView ivPreview;
        ImageView ivChannelLogo;
        TextView tvProgramName;
        TextView tvDate;
        TextView tvDescription;

        ViewHolder(View view) {
            ivChannelLogo = (ImageView) view.findViewById(R.id.search_item_logo);
            ivPreview = (ImageView) view.findViewById(R.id.search_item_preview);
            tvProgramName = (TextView) view.findViewById(R.id.search_item_program_name);
            tvDate = (TextView) view.findViewById(R.id.search_item_date);
            tvDescription = (TextView) view.findViewById(R.id.search_item_program_description);
        }
    }
}
