/*
 * Shows each ServiceDevice's friendly name in a row_device list row. The two constructor flags are
 * fixed for the adapter's life. One enables or disables every row at once. The other switches all
 * rows to the dialog text colour.
 */
package com.selsatia.golive.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selsatia.golive.R;
import com.selsatia.golive.model.ServiceDevice;

import java.util.List;

/**
 * Represents individual device list items, optionally selectable and with
 * dark text.
 */
public class DevicesAdapter extends ArrayAdapter<ServiceDevice> {
    private final LayoutInflater inflater;
    private boolean isSelectable;
    private boolean isDarkItems;

    public DevicesAdapter(Context context, List<ServiceDevice> deviceList, boolean selectable, boolean darkItems) {
        super(context, R.layout.row_device, deviceList);
        isSelectable = selectable;
        isDarkItems = darkItems;
        inflater = LayoutInflater.from(context);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A row is inflated only when the list offers no recycled view.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.row_device, parent, false);
        }

        ServiceDevice device = getItem(position);
        TextView tv = (TextView)convertView.findViewById(R.id.row_device_text);
        tv.setText(device.getFriendlyName());
        // The colour is only ever set, never reset. Because the flag is the same for every row of
        // this adapter, recycled rows already have the right colour.
        if (isDarkItems) {
            tv.setTextColor(ContextCompat.getColor(getContext(), R.color.list_text_color_dialog));
        }

        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // When selectable is false, every row reports disabled, so the list does not treat any row
        // as clickable or selectable.
        return isSelectable;
    }

    @Override
    public boolean isEnabled(int position) {
        return isSelectable;
    }
}
