/*
 * Runs the login screen. On start it either refreshes a saved token, if the user is already
 * authorized, or reveals the login form once the button has been laid out. Submitting checks the
 * backend settings, trims both fields and restarts an authorization loader with the username,
 * password and device id. Both loaders finish in onLoadFinished, which destroys the loader, hides
 * the loading dialog and reports success or an error code to the host activity. Focus and keyboard
 * events collapse or restore three spacer views, whose original heights are kept across saved
 * instance state.
 */
package com.selsatia.golive.fragment;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.selsatia.client.integrationlayer.internal.PlayerSettings;
import com.selsatia.golive.App;
import com.selsatia.golive.R;
import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.FeatureConfig;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.dialog.LoadingDialogManager;
import com.selsatia.golive.fcm.GoLiveInstanceIDListenerService;
import com.selsatia.golive.loader.AuthorizationLoader;
import com.selsatia.golive.loader.LoaderId;
import com.selsatia.golive.loader.RefreshTokenLoader;
import com.selsatia.golive.loader.result.AuthorizationResult;
import com.selsatia.golive.loader.result.LoadingResult;
import com.selsatia.golive.model.BasToken;
import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.User;
import com.selsatia.golive.player.PlayerFactory;
import com.selsatia.golive.ui.externalfont.ExternalFontEditText;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.animation.AnimateUtil;

/**
 * The host activity receives results only if it implements LoginCallback, and shows the loading
 * dialog only if it implements LoadingDialogManager; otherwise both calls are silently skipped.
 */
