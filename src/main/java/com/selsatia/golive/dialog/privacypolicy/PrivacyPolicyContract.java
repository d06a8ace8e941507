/*
 * View actions the privacy policy presenter drives: store acceptance, open the app, close it.
 */
package com.selsatia.golive.dialog.privacypolicy;

import com.selsatia.golive.mvp.MvpView;

public interface PrivacyPolicyContract {

  interface View extends MvpView {

    void setPrivacyPolicyAccepted();

    void launchApp();

    void closeApp();

  }

}
