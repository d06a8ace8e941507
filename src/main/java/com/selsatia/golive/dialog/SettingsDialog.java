/*
 * Settings screen for usage statistics, low video quality on mobile networks and the list of
 * linked devices; it acts as the view for SettingsDialogPresenter. onCreateView builds the
 * presenter, which uses the feature flags to decide which sections to show and calls back into the
 * init and hide methods here. The device list is reloaded through a loader on every resume. While
 * a request runs, a progress bar and a touch-swallowing view cover the content. D-pad left and
 * right open and close the swipe row that has focus, and errors are passed to the host activity.
 */
package com.selsatia.golive.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;

import com.selsatia.client.integrationlayer.internal.PlayerSettings;
import com.selsatia.golive.App;
import com.selsatia.golive.R;
import com.selsatia.golive.adapter.DevicesRecyclerViewAdapter;
import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.data.FeatureConfig;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.fragment.Focusable;
import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.SendUsageStatistics;
import com.selsatia.golive.model.ServiceDevice;
import com.selsatia.golive.ui.externalfont.ExternalFontTextView;
import com.selsatia.golive.utils.Log;
import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.List;

public class SettingsDialog extends BaseDialog implements SettingsDialogView, Focusable {

    public static final String TAG = SettingsDialog.class.getSimpleName();

    private SettingsDialogPresenter presenter;

    /**
     * Forwards a delete request for an adapter row position to the presenter, together with the
     * current activity.
     */
    private DevicesRecyclerViewAdapter.DevicesAdapterCallback devicesAdapterCallback =
            new DevicesRecyclerViewAdapter.DevicesAdapterCallback() {

                public void sendDeleteDeviceRequest(int position) {
                    presenter.sendDeleteDeviceRequest(getActivity(), position);
                }
            };

    /**
     * Assigned in initDeviceList, which the presenter calls while onCreateView runs; the key
     * listener and the update methods read it afterwards.
     */
    private RecyclerView rvDevices;

    private DevicesRecyclerViewAdapter deviceListAdapter;

    private ProgressBar pb;

    /**
     * While visible, this view consumes every touch, so controls under it cannot be used during a
     * request.
     */
    private View blockView;

