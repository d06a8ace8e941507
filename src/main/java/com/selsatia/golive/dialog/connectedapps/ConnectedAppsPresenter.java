/*
 * Links the connected-apps dialog to its repository: it forwards load requests down and hands the
 * loaded list back to the view.
 */
package com.selsatia.golive.dialog.connectedapps;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import com.selsatia.golive.model.ConnectedApp;
import com.selsatia.golive.mvp.BasePresenter;
import com.selsatia.golive.utils.Log;

import java.util.List;

public class ConnectedAppsPresenter extends BasePresenter<ConnectedAppsContract.View> {

  private static final String TAG = ConnectedAppsPresenter.class.getSimpleName();

  ConnectedAppsContract.Repository repository;

  public ConnectedAppsPresenter(Context context, ConnectedAppsContract.View mvpView, LoaderManager loaderManager) {
    super(mvpView);
    // The repository is given this presenter right after creation, because its success callback
    // calls appListLoaded on it.
    repository = new ConnectedAppsRepository(context, loaderManager);
    repository.setPresenter(this);
  }

  public void loadAppList() {
    repository.loadAppList();
  }

  /**
   * Called from the repository's loader callback; logs the list and passes it unchanged to the
   * view.
   */
  public void appListLoaded(List<ConnectedApp> connectedApps) {
    Log.d(TAG, "App list loaded: " + connectedApps.toString());
    getMvpView().showAppList(connectedApps);
  }
}
