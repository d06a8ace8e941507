/*
 * Shows the list of devices as swipeable rows with a delete action. At bind time each row and its
 * delete label are tagged with their position, and at holder creation with their swipe layout. One
 * shared click listener reads those tags, tells the callback which index to delete, then removes
 * the item and tells the RecyclerView. The first row is checked and locked against right swipe
 * when it is this device. A single static swipe listener, shared by all rows, logs swipe-open
 * analytics events.
 */
package com.selsatia.golive.adapter;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsatia.golive.App;
import com.selsatia.golive.R;
import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.model.ServiceDevice;
import com.selsatia.golive.player.PlayerFactory;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.util.List;

/**
 * This adapter is used for representation of devices list item to user
 */
public class DevicesRecyclerViewAdapter extends RecyclerSwipeAdapter<DevicesRecyclerViewAdapter.ViewHolder> {
    private List<ServiceDevice> items;
    private DevicesAdapterCallback callback;

    /**
     * Listener shared by the delete label and the row itself. It depends on the position and
     * swipe-layout tags set in ViewHolder and onBindViewHolder.
     */
    private View.OnClickListener deleteDeviceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final SwipeLayout swipeLayout = (SwipeLayout) view.getTag(R.id.item_swipe_layout_view);
            // A click from a LinearLayout acts only on a TV dongle, and only while its swipe
            // layout is not closed. Clicks from other views, such as the delete label, go straight
            // on to deletion.
            if (view instanceof LinearLayout) {
                if (!App.isTvDongle()) {
                    return;
                } else if (swipeLayout.getOpenStatus() == SwipeLayout.Status.Close) {
                    return;
                }
            }
            // The position comes from the tag written in the latest onBindViewHolder, not from the
            // holder's adapter position.
            final int i = (Integer) view.getTag(R.id.item_view_position);

            AnalyticsManager.getInstance()
                    .sendEvent("Settings - Device list", "Delete device");

            //Need to send delete request first because the device will be removed from recycler view
            if (callback != null) {
                callback.sendDeleteDeviceRequest(i);
            }
            // The removed row's swipe layout is dropped from the item manager before the list
            // shrinks.
            mItemManger.removeShownLayouts(swipeLayout);
            items.remove(i);
            notifyItemRemoved(i);
            // Rows after the removed one are rebound so that their position tags shift down by
            // one. Without this, a later delete would use a stale index and remove the wrong
            // device.
            notifyItemRangeChanged(i, items.size());
            mItemManger.closeAllItems();
        }
    };

    /**
     * Static, so every row of every adapter instance shares one listener and one timestamp.
     */
    private static SwipeLayout.SwipeListener swipeListener = new SwipeLayout.SwipeListener() {

        final long TIME_THRESHOLD_MILLIS = 50;
        long timestamp = System.currentTimeMillis();

        @Override
        public void onStartOpen(SwipeLayout layout) {
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            long currentMillis = System.currentTimeMillis();
            // An open counts as a user swipe only when more than 50 ms have passed since the
            // previous onOpen. For example, two opens 30 ms apart log only the first. The
            // timestamp is updated either way, and on the first call it holds the time the class
            // was loaded.
            boolean isOpened = currentMillis - timestamp > TIME_THRESHOLD_MILLIS;
            if (isOpened) {
                AnalyticsManager.getInstance().sendEvent("Settings - Device list"
                        , "Swipe left");
            }
            timestamp = System.currentTimeMillis();
        }

        @Override
        public void onStartClose(SwipeLayout layout) {
        }

        @Override
        public void onClose(SwipeLayout layout) {
        }

        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
        }

        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
        }
    };

    /**
     * Receives the index of the device to delete. It is called before the item leaves the list, so
     * the index still points at that device.
     */
    public interface DevicesAdapterCallback {
        void sendDeleteDeviceRequest(int pos);
    }

    public DevicesRecyclerViewAdapter(List<ServiceDevice> items, DevicesAdapterCallback devicesAdapterCallback) {
        this.items = items;
        this.callback = devicesAdapterCallback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_device_swipe, parent, false);
        return new ViewHolder(v, deleteDeviceClickListener);
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        String currDeviceId = PlayerFactory.getDeviceId(viewHolder.tvDeviceName.getContext());
        // Only the first row can be marked as this device, and the id match ignores case. That row
        // cannot be swiped right, so the current device cannot be deleted.
        if (position == 0 &&
                currDeviceId.equalsIgnoreCase(items.get(position).getCxDeviceId())) {
            viewHolder.tvDeviceName.setChecked(true);
            viewHolder.swipeLayout.setRightSwipeEnabled(false);
        } else {
            viewHolder.tvDeviceName.setChecked(false);
            viewHolder.swipeLayout.setRightSwipeEnabled(true);
        }
        viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        viewHolder.tvDeviceName.setText(items.get(position).getFriendlyName());
        // Lets the swipe item manager restore the open or closed state of this position on a
        // recycled view.
        mItemManger.bindView(viewHolder.itemView, position);
        // Both tags are refreshed on every bind, because holders move between positions.
        viewHolder.itemView.setTag(R.id.item_view_position, position);
        viewHolder.tvDeleteDevice.setTag(R.id.item_view_position, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    /**
     * Tags each row and its delete label with the row's swipe layout, so the shared click listener
     * can close and unregister it.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        SwipeLayout swipeLayout;
        TextView tvDeleteDevice;
        CheckedTextView tvDeviceName;
        View topLayer;
        View itemView;

        public ViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView);
            this.itemView = itemView;
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            tvDeleteDevice = (TextView) itemView.findViewById(R.id.tv_delete);
            tvDeviceName = (CheckedTextView) itemView.findViewById(R.id.row_device_text);
            topLayer = itemView.findViewById(R.id.top_layer);
            swipeLayout.addSwipeListener(swipeListener);
            itemView.setTag(R.id.item_swipe_layout_view, swipeLayout);
            tvDeleteDevice.setTag(R.id.item_swipe_layout_view, swipeLayout);
            tvDeleteDevice.setOnClickListener(clickListener);
            itemView.setOnClickListener(clickListener);
            // The top layer swaps to a focus background while the row holds focus and back to the
            // plain colour when it loses focus.
            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        topLayer.setBackgroundResource(R.drawable.bg_focusable_swipe_device_list_item);
                    } else {
                        topLayer.setBackgroundResource(R.color.background_user_guide_dialog);
                    }

                }
            });
        }
    }
}
