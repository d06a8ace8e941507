/*
 * Contract the settings dialog implements for SettingsDialogPresenter: it shows or hides sections,
 * progress and error dialogs, and updates the device adapter. It also starts and destroys loaders
 * for the presenter, which never touches a LoaderManager itself.
 */
package com.selsatia.golive.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.view.View;
import android.widget.Switch;

import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.ServiceDevice;
import com.selsatia.golive.mvp.MvpView;

import java.util.List;

public interface SettingsDialogView extends MvpView {

    void initSendUsageStatisticsUI(View mainLayout);

    void hideProgressView();

    void toggleSwitchStatistics(Switch sendAnonymousStatisticsSwitch);

    void showErrorDialog(Error.Codes error);

    void showProgressView();

    void hideUsageStatisticsLayout(View mainLayout);

    /**
     * The presenter always passes null for loaderParams.
     */
    void restartLoader(int loaderId, Bundle loaderParams, LoaderManager.LoaderCallbacks loaderCallbacks);

    void initDeviceList(@NonNull View deviceContainer, List<ServiceDevice> deviceList);

    /**
     * Called after a failed delete; deviceListSize is the size after the device was put back.
     */
    void updateDeviceListAdapter(int position, ServiceDevice deviceToDelete, int deviceListSize);

    void updateDeviceListAdapter(List<ServiceDevice> deviceList);

    void showAndInitVideoQualityInMobileNetworkContainer(View view);

    void hideVideoQualityInMobileNetworkContainer(View view);

    void destroyLoader(int loaderId);
}
