/*
 * Dialog that shows the connected apps in a RecyclerView and opens the chosen one. On view
 * creation it builds a ConnectedAppsPresenter and asks it to load the list. The loaded list comes
 * back through showAppList, which attaches an adapter. Tapping a row starts the installed app, or
 * sends the user to the store page for its id when no launch intent exists.
 */
package com.selsatia.golive.dialog.connectedapps;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsatia.golive.R;
import com.selsatia.golive.adapter.ConnectedAppsAdapter;
import com.selsatia.golive.dialog.BaseDialog;
import com.selsatia.golive.model.ConnectedApp;
import com.selsatia.golive.utils.Log;

import java.util.List;

public class ConnectedAppsDialog extends BaseDialog implements ConnectedAppsContract.View {

  public static final String TAG = ConnectedAppsDialog.class.getSimpleName();

  private ConnectedAppsPresenter presenter;

  private RecyclerView recyclerView;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // A new presenter, and with it a new repository, is built each time the view is created, so
    // every recreation triggers a fresh load.
    presenter = new ConnectedAppsPresenter(getContext(), this, getLoaderManager());
    View root = inflater.inflate(R.layout.dialog_connected_apps, container, false);
    recyclerView = (RecyclerView) root.findViewById(R.id.rv_connected_apps);
    root.findViewById(R.id.dialog_btn_ok).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    // Loading starts only after recyclerView is assigned, because showAppList writes the adapter
    // into it.
    presenter.loadAppList();
    return root;
  }

  @Override
  public void showAppList(final List<ConnectedApp> appList) {
    Log.d(TAG, "Connected app list: " + appList.toString());
    // The click listener maps the tapped row view back to its adapter position and indexes the
    // same appList handed to the adapter, so positions match the list order.
    ConnectedAppsAdapter connectedAppsAdapter = new ConnectedAppsAdapter(getContext(), appList, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        int itemPosition = recyclerView.getChildAdapterPosition(view);
        ConnectedApp clickedApp = appList.get(itemPosition);
        // getLaunchIntentForPackage returns null when no installed package with that id has a
        // launcher entry, which sends the click to the store instead.
        Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(clickedApp.getAppId());
        if (launchIntent != null) {
          startActivity(launchIntent);
        } else {
          openAppOnMarket(clickedApp.getAppId());
        }
      }
    });
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.setAdapter(connectedAppsAdapter);
  }

  /**
   * Resolves the market URI and looks for a handler whose package is com.android.vending; if
   * found, the intent is pinned to that component with new-task, reset-task and clear-top flags.
   * If no such handler exists, an https store page for the same id opens instead, so for id a.b
   * both routes ask for details?id=a.b.
   */
  private void openAppOnMarket(String appId) {
    boolean marketFound = false;
    Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
    PackageManager pm = getContext().getPackageManager();
    for (ResolveInfo info : pm.queryIntentActivities(market, 0)) {
      if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
        ActivityInfo activityInfo = info.activityInfo;
        ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
        market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        market.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        market.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        market.setComponent(componentName);
        getContext().startActivity(market);
        marketFound = true;
        break;
      }
    }
    if (!marketFound) {
      Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
      getContext().startActivity(webIntent);
    }
  }
}
