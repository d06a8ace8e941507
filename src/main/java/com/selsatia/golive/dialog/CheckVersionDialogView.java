/*
 * Contract the version-check presenter uses to read the URL, build intents, count handlers and
 * launch activities.
 */
package com.selsatia.golive.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selsatia.golive.mvp.MvpView;

public interface CheckVersionDialogView extends MvpView {

    int getResolvedActivitiesCount(Context applicationContext, Intent browserIntent);

    void startActivityByIntent(Intent browserIntent);

    String getUrl();

    Intent getIntentByUri(Uri parse);

    Intent getGoHomeIntent();
}
