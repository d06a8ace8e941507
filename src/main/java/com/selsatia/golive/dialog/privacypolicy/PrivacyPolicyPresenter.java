/*
 * Maps privacy policy dialog events to view actions.
 */
package com.selsatia.golive.dialog.privacypolicy;

import com.selsatia.golive.mvp.BasePresenter;

public class PrivacyPolicyPresenter extends BasePresenter<PrivacyPolicyContract.View> {

  public PrivacyPolicyPresenter(PrivacyPolicyContract.View view) {
    super(view);
  }

  void onBackBtnPressed() {
    getMvpView().closeApp();
  }

  /**
   * Order matters: the flag is saved and LoginActivity started before the host activity is
   * finished.
   */
  void onAcceptBtnClick() {
    getMvpView().setPrivacyPolicyAccepted();
    getMvpView().launchApp();
    getMvpView().closeApp();
  }
}
