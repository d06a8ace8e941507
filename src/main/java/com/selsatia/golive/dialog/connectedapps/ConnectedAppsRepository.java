/*
 * Loads the connected-apps list through the LoaderManager, using ConnectedAppsLoader wrapped in
 * BaseLoaderCallback, and reports the result to the presenter given through setPresenter.
 * setPresenter must be called before a load completes, since the success path calls the presenter
 * directly.
 */
package com.selsatia.golive.dialog.connectedapps;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import com.selsatia.golive.loader.ConnectedAppsLoader;
import com.selsatia.golive.loader.LoaderId;
import com.selsatia.golive.loader.callback.BaseLoaderCallback;
import com.selsatia.golive.loader.callback.LoaderResponseListener;
import com.selsatia.golive.model.ConnectedApp;

import java.util.List;

public class ConnectedAppsRepository implements ConnectedAppsContract.Repository {

  private Context context;

  private LoaderManager loaderManager;

  private ConnectedAppsPresenter presenter;

  ConnectedAppsRepository(Context context, LoaderManager loaderManager) {
    this.context = context;
    this.loaderManager = loaderManager;
  }

  @Override
  public void setPresenter(ConnectedAppsPresenter presenter) {
    this.presenter = presenter;
  }

  @Override
  public void loadAppList() {
    // restartLoader drops any running loader with this id and starts a new one, so each call
    // reloads the list rather than reusing an earlier result.
    loaderManager.restartLoader(LoaderId.LOAD_CONNECTED_APPS_ID, null, new BaseLoaderCallback<>(new ConnectedAppsLoader(context),
        new LoaderResponseListener<List<ConnectedApp>>() {
          @Override
          public void onSuccess(List<ConnectedApp> connectedApps) {
            presenter.appListLoaded(connectedApps);
          }

          @Override
          public void onFailed(com.selsatia.golive.model.Error.Codes errorCode) {
            // Any loader failure becomes an unchecked exception naming the raw connected_apps.xml
            // resource, and the error code is not passed on.
            throw new IllegalStateException("Check XML file parsing .../res/raw/connected_apps.xml");
          }
        }));
  }
}