public class LoginFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<LoadingResult>,
        LoadingDialogManager, ExternalFontEditText.KeyboardListener {

    private static final String TAG = LoginFragment.class.getName();

    /**
     * Bundle keys for the three captured spacer heights, so a recreated fragment can still restore
     * the spacers after rotation.
     */
    private static final String KEY_SPACE_VIEW_HEIGHT = "KEY_SPACE_VIEW_HEIGHT";
    private static final String KEY_TOP_SPACE_VIEW_HEIGHT = "KEY_TOP_SPACE_VIEW_HEIGHT";
    private static final String KEY_BTN_SPACE_VIEW_HEIGHT = "KEY_BTN_SPACE_VIEW_HEIGHT";

    /**
     * Argument keys shared by startLogin/refreshToken, which write them, and onCreateLoader, which
     * reads them back.
     */
    private static final String ARG_BAS_TOKEN = "arg_bas_token";
    private static final String ARG_NAME = "arg_name";
    private static final String ARG_PASS = "arg_pass";
    private static final String ARG_DEVICE_ID = "arg_deviceId";

    private ScrollView scrollView;
    private View loginForm;
    private Button loginButton;
    private ExternalFontEditText userNameView;
    private ExternalFontEditText passwordView;
    /**
     * Set by field focus and cleared by onKeyboardHide; it picks the direction of animateLogo and
     * whether onResume re-opens the keyboard.
     */
    private boolean isKeyboardShown = false;

    private View spaceView;
    /**
     * Each saved height is 0 until the keyboard first appears; animateLogo then records the
     * spacer's real height so it can be restored later.
     */
    private int spaceViewHeight;
    private View topSpaceView;
    private int topSpaceViewHeight;
    private View btnSpaceView;
    private int btnSpaceViewHeight;
    private ImageView logoView;

    /**
     * Both ids are used with the activity's loader manager, and restartLoader discards any earlier
     * loader with the same id.
     */
    private static final int TOKEN_REFRESH_LOADER_ID = LoaderId.LOADER_REFRESH_TOKEN;
    private static final int AUTHORIZATION_LOADER_ID = LoaderId.LOGIN_ID;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    public interface LoginCallback {
        void loginCompleted();

        void loginError(Error.Codes error);
    }

    /**
     * Passed to each of the three spacer animations in animateLogo; when an animation ends it
     * scrolls to the bottom of the scroll view's last child, keeping the form in view as the
     * spacers change size.
     */
    private Animator.AnimatorListener logoAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (scrollView != null) {
                scrollView.smoothScrollTo(0, scrollView.getChildAt(scrollView.getChildCount() - 1).getBottom());
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };
    private View.OnFocusChangeListener editTextOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Gaining focus counts as the keyboard being shown, so focusing either field starts
            // collapsing the spacers.
            isKeyboardShown = hasFocus;
            animateLogo();
        }
    };

    /**
     * Called by either field's keyboard listener. It closes the soft keyboard using the window
     * token of the currently focused view, then restores the spacers.
     */
    @Override
    public void onKeyboardHide() {
        isKeyboardShown = false;
        if (getActivity() != null) {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        // Moving focus to the logo stops either text field from keeping focus after the keyboard
        // closes.
        logoView.requestFocus();
        animateLogo();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the resize mode the window shrinks when the keyboard opens, which lets the scroll
        // view bring the login button into sight.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout;
        // TV dongles use their own layout; every view looked up below must exist in both layouts
        // except the link wrappers, which initLinkView allows to be missing.
        if (App.isTvDongle()) {
            layout = inflater.inflate(R.layout.fragment_login_tv, container, false);
        } else {
            layout = inflater.inflate(R.layout.fragment_login, container, false);
        }

        logoView = (ImageView) layout.findViewById(R.id.login_logo);

        loginForm = layout.findViewById(R.id.login_form);

        scrollView = (ScrollView) layout.findViewById(R.id.fragment_login_scrollview);

        userNameView = (ExternalFontEditText) layout.findViewById(R.id.login_username);
        // Both fields reject any inserted text that contains a space character (see FilterSpaces).
        userNameView.setFilters(new InputFilter[] { new FilterSpaces() });
        userNameView.setOnKeyboardListener(this);
        userNameView.setOnFocusChangeListener(editTextOnFocusChangeListener);

        passwordView = (ExternalFontEditText) layout.findViewById(R.id.login_userpass);
        passwordView.setOnFocusChangeListener(editTextOnFocusChangeListener);
        passwordView.setOnKeyboardListener(this);
        passwordView.setFilters(new InputFilter[] { new FilterSpaces() });

        loginButton = (Button) layout.findViewById(R.id.login_check);
        loginButton.setOnClickListener(this);

        spaceView = layout.findViewById(R.id.fragment_login_space);
        topSpaceView = layout.findViewById(R.id.fragment_login_top_space);
        btnSpaceView = layout.findViewById(R.id.fragment_login_btn_space);

        // Each link is hidden or made clickable depending on its URL resource and the device type.
        initLinkView(layout.findViewById(R.id.tv_forgot_password), layout.findViewById(R.id.forgot_password_wrap), R.string.selsatia_forgot_password_url);
        initLinkView(layout.findViewById(R.id.tv_create_account), layout.findViewById(R.id.create_account_wrap), R.string.selsatia_create_account_url);

        return layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restores spacer heights captured before recreation; an empty bundle leaves them at 0, so
        // animateLogo measures them again.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            spaceViewHeight = savedInstanceState.getInt(KEY_SPACE_VIEW_HEIGHT);
            topSpaceViewHeight = savedInstanceState.getInt(KEY_TOP_SPACE_VIEW_HEIGHT);
            btnSpaceViewHeight = savedInstanceState.getInt(KEY_BTN_SPACE_VIEW_HEIGHT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_SPACE_VIEW_HEIGHT, spaceViewHeight);
        outState.putInt(KEY_TOP_SPACE_VIEW_HEIGHT, topSpaceViewHeight);
        outState.putInt(KEY_BTN_SPACE_VIEW_HEIGHT, btnSpaceViewHeight);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An authorized user skips the form and goes straight to a token refresh. Otherwise the
        // form is shown on the button's first layout pass, and the listener removes itself so this
        // happens only once.
        if (DataManager.getInstance(getActivity()).isAuthorized()) {
            refreshToken();
        } else {
            loginButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    showLoginForm();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted so the scroll runs after layout, when loginButton.getBottom() has its final
        // value.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, loginButton.getBottom());
            }
        });
        // If a field had focus before the pause, the keyboard is re-opened after 200 ms; the
        // username field is chosen when it has focus, otherwise the password field.
        if (isKeyboardShown) {
            if (userNameView.hasFocus()) {
                userNameView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showKeyboard(userNameView);
                    }
                }, 200);
            } else {
                passwordView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showKeyboard(passwordView);
                    }
                }, 200);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The link ids reach this switch only when initLinkView registered them, that is, when
        // their URL is non-empty and the device is not an Android TV.
        switch (v.getId()) {
            case R.id.login_check:
                attemptLogin();
                break;
            case R.id.tv_forgot_password:
                openWebPage(getString(R.string.selsatia_forgot_password_url));
                break;
            case R.id.tv_create_account:
                openWebPage(getString(R.string.selsatia_create_account_url));
                break;
        }
    }

    /**
     * If no installed app can handle the VIEW intent, nothing happens instead of startActivity
     * throwing.
     */
    public void openWebPage(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Hide link wrap view in case link url is empty or application is executing on android tv device
     */
    private void initLinkView(View linkView, View linkWrapView, @StringRes int urlIdRes) {
        if (linkWrapView == null) {
            return;
        }

        // An empty URL string resource turns the link off entirely by hiding its wrapper.
        if (getString(urlIdRes).isEmpty() || App.isAndroidTvDevice()) {
            linkWrapView.setVisibility(View.GONE);
        } else {
            linkView.setOnClickListener(this);
        }
    }

    @Override
    public void manageLoadingDialog(boolean show) {
        FragmentActivity parentActivity = getActivity();
        if (parentActivity != null && parentActivity instanceof LoadingDialogManager) {
            LoadingDialogManager loadingDialogManager = (LoadingDialogManager) parentActivity;
            loadingDialogManager.manageLoadingDialog(show);
        }
    }

    /**
     * With the keyboard shown, each spacer is animated with its current height and 0; with it
     * hidden, with 0 and the saved height. For example, a 120 px spacer is recorded as 120 and
     * collapsed when a field gains focus, then restored toward 120 when the keyboard hides.
     */
    private void animateLogo() {
        if (spaceView == null || topSpaceView == null || btnSpaceView == null) {
            return;
        }
        int spaceHeight;
        int topSpaceHeight;
        int btnSpaceHeight;
        int measuredSpaceViewHeight;
        int measuredTopSpaceViewHeight;
        int measuredBtnSpaceViewHeight;
        if (!isKeyboardShown) {
            measuredSpaceViewHeight = spaceViewHeight;
            measuredTopSpaceViewHeight = topSpaceViewHeight;
            measuredBtnSpaceViewHeight = btnSpaceViewHeight;
            spaceHeight = 0;
            topSpaceHeight = 0;
            btnSpaceHeight = 0;
        } else {
            spaceHeight = spaceView.getHeight();
            // A height is recorded only while the saved value is still 0, so a later call made
            // while the spacer is already collapsed cannot overwrite the original size with 0.
            if (spaceViewHeight == 0) {
                spaceViewHeight = spaceHeight;
            }
            measuredSpaceViewHeight = 0;
            topSpaceHeight = topSpaceView.getHeight();
            if (topSpaceViewHeight == 0) {
                topSpaceViewHeight = topSpaceHeight;
            }
            measuredTopSpaceViewHeight = 0;
            btnSpaceHeight = btnSpaceView.getHeight();
            if (btnSpaceViewHeight == 0) {
                btnSpaceViewHeight = btnSpaceHeight;
            }
            measuredBtnSpaceViewHeight = 0;
        }
        AnimateUtil.runLogoAnimation(btnSpaceHeight, measuredBtnSpaceViewHeight, btnSpaceView, logoAnimatorListener);
        AnimateUtil.runLogoAnimation(topSpaceHeight, measuredTopSpaceViewHeight, topSpaceView, logoAnimatorListener);
        AnimateUtil.runLogoAnimation(spaceHeight, measuredSpaceViewHeight, spaceView, logoAnimatorListener);
    }

    private void showKeyboard(View view) {
        if (getActivity() != null) {
            InputMethodManager inputMethod = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethod.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void attemptLogin() {
        // Without a backend base URL and operator id no request can be made, so this check runs
        // before the fields are read.
        if (!areBasAndOperatorIdValid()) {
            showError(Error.Codes.LOGIN_FORM_EMPTY_BAS_OPERATOR_ID);
            return;
        }

        // Trace: "  bob " with password "   " trims to "bob" and "", so nothing starts; the
        // password field is cleared, the username field becomes "bob", and LOGIN_FORM_EMPTY_FIELD
        // is reported. On success the fields keep their untrimmed text.
        String username = userNameView.getText().toString();
        if (!username.isEmpty()) {
            username = username.trim();
            if (!username.isEmpty()) {
                String pass = passwordView.getText().toString();
                if (!pass.isEmpty()) {
                    pass = pass.trim();
                    if (!pass.isEmpty()) {
                        startLogin(username, pass);
                        // After a request starts, the keyboard is closed and the spacers are
                        // restored so the loading dialog is not covered.
                        if (isKeyboardShown) {
                            onKeyboardHide();
                        }
                        return;
                    }
                    // Reached only when the password trims to empty, so this clears a
                    // whitespace-only password.
                    passwordView.setText(pass);
                }
            }
            // Put back the trimmed value when the login can't start
            userNameView.setText(username);
        }
        showError(Error.Codes.LOGIN_FORM_EMPTY_FIELD);
    }

    /**
     * True only when both the backend base URL and the operator id are non-null and non-empty.
     */
    protected boolean areBasAndOperatorIdValid() {
        Settings settings = Settings.getInstance(getContext());
        return settings.getBackendBaseUrl() != null && !settings.getBackendBaseUrl().isEmpty()
                && settings.getOperatorId() != null && !settings.getOperatorId().isEmpty();
    }

    private void refreshToken() {
        // The dialog request comes before the activity check; with no activity,
        // manageLoadingDialog does nothing either.
        manageLoadingDialog(true);

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "refreshToken() failed: activity is null");
            return;
        }

        Bundle bundle = new Bundle();
        // The saved token travels to RefreshTokenLoader as a Serializable loader argument.
        BasToken basToken = DataManager.getInstance(getActivity()).getSavedBasToken();
        bundle.putSerializable(ARG_BAS_TOKEN, basToken);
        activity.getSupportLoaderManager().restartLoader(TOKEN_REFRESH_LOADER_ID, bundle, this);
    }

    private void startLogin(String username, String pass) {
        manageLoadingDialog(true);
        Bundle bundle = new Bundle();
        bundle.putString(ARG_NAME, username);
        bundle.putString(ARG_PASS, pass);

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "startLogin() failed: activity is null");
            return;
        }

        // The device id from PlayerFactory is sent with the credentials and becomes the third
        // field of the User built in onCreateLoader.
        String deviceId = PlayerFactory.getDeviceId(activity);
        bundle.putString(ARG_DEVICE_ID, deviceId);
        activity.getSupportLoaderManager().restartLoader(AUTHORIZATION_LOADER_ID, bundle, this);
    }

    /**
     * Does nothing when detached. Otherwise it subscribes to push topics when the feature is on
     * and Play Services are present, notifies the activity, then copies the low-quality-on-mobile
     * preference into PlayerSettings.
     */
    public void loginComplete() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (FeatureConfig.isFeatureGcmEnabled()) {
                if (App.checkPlayServices(activity)) {
                    GoLiveInstanceIDListenerService.subscribeTopics();
                } else {
                    Log.e(TAG, "There is no PlayServices on the device, push notifications will not being sent");
                }
            }
            if (activity instanceof LoginCallback) {
                ((LoginCallback) activity).loginCompleted();
            }
            // Low quality is enabled only when the feature flag and the user's setting are both
            // on; otherwise the player setting is explicitly set to false.
            boolean isEnabled = FeatureConfig.isFeatureVideoQualityEnabled() && Settings.getInstance(activity).isLowVideoQualityInMobileNetwork();
            PlayerSettings.getInstance(activity).setLowVideoQualityInMobileNetwork(isEnabled);
        }
    }

    /**
     * Errors are only forwarded; the fragment itself displays nothing.
     */
    public void showError(Error.Codes error) {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof LoginCallback) {
            ((LoginCallback) activity).loginError(error);
        }
    }

    /**
     * Builds the loader from the arguments written by startLogin or refreshToken. The cast through
     * raw Loader is unchecked, and any other id yields null.
     */
    @Override
    public Loader<LoadingResult> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case AUTHORIZATION_LOADER_ID:
                User user = new User(args.getString(ARG_NAME),
                        args.getString(ARG_PASS),
                        args.getString(ARG_DEVICE_ID));
                return (Loader<LoadingResult>) (Loader) new AuthorizationLoader(getActivity(), user);
            case TOKEN_REFRESH_LOADER_ID:
                BasToken basToken = (BasToken) args.getSerializable(ARG_BAS_TOKEN);
                return (Loader<LoadingResult>) (Loader) new RefreshTokenLoader(getActivity(), basToken);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<LoadingResult> loader, LoadingResult result) {
        FragmentActivity activity = getActivity();
        if (loader == null) {
            Log.e(TAG, "onLoadFinished() failed: loader is null");
        }
        int loaderId = loader.getId();
        // The dialog is hidden for both loader kinds before the result is examined.
        manageLoadingDialog(false);
        if (loaderId == AUTHORIZATION_LOADER_ID) {
            if (activity != null) {
                // The finished loader is destroyed so its result is not delivered again; the next
                // attempt gets a new loader from restartLoader.
                activity.getSupportLoaderManager().destroyLoader(AUTHORIZATION_LOADER_ID);
            }
            AuthorizationResult authorizationResult = (AuthorizationResult) result;

            if (authorizationResult.isAuthorizationComplete()) {
                // Only a fresh login saves the current token; the refresh path does not call
                // saveCurrentBasToken.
                DataManager.getInstance(activity).saveCurrentBasToken();
                loginComplete();
            } else {
                showError(result.getError());
            }
        } else if (loaderId == TOKEN_REFRESH_LOADER_ID) {
            if (activity != null) {
                activity.getSupportLoaderManager().destroyLoader(TOKEN_REFRESH_LOADER_ID);
            }
            AuthorizationResult authorizationResult = (AuthorizationResult) result;
            if (authorizationResult.isAuthorizationComplete()) {
                loginComplete();
            } else if (loginForm.getVisibility() != View.VISIBLE) {
                loginForm.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showLoginForm();
                    }
                }, 600);
            }
        }
    }

    /**
     * On TV dongles the button takes focus so a remote control can act on it at once.
     */
    private void showLoginForm() {
        if (loginForm != null) {
            loginForm.setVisibility(View.VISIBLE);
        }
        if (App.isTvDongle()) {
            loginButton.requestFocus();
        }
    }

    @Override
    public void onLoaderReset(Loader<LoadingResult> loader) {
    }

    /**
     * Works per edit: if any inserted character from start to end is a Unicode space separator,
     * the empty result drops the whole insertion; otherwise src is kept unchanged. Pasting "a b"
     * inserts nothing. Tabs and newlines are not space characters under Character.isSpaceChar, so
     * they pass.
     */
    public static class FilterSpaces implements InputFilter {
        @Override
        public CharSequence filter(CharSequence src, int start, int end, Spanned dest, int dstart, int dend) {
            for (int index = start; index < end; index++) {
                if (Character.isSpaceChar(src.charAt(index))) {
                    return "";
                }
            }
            return src;
        }
    }
}
