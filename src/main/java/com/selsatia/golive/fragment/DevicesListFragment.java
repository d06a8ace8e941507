/*
 * Lets the user replace one registered device by picking it from a list, or log out instead. Two
 * loaders run in turn: the list loader fills the adapter and reveals the form, which stays hidden
 * until then. A click on a row enables the replace button, and the button starts the replace
 * loader with the chosen device. Results and errors go to the host activity through
 * DeviceReplaceCallback, and the loading dialog is shown through the activity's
 * LoadingDialogManager.
 */
package com.selsatia.golive.fragment;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatia.golive.R;
import com.selsatia.golive.adapter.DevicesAdapter;
import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.dialog.LoadingDialogManager;
import com.selsatia.golive.loader.DevicesListLoader;
import com.selsatia.golive.loader.LoaderId;
import com.selsatia.golive.loader.LogoutAsyncTask;
import com.selsatia.golive.loader.ReplaceDeviceLoader;
import com.selsatia.golive.loader.result.LoadingResult;
import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.ServiceDevice;
import com.selsatia.golive.ui.externalfont.ExternalFontTextView;
import com.selsatia.golive.utils.Log;

import java.util.List;
import java.util.Locale;

public class DevicesListFragment extends Fragment implements LoaderManager.LoaderCallbacks<LoadingResult>,
        LoadingDialogManager, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * The full class name is used as the log tag.
     */
    private static final String TAG = DevicesListFragment.class.getName();

    private static final int LOADER_DEVICES_LIST = LoaderId.DIALOG_DEVICES_LOADER_ID;
    private static final int LOADER_REPLACE_DEVICE = LoaderId.DIALOG_DEVICES_REPLACE_ID;

    private static final String ARG_SERVICE_DEVICE = "device";
    /**
     * Marks that no row has been clicked yet; onClick only acts on positions above this value.
     */
    private static final int NOTHING_SELECTED = -1;

    private TextView subtitleView;
    private ListView devicesListView;
    private DevicesAdapter adapter;
    private View formView, logoutButton;
    private Button replaceDeviceButton;
    private int selectedPosition;

    public static DevicesListFragment newInstance() {
        return new DevicesListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The form starts hidden and is shown only in loadDevicesListCompleted, so the user never
        // sees an empty list.
        formView = inflater.inflate(R.layout.fragment_devices_replace, container, false);
        subtitleView = (TextView) formView.findViewById(R.id.devices_list_subtitle);

        devicesListView = (ListView) formView.findViewById(R.id.devices_list);
        devicesListView.setOnItemClickListener(this);

        replaceDeviceButton = (Button) formView.findViewById(R.id.replace_device);
        replaceDeviceButton.setOnClickListener(this);

        logoutButton = formView.findViewById(R.id.devices_logout);
        logoutButton.setOnClickListener(this);
        ExternalFontTextView logoutTextView = (ExternalFontTextView) formView.findViewById(R.id.tv_devices_logout);
        // Tints every compound drawable of the logout label with the button font color.
        setTextViewDrawableColor(logoutTextView, R.color.main_button_font_color);

        formView.setVisibility(View.GONE);

        return formView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity must exist here because the loader is started through its support
        // LoaderManager.
        startDevicesListLoading();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position is kept so onClick can look up the matching device.
        replaceDeviceButton.setEnabled(true);
        selectedPosition = position;
    }

    @Override
    public void manageLoadingDialog(boolean show) {
        FragmentActivity activity = getActivity();
        // The request is handed to the activity, which owns the dialog; otherwise nothing happens.
        if (activity != null && activity instanceof LoadingDialogManager) {
            ((LoadingDialogManager) activity).manageLoadingDialog(show);
        }
    }

    private void setTextViewDrawableColor(TextView textView, @ColorRes int colorRes) {
        for (Drawable drawable : textView.getCompoundDrawables()) {
            if (drawable != null) {
                // SRC_IN keeps the drawable's shape but replaces its color with the resolved
                // color.
                drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), colorRes),
                        PorterDuff.Mode.SRC_IN));
            }
        }
    }

    private void startDevicesListLoading() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "startDevicesListLoading() failed: activity is null");
            return;
        }

        manageLoadingDialog(true);
        // Each reload disables replace and clears the selection, so a stale position cannot point
        // into a new list.
        replaceDeviceButton.setEnabled(false);
        selectedPosition = NOTHING_SELECTED;

        // restartLoader discards any earlier loader with this id and loads again.
        activity.getSupportLoaderManager().restartLoader(LOADER_DEVICES_LIST, null, this);
    }

    private void replaceDevice(ServiceDevice device) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "replaceDevice() failed: activity is null");
            return;
        }

        manageLoadingDialog(true);
        Bundle args = new Bundle(1);
        args.putSerializable(ARG_SERVICE_DEVICE, device);
        // The chosen device travels to onCreateLoader in the args bundle.
        activity.getSupportLoaderManager().restartLoader(LOADER_REPLACE_DEVICE, args, this);
    }

    @SuppressLint("StringFormatInvalid")
    private void loadDevicesListCompleted(List<ServiceDevice> devices) {
        adapter = new DevicesAdapter(getActivity(), devices, true, false);
        devicesListView.setAdapter(adapter);

        // The number of listed devices fills both placeholders, e.g. 3 devices give the values 3
        // and 3.
        int deviceLimit = devices.size();
        subtitleView.setText(String.format(Locale.US, getString(R.string.subtitle_account_limit_reached),
                deviceLimit, deviceLimit));

        formView.setVisibility(View.VISIBLE);
    }

    /**
     * Notifies the activity that the device replacement succeeded.
     */
    private void replaceDeviceCompleted() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof DeviceReplaceCallback) {
            ((DeviceReplaceCallback) activity).replaceDeviceCompleted();
        }
    }

    private void showDevicesListError(Error.Codes code) {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof DeviceReplaceCallback) {
            ((DeviceReplaceCallback) activity).getDevicesListError(code);
        }
    }

    private void showReplaceError(Error.Codes code) {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof DeviceReplaceCallback) {
            ((DeviceReplaceCallback) activity).replaceDeviceError(code);
        }
    }

    @Override
    public Loader<LoadingResult> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_DEVICES_LIST: {
                // The double cast through the raw Loader type lets each loader be returned as
                // Loader<LoadingResult>.
                return (Loader<LoadingResult>) (Loader) new DevicesListLoader(getActivity());
            }
            case LOADER_REPLACE_DEVICE: {
                // args is expected to be non-null here because only replaceDevice starts this id,
                // and it always passes a bundle.
                ServiceDevice device = (ServiceDevice) args.getSerializable(ARG_SERVICE_DEVICE);
                return (Loader<LoadingResult>) (Loader) new ReplaceDeviceLoader(getActivity(), device);
            }
            default: {
                return null;
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<LoadingResult> loader, LoadingResult data) {

        FragmentActivity activity = getActivity();
        // Results from abandoned or reset loaders are ignored, and the loading dialog is left as
        // it is.
        if (loader == null || loader.isAbandoned() || loader.isReset()) {
            return;
        }

        manageLoadingDialog(false);
        if (loader.getId() == LOADER_DEVICES_LIST) {
            if (activity != null) {
                // Destroying the finished loader stops the same result from being delivered again
                // on a later start.
                activity.getSupportLoaderManager().destroyLoader(LOADER_DEVICES_LIST);
            }

            if (data.isSuccessful()) {
                // On success, the result's data is expected to be a list of ServiceDevice.
                loadDevicesListCompleted((List<ServiceDevice>) data.getData());
            } else {
                showDevicesListError(data.getError());
            }

        } else if (loader.getId() == LOADER_REPLACE_DEVICE) {
            if (activity != null) {
                activity.getSupportLoaderManager().destroyLoader(LOADER_REPLACE_DEVICE);
            }

            if (data.isSuccessful()) {
                // On success, the activity decides what happens next.
                replaceDeviceCompleted();
            } else {
                showReplaceError(data.getError());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<LoadingResult> loader) {
        //Do nothing.
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.replace_device: {
                AnalyticsManager.getInstance().sendEvent("Device replacement - Replace button");
                // Replace works only after a row has been clicked.
                if (selectedPosition > NOTHING_SELECTED && devicesListView != null) {
                    ServiceDevice selectedDevice = (ServiceDevice) devicesListView.getItemAtPosition(selectedPosition);
                    replaceDevice(selectedDevice);
                }
                break;
            }
            case R.id.devices_logout: {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    AnalyticsManager.getInstance().sendEvent("Device replacement - Logout");
                    // Logout runs as a background task tied to the activity.
                    new LogoutAsyncTask(activity).execute();
                }
                break;
            }
            default: {
                //Do nothing.
            }
        }
    }

    /**
     * Implemented by the host activity to receive the outcome of both loaders.
     */
    public interface DeviceReplaceCallback {

        /**
         * Device replacement succeeded.
         */
        void replaceDeviceCompleted();

        /**
         * Device replacement failed.
         *
         * @param code error code to show.
         */
        void replaceDeviceError(Error.Codes code);

        /**
         * Loading the devices list failed.
         *
         * @param code error code to show.
         */
        void getDevicesListError(Error.Codes code);
    }
}
