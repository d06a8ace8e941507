/*
 * Decides the rate-app flow from the rating stored in Settings and sends an analytics event for
 * each step. appRatedInternal saves the rating and picks the layout. onBtnClick later reads the
 * saved rating again to choose between opening the store and submitting feedback.
 */
package com.selsatia.golive.dialog.rateapp;

import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.mvp.BasePresenter;

public class RateAppPresenter extends BasePresenter<RateAppContract.View> {

  private static final String TAG = RateAppPresenter.class.getSimpleName();

  private Settings settings;

  RateAppPresenter(RateAppContract.View view, Settings settings) {
    super(view);
    this.settings = settings;
    AnalyticsManager.getInstance().sendEvent("RateApp: Show dialog");
  }

  void appRatedInternal(int rating) {
    // The rating is saved before isPositiveFlow runs, because that check reads it back from
    // Settings.
    settings.setInternalAppRating(rating);
    getAnalyticsManager().sendEvent("RateApp: Rate internal", String.valueOf(rating));
    if (isPositiveFlow()) {
      getMvpView().showPositiveFlowUi();
    } else {
      getMvpView().showNegativeFlowUi();
    }
  }

  void onBtnClick() {
    if (isPositiveFlow()) {
      getAnalyticsManager().sendEvent("RateApp: Go to market");
      // The store path marks the app as rated on the market before leaving.
      settings.setThatAppRatedOnMarket();
      getMvpView().moveToMarket();
    } else {
      getAnalyticsManager().sendEvent("RateApp: Submit negative feedback");
      getMvpView().submitFeedback();
    }
  }

  Boolean isPositiveFlow() {
    // Compares the stored rating with RateAppDialog.INTERNAL_RATING_THRESHOLD, so a stored 4 gives
    // true and a stored 3 gives false.
    return settings.getInternalAppRating() > RateAppDialog.INTERNAL_RATING_THRESHOLD;
  }

  AnalyticsManager getAnalyticsManager() {
    return AnalyticsManager.getInstance();
  }
}