    public static SettingsDialog newInstance() {

        SettingsDialog fragment = new SettingsDialog();

        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // A new presenter with a new, empty device list is built on every view creation, so state
        // from an earlier view is not reused.
        presenter = new SettingsDialogPresenter(this,
                Settings.getInstance(App.getContext()), AnalyticsManager.getInstance(),
                new ArrayList<ServiceDevice>());

        final View v = inflater.inflate(R.layout.dialog_settings, container, false);

        // The feature flags are passed in, and the presenter answers by calling
        // initSendUsageStatisticsUI or hideUsageStatisticsLayout.
        presenter.initSendUsageStatisticsUi(v,
                FeatureConfig.isFeatureCrashlyticsEnabled(),
                FeatureConfig.isFeatureGaEnabled());

        presenter.initVideoQualityInMobileNetwork(v,
                FeatureConfig.isFeatureVideoQualityEnabled());

        // This must run before any key event reaches the listener below, because that listener
        // reads rvDevices.
        presenter.initDeviceList(v);

        View okBtn = v.findViewById(R.id.dialog_devices_btn_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                dismiss();
            }
        });
        okBtn.requestFocus();

        // The progress views are looked up here. Loading only starts in onResume, after this
        // method, so showProgressView and hideProgressView find them set.
        pb = (ProgressBar) v.findViewById(R.id.player_loading);
        blockView = v.findViewById(R.id.block_view);

        blockView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Returning true consumes the touch instead of passing it to the views beneath.
                return true;
            }
        });

        // DialogFragment creates its dialog before onCreateView, so getDialog() is non-null here.
        // The dialog's key listener sees keys before the focused view does.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode,
                                 final KeyEvent event) {
                // Only key-down is handled; the matching key-up falls through to normal handling.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() ==
                                                                     KeyEvent.ACTION_DOWN) {
                    if (rvDevices.getFocusedChild() != null) {
                        View v = rvDevices.getFocusedChild();
                        // The row position comes from a view tag set on each row.
                        int i = (int)v.getTag(R.id.item_view_position);
                        // Left on the first row is consumed without opening anything, so that row
                        // never swipes open and focus stays put.
                        if (i == 0)
                            return true;
                        SwipeLayout layout = (SwipeLayout) v.findViewById(R.id.swipe);
                        if (layout.getOpenStatus() == SwipeLayout.Status.Close) {
                            layout.open(true);
                        }
                        // The key is consumed even if the row was already open, so focus does not
                        // move out of the row.
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() ==
                                                                             KeyEvent.ACTION_DOWN) {
                    if (rvDevices.getFocusedChild() != null) {
                        SwipeLayout layout = (SwipeLayout) rvDevices.getFocusedChild().findViewById(R.id.swipe);
                        if (layout.getOpenStatus() == SwipeLayout.Status.Open) {
                            layout.close(true);
                        }
                        // Right is consumed whenever a row has focus, even if the row was already
                        // closed.
                        return true;
                    }
                }
                // Other keys, or left and right with no focused row, continue to the default
                // handling.
                return false;
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loader restarts on every resume, so the list is refreshed when the user comes back
        // to the dialog.
        presenter.startDevicesListLoading(App.getContext());
    }

    @Override
    public void initSendUsageStatisticsUI(View rootView) {
        View container = rootView.findViewById(R.id.ll_usage_statistics);
        container.setVisibility(View.VISIBLE);

        Switch switchStatistics = (Switch) rootView.findViewById(R.id.switch_usage_statistics);
        // Only the ACCEPTED state shows the switch as on; any other stored state shows it as off.
        boolean isAccepted = Settings.getInstance(getActivity()).isSendUsageStatistics() ==
                SendUsageStatistics.ACCEPTED;
        switchStatistics.setChecked(isAccepted);
        switchStatistics.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The presenter receives the switch itself, including any tag that
                        // toggleSwitchStatistics set on it before toggling.
                        presenter.onSendUsageStatisticsCheckedChanged(buttonView);
                    }
                });
    }

    @Override
    public void hideUsageStatisticsLayout(View rootView) {
        rootView.findViewById(R.id.ll_usage_statistics).setVisibility(View.GONE);
    }

    @Override
    public void hideVideoQualityInMobileNetworkContainer(View rootView) {
        ViewGroup videoQualityContainer =
                (ViewGroup) rootView.findViewById(R.id.container_low_video_quality);
        videoQualityContainer.setVisibility(View.GONE);
    }

    @Override
    public void showAndInitVideoQualityInMobileNetworkContainer(View rootView) {
        Switch qualitySwitch = (Switch) rootView.findViewById(R.id.switch_low_video_quality);
        // The stored value is applied before the listener is attached, so this initial setChecked
        // does not call the presenter.
        qualitySwitch.setChecked(
                Settings.getInstance(getActivity()).isLowVideoQualityInMobileNetwork());
        qualitySwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {

                        // The new state and the PlayerSettings instance are handed to the
                        // presenter, which applies them.
                        presenter.onVideoQualitySwitchChanged(isChecked,
                                PlayerSettings.getInstance(
                                        getActivity()));
                    }
                });
    }

    @Override
    public void initDeviceList(View rootView, List<ServiceDevice> serviceDevices) {
        // A TV dongle gets its own title text for the device list.
        if (App.isTvDongle()) {
            ExternalFontTextView deviceListTitle =
                    (ExternalFontTextView) rootView.findViewById(R.id.tv_device_list_title);
            deviceListTitle.setText(R.string.settings_device_list_title_tv);
        }

        rvDevices = (RecyclerView) rootView.findViewById(R.id.dialog_device_list);
        rvDevices.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is built over the given list and wired to the delete callback above.
        deviceListAdapter =
                new DevicesRecyclerViewAdapter(serviceDevices, devicesAdapterCallback);
        rvDevices.setAdapter(deviceListAdapter);
    }

    @Override
    public void showProgressView() {
        pb.setVisibility(View.VISIBLE);
        blockView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressView() {
        pb.setVisibility(View.GONE);
        blockView.setVisibility(View.GONE);
    }

    @Override
    public void updateDeviceListAdapter(List<ServiceDevice> serviceDevices) {
        // Full refresh: every row is rebound.
        rvDevices.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void updateDeviceListAdapter(final int indexToAddDevice,
                                        final ServiceDevice serviceDevice,
                                        final int updateItemCount) {
        // The new row is announced, then the first updateItemCount rows are rebound; for example,
        // an insert at 2 with a count of 5 rebinds rows 0 to 4. Any open swipe rows are then
        // closed.
        deviceListAdapter.notifyItemInserted(indexToAddDevice);
        deviceListAdapter.notifyItemRangeChanged(0, updateItemCount);
        deviceListAdapter.closeAllItems();
    }

    @Override
    public void showErrorDialog(final Error.Codes codes) {
        // The host activity has to implement the listener; otherwise the error is only logged.
        if (getActivity() instanceof OnSettingsDialogErrorListener) {
            ((OnSettingsDialogErrorListener) getActivity())
                    .onSettingsDialogError(codes);
        } else {
            Log.e(TAG, "Cannot show error dialog, activity does not support it");
        }
    }

    @Override
    public void restartLoader(int loaderId, Bundle args, LoaderManager.LoaderCallbacks inst) {
        // restartLoader drops any existing loader with this id and starts a new one with the given
        // args.
        getLoaderManager().restartLoader(loaderId, args, inst);
    }

    @Override
    public void destroyLoader(int loaderId) {
        getLoaderManager().destroyLoader(loaderId);
    }

    @Override
    public void toggleSwitchStatistics(Switch switchStatistics) {
        // The tag is set before toggle(), so the onCheckedChanged that toggle() triggers sees it
        // on the switch.
        switchStatistics.setTag(R.id.view_tag_switch_statistics_to_deny_listener_call, true);
        switchStatistics.toggle();
    }

    @Override
    public void requestFocus() {
        // getView() is null before the view is created or after it is destroyed.
        if (getView() != null) {
            View v = getView().findViewById(R.id.ll_usage_statistics);
            v.requestFocus();
        }
    }

    /**
     * Implemented by the host activity to show errors raised by the dialog.
     */
    public interface OnSettingsDialogErrorListener {
        void onSettingsDialogError(Error.Codes errorCode);
    }
}
