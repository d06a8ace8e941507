/*
 * Binds each ConnectedApp to a row_connected_app row that shows its name. The single click
 * listener given to the constructor is set on every row's root view when its holder is created.
 * The adapter attaches no position or item data to the row, so the listener has to work out which
 * app was clicked by its own means.
 */
package com.selsatia.golive.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsatia.golive.R;
import com.selsatia.golive.model.ConnectedApp;

import java.util.List;

public class ConnectedAppsAdapter extends RecyclerView.Adapter<ConnectedAppsAdapter.ViewHolder> {

    private Context context;
    private List<ConnectedApp> appList;
    private View.OnClickListener onClickListener;

    public ConnectedAppsAdapter(Context con, List<ConnectedApp> list, View.OnClickListener listener) {
        this.context = con;
        this.appList = list;
        this.onClickListener = listener;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvAppName;

        ViewHolder(View v) {
            super(v);
            // The listener is set once per holder, not per bind, so it stays fixed across
            // recycling.
            v.setOnClickListener(onClickListener);
            tvAppName = (TextView) v.findViewById(R.id.tv_app_name);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View itemView = layoutInflater.inflate(R.layout.row_connected_app, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        ConnectedApp app = appList.get(position);
        holder.tvAppName.setText(app.getName());
    }

    @Override
    public int getItemCount() {
        // The count reads the list passed in, so later changes to that list show up after a notify
        // call.
        return appList.size();
    }
}
