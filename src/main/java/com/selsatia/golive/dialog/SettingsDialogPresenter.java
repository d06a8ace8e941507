/*
 * Presenter for the settings dialog: it picks which sections the view shows, records the user's
 * choices in Settings and analytics, and runs loaders that send the usage-statistics choice,
 * delete a device and reload the device list. Each loader request first shows the progress view,
 * and its listener hides it when the result arrives. The device list passed in at construction is
 * the one handed to the view, and a reload refills it in place. A failed delete puts the device
 * back, and a failed statistics request flips the switch back.
 */
package com.selsatia.golive.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.selsatia.client.integrationlayer.internal.PlayerSettings;
import com.selsatia.golive.App;
import com.selsatia.golive.R;
import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.loader.DeleteDeviceLoader;
import com.selsatia.golive.loader.DevicesListLoader;
import com.selsatia.golive.loader.LoaderId;
import com.selsatia.golive.loader.SendUsageStatisticsLoader;
import com.selsatia.golive.loader.callback.BaseLoaderCallback;
import com.selsatia.golive.loader.callback.LoaderResponseListener;
import com.selsatia.golive.loader.result.LoadingResult;
import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.SendUsageStatistics;
import com.selsatia.golive.model.ServiceDevice;
import com.selsatia.golive.mvp.BasePresenter;
import com.selsatia.golive.player.PlayerFactory;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class SettingsDialogPresenter extends BasePresenter<SettingsDialogView> {

    private final Settings settings;
    private final AnalyticsManager analyticsManager;
    /**
     * Refilled with clear and addAll rather than reassigned, so the list object given to the view
     * by initDeviceList stays the same one.
     */
    private List<ServiceDevice> deviceList;

    SettingsDialogPresenter(SettingsDialogView mvpView, Settings settings, AnalyticsManager analyticsManager,
                            List<ServiceDevice> deviceList) {
        super(mvpView);
        this.settings = settings;
        this.analyticsManager = analyticsManager;
        this.deviceList = deviceList;
    }

    void initSendUsageStatisticsUi(View mainLayout, boolean isCheckboxVisible, boolean isCollectionStatisticsTypeRequired) {
        // The section is built if either flag is set; it is hidden only when both are false.
        if (isCheckboxVisible || isCollectionStatisticsTypeRequired) {
            getMvpView().initSendUsageStatisticsUI(mainLayout);
        } else {
            getMvpView().hideUsageStatisticsLayout(mainLayout);
        }
    }

    void onSendUsageStatisticsCheckedChanged(CompoundButton sendAnonymousStatisticsSwitch) {
        // A true tag under this id swallows one change: the tag is reset to false and no request
        // is sent. Any other state, including no tag, sends the switch's new value.
        if (sendAnonymousStatisticsSwitch.getTag(R.id.view_tag_switch_statistics_to_deny_listener_call) != null &&
                (boolean) sendAnonymousStatisticsSwitch.getTag(R.id.view_tag_switch_statistics_to_deny_listener_call)) {
            sendAnonymousStatisticsSwitch.setTag(R.id.view_tag_switch_statistics_to_deny_listener_call, false);
        } else {
            sendUsageStatisticsRequest((Switch) sendAnonymousStatisticsSwitch);
        }
    }

    void initVideoQualityInMobileNetwork(View view, boolean isMobileNetwork) {
        // A TV dongle never shows this section, even on a mobile network.
        if (isMobileNetwork && !App.isTvDongle()) {
            getMvpView().showAndInitVideoQualityInMobileNetworkContainer(view);
        } else {
            getMvpView().hideVideoQualityInMobileNetworkContainer(view);
        }
    }

    void onVideoQualitySwitchChanged(boolean checked, PlayerSettings playerSettings) {
        // The value goes to both the passed player settings and the stored settings, after the
        // analytics event.
        analyticsManager.sendEvent("Settings - Use Low Video Quality in Mobile Network", checked ? "On" : "Off");
        playerSettings.setLowVideoQualityInMobileNetwork(checked);
        settings.setLowVideoQualityInMobileNetwork(checked);
    }

    void initDeviceList(@NonNull View deviceContainer) {
        getMvpView().initDeviceList(deviceContainer, deviceList);
    }

    // Sorts devices by name and moves the current device to the top.
    void reorderDevices(List<ServiceDevice> deviceList, String currentDeviceId) {
        // The list is sorted in place, so it must be mutable; currentDeviceId must be non-null
        // whenever the list has items.
        if (deviceList == null || deviceList.isEmpty()) {
            return;
        }
        // Names are compared ignoring case, so "alpha" sorts before "Beta".
        Collections.sort(deviceList, new Comparator<ServiceDevice>() {
            @Override
            public int compare(ServiceDevice lhs, ServiceDevice rhs) {
                return lhs.getFriendlyName().compareToIgnoreCase(rhs.getFriendlyName());
            }
        });

        // Defaults to the first device, so when no id matches, the first slot is rewritten with
        // itself.
        ServiceDevice serviceDevice = deviceList.get(0);
        int i = 0;
        for (; i < deviceList.size(); i++) {
            if (currentDeviceId.equalsIgnoreCase(deviceList.get(i).getCxDeviceId())) {
                serviceDevice = deviceList.get(i);
                break;
            }
        }
        // If nothing matched, i is reset to 0, the shift loop below does nothing, and the list
        // stays purely sorted.
        if (i >= deviceList.size()) {
            i = 0;
        }

        // Each device above index i moves down one slot, overwriting the matched one. For sorted
        // [A,B,C] with C current (i=2), the steps give [A,B,B], then [A,A,B], and the set below
        // gives [C,A,B].
        for (; i > 0; i--) {
            deviceList.set(i, deviceList.get(i - 1));
        }
        deviceList.set(0, serviceDevice);
    }

    void sendDeleteDeviceRequest(Context context, int position) {
        getMvpView().showProgressView();
        // The device is captured now so the failure listener can restore it at the same index.
        final ServiceDevice device = deviceList.get(position);
        getMvpView().restartLoader(LoaderId.DELETE_DEVICE_LOADER_ID, null,
                new BaseLoaderCallback<>(new DeleteDeviceLoader(context, deviceList.get(position)),
                        getDeleteDeviceLoaderResponseListener(position, device)));
    }

    @NonNull
    LoaderResponseListener<Void> getDeleteDeviceLoaderResponseListener(final int position, final ServiceDevice device) {
        return new LoaderResponseListener<Void>() {
            @Override
            public void onSuccess(@Nullable Void data) {
                getMvpView().hideProgressView();
            }

            @Override
            public void onFailed(Error.Codes error) {
                // Reinserts the device at its former index and gives the view the index and the
                // new size, so the list and the adapter show it again.
                deviceList.add(position, device);
                getMvpView().updateDeviceListAdapter(position, device, deviceList.size());
                getMvpView().hideProgressView();
                getMvpView().showErrorDialog(error);
            }
        };
    }

    void startDevicesListLoading(final Context context) {
        getMvpView().showProgressView();
        getMvpView().restartLoader(LoaderId.DEVICES_LOADER_ID, null,
                new LoaderManager.LoaderCallbacks<LoadingResult<List<ServiceDevice>>>() {
                    @Override
                    public Loader<LoadingResult<List<ServiceDevice>>> onCreateLoader(int id, Bundle args) {
                        // Raw cast so the loader fits the callback's generic result type.
                        return (Loader) new DevicesListLoader(context);
                    }

                    @Override
                    public void onLoadFinished(Loader<LoadingResult<List<ServiceDevice>>> loader,
                                               LoadingResult<List<ServiceDevice>> result) {
                        // The current device id is read when the result arrives and is used to put
                        // this device first.
                        String currentDeviceId = PlayerFactory.getDeviceId(context);
                        processDeviceListLoaderResult(result, currentDeviceId);
                    }

                    @Override
                    public void onLoaderReset(Loader<LoadingResult<List<ServiceDevice>>> loader) {
                    }
                });

    }

    void processDeviceListLoaderResult(LoadingResult<List<ServiceDevice>> result, String currentDeviceId) {
        // The loader is destroyed at once, so its result is not delivered a second time.
        getMvpView().destroyLoader(LoaderId.DEVICES_LOADER_ID);
        if (result.isSuccessful()) {
            List<ServiceDevice> deviceList = result.getData();
            // The local variable shadows the field. The field is emptied, then the fetched list is
            // sorted and reordered before being appended.
            this.deviceList.clear();
            reorderDevices(deviceList, currentDeviceId);
            this.deviceList.addAll(deviceList);
            getMvpView().updateDeviceListAdapter(deviceList);
        } else if (result.getError() != null) {
            getMvpView().showErrorDialog(result.getError());
        }
        getMvpView().hideProgressView();
    }

    @NonNull
    LoaderResponseListener<Void> getSendUsageStatisticsLoaderCallbackListener(final Switch sendAnonymousStatisticsSwitch) {
        return new LoaderResponseListener<Void>() {
            @Override
            public void onSuccess(@Nullable Void data) {
                // The switch's current checked state decides whether ACCEPTED or NOT_ACCEPTED is
                // stored.
                if (sendAnonymousStatisticsSwitch.isChecked()) {
                    settings.setSendAnonymousUsageStatistics(SendUsageStatistics.ACCEPTED);
                    analyticsManager.sendEvent("Settings - Switch Analytics", "On");
                } else {
                    analyticsManager.sendEvent("Settings - Switch Analytics", "Off");
                    settings.setSendAnonymousUsageStatistics(SendUsageStatistics.NOT_ACCEPTED);
                }
                getMvpView().hideProgressView();
            }

            @Override
            public void onFailed(Error.Codes error) {
                // Asks the view to flip the switch back, so it again matches the stored choice.
                getMvpView().toggleSwitchStatistics(sendAnonymousStatisticsSwitch);
                getMvpView().showErrorDialog(error);
                getMvpView().hideProgressView();
            }
        };
    }

    void sendUsageStatisticsRequest(final Switch sendAnonymousStatisticsSwitch) {
        getMvpView().showProgressView();
        // The loader gets the switch's checked state as it is when the request starts.
        getMvpView().restartLoader(LoaderId.SEND_USAGE_STATISTICS_LOADER_ID, null, new BaseLoaderCallback<>(new SendUsageStatisticsLoader<>
                        (sendAnonymousStatisticsSwitch.getContext(), sendAnonymousStatisticsSwitch.isChecked()),
                getSendUsageStatisticsLoaderCallbackListener(sendAnonymousStatisticsSwitch)));
    }
}
