/*
 * Runs the sign-in screen. onCreate may show a privacy policy dialog and stop there. Otherwise it
 * sets up crash reporting, a start-play presenter and any deep-link URI, then runs a version check
 * whose response leads to the usage-statistics consent dialog and then the login fragment. Login
 * and device-replacement fragments report back through callbacks, and errors go through
 * handleErrors, where a device-limit error swaps in the devices list. A successful login opens
 * GuideActivity or, when the intent carried a URI, hands it to the presenter, whose start
 * callbacks open the target screen and finish this activity.
 */
package com.selsatia.golive;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatia.golive.activity.startplay.StartPlayContract;
import com.selsatia.golive.activity.startplay.StartPlayPresenter;
import com.selsatia.golive.activity.startplay.StartPlayRepository;
import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.FeatureConfig;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.data.model.EpgEventResponse;
import com.selsatia.golive.dialog.CheckVersionDialog;
import com.selsatia.golive.dialog.ErrorDialog;
import com.selsatia.golive.dialog.LoadingDialog;
import com.selsatia.golive.dialog.LoadingDialogManager;
import com.selsatia.golive.dialog.TestModeSettingsDialog;
import com.selsatia.golive.dialog.privacypolicy.PrivacyPolicyDialog;
import com.selsatia.golive.fragment.ChannelInformationFragment;
import com.selsatia.golive.fragment.DevicesListFragment;
import com.selsatia.golive.fragment.LoginFragment;
import com.selsatia.golive.loader.LoaderId;
import com.selsatia.golive.loader.callback.CheckVersionCallback;
import com.selsatia.golive.loader.callback.CheckVersionInterface;
import com.selsatia.golive.loader.result.CheckVersionResult;
import com.selsatia.golive.loader.result.LoadingResult;
import com.selsatia.golive.model.CheckVersionResponse;
import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.model.SendUsageStatistics;
import com.selsatia.golive.player.PlayerLifecycleListener;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;
import com.selsatia.golive.utils.BasErrorHandler;
import com.selsatia.golive.utils.CrashlyticsLogger;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.PlayEventHelper;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.beta.Beta;

import io.fabric.sdk.android.Fabric;

/**
 * Plays four roles: it is the view for StartPlayPresenter, the loading-dialog owner for child
 * fragments, the callback target of LoginFragment and DevicesListFragment, and the receiver of
 * version-check loader results.
 */
