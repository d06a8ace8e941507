/*
 * Pairs a view that displays a list of ConnectedApp entries with a repository that loads that list
 * and reports back to ConnectedAppsPresenter.
 */
package com.selsatia.golive.dialog.connectedapps;

import com.selsatia.golive.model.ConnectedApp;
import com.selsatia.golive.mvp.MvpRepository;
import com.selsatia.golive.mvp.MvpView;

import java.util.List;

public interface ConnectedAppsContract {

  interface View extends MvpView {

    void showAppList(List<ConnectedApp> appList);

  }

  interface Repository extends MvpRepository<ConnectedAppsPresenter> {

    void loadAppList();

  }

}
