/*
 * Decides what the update button does. It opens the view's URL when at least one activity can
 * handle it; otherwise, or when there is no URL, it sends the user to the home screen. All intent
 * building, resolving and launching goes through CheckVersionDialogView.
 */
package com.selsatia.golive.dialog;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.selsatia.golive.App;
import com.selsatia.golive.mvp.BasePresenter;
import com.selsatia.golive.utils.Log;

public class CheckVersionDialogPresenter extends BasePresenter<CheckVersionDialogView> {

    private static final String TAG = "CheckVersionDialogPresenter";

    public CheckVersionDialogPresenter(CheckVersionDialogView mvpView) {
        super(mvpView);
    }

    public void onNeutralBtnClick(View v) {
        if (getMvpView().getUrl() == null) {
            goToHomeScreen();
            return;
        }
        String url = getMvpView().getUrl();
        Intent browserIntent = getMvpView().getIntentByUri(Uri.parse(url));
        // A count of zero means no app can open the URL, so the presenter falls back to the home
        // screen.
        int activitiesNum = getMvpView().getResolvedActivitiesCount(App.getContext(), browserIntent);

        if (activitiesNum > 0) {
            startActivity(browserIntent);
        } else {
            goToHomeScreen();
        }
    }

    public void startActivity(Intent browserIntent) {
        getMvpView().startActivityByIntent(browserIntent);
    }

    private void goToHomeScreen() {
        // The same message is logged for a null URL as for a URL no app can handle.
        Log.e(TAG, "onUpdateBtnClick error : there are no apps to handle the update intent");
        startActivity(getMvpView().getGoHomeIntent());
    }
}