public class LoginActivity extends OrientationBlockActivity implements StartPlayContract.View,
        LoadingDialogManager, LoginFragment.LoginCallback, DevicesListFragment.DeviceReplaceCallback, CheckVersionInterface {

    private static final String TAG = LoginActivity.class.getName();
    /**
     * Set in onResume and nulled in onPause, so every error, version and update dialog routed
     * through it is dropped while the activity is paused.
     */
    private BasErrorHandler errorHandler;
    /**
     * Data URI from the launching intent; when non-null, loginCompleted hands it to the presenter
     * instead of opening the guide.
     */
    private Uri pendingPlayUri = null;
    /**
     * Created only when showApplicationVersion is asked to show; it stays null otherwise, hence
     * the null check when hiding.
     */
    private TextView buildVersion;
    private View testModeButton;
    private StartPlayPresenter startPlayPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("test_config", "selsatia_show_build_info_dialog = false");
        Log.d("test_config", App.getBuildInfoText());
        // Both layouts need a login_screen container whose parent is a FrameLayout, because
        // showApplicationVersion and showTestModeButton cast that parent.
        if (App.isAndroidTvDevice())
            setContentView(R.layout.activity_login_tv);
        else
            setContentView(R.layout.activity_login);

        // Returning here leaves startPlayPresenter null and skips Crashlytics setup, reading the
        // deep-link URI and the version check, so nothing below runs on this pass.
        if (checkPrivacyPolicy()) return;

        // The Crashlytics, Beta and Answers kits are initialised only when the feature flag is on.
        if (FeatureConfig.isFeatureCrashlyticsEnabled()) {
            Fabric.with(new Fabric.Builder(this)
                    .kits(new Crashlytics(), new Beta(), new Answers())
                    .logger(new CrashlyticsLogger(7))
                    .build());
        }

        // The repository is given this activity's loader manager, so the presenter's loading work
        // runs on this activity's loaders.
        StartPlayRepository startPlayRepository = new StartPlayRepository(this, getSupportLoaderManager());
        startPlayPresenter = new StartPlayPresenter(this, startPlayRepository);

        // A non-null data URI is kept until login finishes rather than acted on now.
        pendingPlayUri = getIntent().getData();
        if (pendingPlayUri != null) {
            Log.d(TAG, "#onCreate; intent pending play_uri = " + pendingPlayUri);
        }
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        // Whether the version label shows comes from a boolean resource, so builds can differ
        // without code changes.
        boolean showAppVersionOnLogin = getApplicationContext().getResources().getBoolean(R.bool.selsatia_show_app_version_on_login);
        showApplicationVersion(showAppVersionOnLogin);
        boolean showSettingsButton = false;
        showTestModeButton(showSettingsButton);

        // The version check, and through it the login fragment, starts only on a normal creation
        // where the container is empty or already holds LoginFragment. A restored fragment such as
        // the devices list is left in place.
        if (isNeedToRecreateActivity) {
            Log.d(TAG, "Need to recreate activity!");
        } else if (isLoginIsShowing()) {
            checkAndStartCheckVersionLoader(this);
        }

        // On each full creation, clears the saved full-screen-menu restore flag and resets the
        // channel information fragment's shared view state to 0.
        Settings.getInstance(this).saveFullScreenMenuNeedRestore(false);
        ChannelInformationFragment.setFragmentViewState(0);
    }

    /**
     * Returns true after showing the policy dialog when the policy is not yet accepted, a policy
     * URL is configured and the device is not a TV dongle. An accepted policy or a TV dongle
     * always gives false.
     */
    private boolean checkPrivacyPolicy() {
        String privacyPolicyUrl = getString(R.string.selsatia_privacy_policy_url);
        if (!Settings.getInstance(getApplicationContext()).isPrivacyPolicyAccepted() && !privacyPolicyUrl.isEmpty() && !App.isTvDongle()) {
            PrivacyPolicyDialog pDialog = new PrivacyPolicyDialog();
            pDialog.show(getSupportFragmentManager(), PrivacyPolicyDialog.TAG);
            return true;
        }
        return false;
    }

    /**
     * Either asks for consent in a non-cancelable dialog, so one of the two buttons must be
     * pressed, or goes straight on. Both paths end in addLoginFragment.
     */
    private void checkUserAnalyticsStatistics() {
        if (isNeedToCheckUserAnalyticsStatistics(LoginActivity.this)) {
            AlertDialog dialog = new AlertDialog.Builder(LoginActivity.this)
                    .setTitle(R.string.privacy_policy_dialog_title)
                    .setMessage(R.string.privacy_policy_dialog_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.privacy_policy_dialog_agree, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setSendUsageStatisticsResult(SendUsageStatistics.ACCEPTED);
                        }
                    })
                    .setNegativeButton(R.string.privacy_policy_dialog_disagree, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setSendUsageStatisticsResult(SendUsageStatistics.NOT_ACCEPTED);
                        }
                    })
                    .create();
            dialog.show();
        } else {
            addLoginFragment();
        }
    }

    /**
     * Persists the answer first, so isNeedToCheckUserAnalyticsStatistics returns false on later
     * launches, then shows the login screen.
     */
    private void setSendUsageStatisticsResult(SendUsageStatistics useAnalyticsStatistics) {
        Settings.getInstance(LoginActivity.this).setSendAnonymousUsageStatistics(useAnalyticsStatistics);
        addLoginFragment();
    }

    /**
     * Reads the two feature flags and delegates, which keeps the three-argument overload free of
     * global flag lookups.
     */
    protected boolean isNeedToCheckUserAnalyticsStatistics(Context context) {
        boolean isCrashlyticsEnabled = FeatureConfig.isFeatureCrashlyticsEnabled();
        boolean isGaEnabled = FeatureConfig.isFeatureGaEnabled();
        return isNeedToCheckUserAnalyticsStatistics(context, isCrashlyticsEnabled, isGaEnabled);
    }

    /**
     * True only if at least one analytics feature is enabled, no answer is stored and statistics
     * were not yet sent. For example, Crashlytics on, GA off, NO_VALUE and nothing sent gives
     * true. A stored ACCEPTED or NOT_ACCEPTED gives false.
     */
    protected boolean isNeedToCheckUserAnalyticsStatistics(Context context, boolean isCrashlyticsEnabled, boolean isGaEnabled) {
        SendUsageStatistics isSendAnonymousAnalyticsStatistics = Settings.getInstance(context).isSendUsageStatistics();
        boolean isSentAnalyticsStatistics = Settings.getInstance(context).isSentUsageStatistics();
        return (isCrashlyticsEnabled || isGaEnabled) && isSendAnonymousAnalyticsStatistics == SendUsageStatistics.NO_VALUE
                && !isSentAnalyticsStatistics;
    }

    /**
     * True when the login container is empty or holds LoginFragment. False when some other
     * fragment, such as a restored devices list, occupies it.
     */
    private boolean isLoginIsShowing() {
        boolean showLogin = true;
        Fragment showingFragment = getSupportFragmentManager().findFragmentById(R.id.login_screen);
        if (showingFragment != null && !(showingFragment instanceof LoginFragment)) {
            showLogin = false;
        }
        return showLogin;
    }

    /**
     * Hides the loading dialog, then replaces the container only if it lacks a LoginFragment, so
     * repeated calls keep the existing instance. commitAllowingStateLoss lets this run from dialog
     * and loader callbacks that may arrive after state was saved.
     */
    private void addLoginFragment() {
        manageLoadingDialog(false);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.login_screen);

        if (fragment == null || !(fragment instanceof LoginFragment)) {
            LoginFragment loginFragment = LoginFragment.newInstance();
            fm.beginTransaction().replace(R.id.login_screen, loginFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Each call with true adds a new label to the container's parent. Hiding affects only the
     * label created most recently.
     */
    private void showApplicationVersion(boolean isNeedToShow) {
        if (isNeedToShow) {
            buildVersion = new TextView(this);
            buildVersion.setTextColor(ContextCompat.getColor(this, R.color.login_text_build_version));
            buildVersion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            buildVersion.setPadding(20, 20, 20, 20);
            buildVersion.setText("2.186.5566");

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            FrameLayout root = (FrameLayout) findViewById(R.id.login_screen).getParent();
            root.addView(buildVersion, params);
            buildVersion.setVisibility(View.VISIBLE);
        } else {
            if (buildVersion != null) {
                buildVersion.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Adds a settings button at the end edge that opens TestModeSettingsDialog. The tag lookup
     * keeps repeated clicks from stacking dialogs.
     */
    private void showTestModeButton(boolean isNeedToShow) {
        if (isNeedToShow) {
            testModeButton = new ImageButton(this);
            testModeButton.setId(R.id.login_test_button_id);
            ((ImageView) testModeButton).setImageResource(R.drawable.ic_settings_applications_white_48dp);
            testModeButton.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
            testModeButton.setPadding(20, 20, 20, 20);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END);

            FrameLayout root = (FrameLayout) findViewById(R.id.login_screen).getParent();
            root.addView(testModeButton, params);
            testModeButton.setVisibility(View.VISIBLE);

            testModeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm = getSupportFragmentManager();
                    Fragment testSettingsFragment = fm.findFragmentByTag("TestModeSettingsDialog");
                    if (testSettingsFragment == null) {
                        TestModeSettingsDialog.newInstance().show(fm, "TestModeSettingsDialog");
                    }
                }
            });
        } else {
            if (testModeButton != null) {
                testModeButton.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Hides the version label and test button first, because they sit in the same parent as the
     * fragment container and would overlay the devices list.
     */
    private void showDevicesListFragment() {
        showApplicationVersion(false);
        showTestModeButton(false);
        DevicesListFragment devicesListFragment = DevicesListFragment.newInstance();

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.login_screen, devicesListFragment)
                .setCustomAnimations(R.anim.appcompat7_abc_slide_in_top, R.anim.appcompat7_abc_slide_out_bottom)
                .commitAllowingStateLoss();
    }

    /**
     * Silently does nothing while paused, since errorHandler is null then.
     */
    private void showErrorDialog(final Error.Codes error) {
        if (errorHandler != null) {
            errorHandler.sendErrorMessage(error);
        }
    }

    /**
     * Setting denyVersionCheck before leaving makes the next creation skip one version check, and
     * checkAndStartCheckVersionLoader then clears the flag. With a pending URI, the activity stays
     * open until a presenter start callback finishes it.
     */
    public void loginCompleted(boolean isAddToBackStack) {

        if (pendingPlayUri == null) {
            Intent intent = new Intent();
            intent.setClass(this, GuideActivity.class);
            // Callers passing false get a transition without animation.
            if (!isAddToBackStack) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }

            Settings.getInstance(this).denyVersionCheck(true);
            startActivity(intent);
            finish();

        } else {
            startPlayPresenter.startPlayUri(pendingPlayUri);
        }
    }

    @Override
    public void manageLoadingDialog(boolean isVisible) {

        FragmentManager fm = getSupportFragmentManager();

        if (isVisible) {
            // The tag lookup keeps a second show from stacking another dialog. show can throw
            // IllegalStateException after state was saved, which is logged and otherwise ignored.
            LoadingDialog loadingDialog = (LoadingDialog) fm.findFragmentByTag(LoadingDialog.TAG);
            if (loadingDialog == null) {
                try {
                    LoadingDialog.newInstance().show(fm, LoadingDialog.TAG);
                } catch (IllegalStateException e) {
                    Log.e(TAG, e.getMessage());
                }
            }

        } else {
            LoadingDialog loadingDialog = (LoadingDialog) fm.findFragmentByTag(LoadingDialog.TAG);
            if (loadingDialog != null) {
                // dismissAllowingStateLoss avoids the same exception when hiding late.
                loadingDialog.dismissAllowingStateLoss();
            }
        }
    }

    private void handleErrors(Error.Codes error) {

        switch (error) {
            case DEVICE_LIMIT_EXCEEDED:
                // A device limit both swaps in the devices list, so the user can replace a device,
                // and reports the error.
                showDevicesListFragment();
                showErrorDialog(error);
                break;
            case NOT_AUTHENTICATED:
                // An authentication failure is reported to the user as a wrong login or password.
                showErrorDialog(Error.Codes.WRONG_LOGIN_OR_PASSWORD);
                break;
            case ACCOUNT_LOCKED:
                // A locked account is also recorded as an analytics event before the dialog.
                AnalyticsManager.getInstance().sendEvent("Login - Login attempts exceeded");
                showErrorDialog(error);
                break;
            default:
                showErrorDialog(error);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh handler bound to this activity is created on each resume.
        errorHandler = new BasErrorHandler(LoginActivity.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Nulling the field disables every error and version dialog until the next onResume.
        if (errorHandler != null) {
            errorHandler.clearContext();
            errorHandler = null;
        }

        // Stored player progress is cleared on every pause.
        PlayerLifecycleListener.getInstance().clearPlayerProgress();
    }

    @Override
    public void loginCompleted() {
        loginCompleted(true);
    }

    @Override
    public void loginError(final Error.Codes error) {
        handleErrors(error);
    }

    @Override
    public void replaceDeviceCompleted() {
        // The current token is saved first, because a completed device replacement finishes the
        // login.
        DataManager.getInstance(this).saveCurrentBasToken();
        loginCompleted(true);
    }

    @Override
    public void getDevicesListError(final Error.Codes error) {
        handleErrors(error);
    }

    @Override
    public void replaceDeviceError(final Error.Codes error) {
        handleErrors(error);
    }

    @Override
    public void onCheckVersionResponse(final LoadingResult data) {
        // Destroying the loader keeps its cached result from being delivered again, for example
        // after a configuration change.
        getSupportLoaderManager().destroyLoader(LoaderId.CHECK_VERSION_LOADER);
        manageLoadingDialog(false);

        // This runs before any result checks, so a null or failed check still continues to consent
        // and login.
        checkUserAnalyticsStatistics();

        if (data == null) {
            Log.e(TAG, "onCheckVersionResponse() failed: data is null");
            return;
        }

        if (data.isSuccessful() && data.getData() != null) {
            // The cast relies on this loader always yielding a CheckVersionResult.
            final CheckVersionResponse response = ((CheckVersionResult) data).getData();
            FragmentManager fm = getSupportFragmentManager();
            Fragment checkVersionDialog = fm.findFragmentByTag(CheckVersionDialog.TAG);

            // An update dialog appears only if none is showing, the status is anything but
            // VERSION_OK and the activity is resumed. It is posted through errorHandler rather
            // than shown inside this loader callback.
            if (checkVersionDialog == null && response.status != CheckVersionResponse.Status.VERSION_OK && errorHandler != null) {
                errorHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        CheckVersionDialog.getInstance(response.appStoreUrl).show(getSupportFragmentManager(), CheckVersionDialog.TAG);
                    }
                });
            }
        } else {
            // A failed check shows an ErrorDialog with the loader's error, again only while
            // resumed.
            if (errorHandler != null) {
                errorHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        ErrorDialog.newInstance(data.getError()).show(getSupportFragmentManager(), LoginActivity.class.getName());
                    }
                });
            }
        }
    }

    /**
     * restartLoader discards any earlier check-version loader, so each call performs a fresh check
     * whose result arrives in onCheckVersionResponse.
     */
    protected void startCheckLoader() {
        manageLoadingDialog(true);
        getSupportLoaderManager().restartLoader(
                LoaderId.CHECK_VERSION_LOADER, null, new CheckVersionCallback(this));
    }

    /**
     * The deny flag set by loginCompleted suppresses one check. It is reset here, and the flow
     * goes straight to consent and login.
     */
    protected void checkAndStartCheckVersionLoader(FragmentActivity activity) {
        if (!Settings.getInstance(activity).isDenyCheckVersion()) {
            startCheckLoader();
        } else {
            Settings.getInstance(activity).denyVersionCheck(false);
            checkUserAnalyticsStatistics();
        }
    }

    /**
     * The presenter calls these for a pending URI. Each opens its target screen and finishes this
     * activity, so back does not return to login.
     */
    @Override
    public void startLiveEvent(int channelId) {
        PlayEventHelper.startLiveEvent(this, channelId);
        finish();
    }

    @Override
    public void startCatchupEvent(EventItem eventItem) {
        PlayEventHelper.transferToCatchupFullscreen(this, eventItem);
        finish();
    }

    @Override
    public void startEpgScreenWithStartEventTimer(
            EpgItemChannel channel, EpgItemProgram program, EpgEventResponse event) {
        PlayEventHelper.showEpgScreenWithStartEventTimer(this, channel, program, event);
        finish();
    }
}
