/*
 * View actions for the rate-app dialog: two follow-up layouts after rating, opening the store, and
 * sending feedback.
 */
package com.selsatia.golive.dialog.rateapp;

import com.selsatia.golive.mvp.MvpView;

public interface RateAppContract {

  interface View extends MvpView {

    void showPositiveFlowUi();

    void showNegativeFlowUi();

    void moveToMarket();

    void submitFeedback();

  }
}
