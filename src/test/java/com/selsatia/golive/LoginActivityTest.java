/*
 * Robolectric tests of the login screens against the test backend, each starting from a fresh app
 * state. They cover the first start (privacy policy, then the usage statistics question, then the
 * form), the upgrade dialog for a too-old app, a full login with the exact backend requests it
 * makes, rejected logins, the next start's token refresh, and the device limit list with its
 * replace and logout paths. The private helpers fill and submit the form, wait for screens and
 * dialogs to appear, and dismiss the error dialog while returning its text.
 */
package com.selsatia.golive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.dialog.CheckVersionDialog;
import com.selsatia.golive.dialog.ErrorDialog;
import com.selsatia.golive.dialog.privacypolicy.PrivacyPolicyDialog;
import com.selsatia.golive.fragment.DevicesListFragment;
import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.SendUsageStatistics;
import com.selsatia.golive.player.PlayerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** First start, version check, login, auto-login, device limit. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends BackendTest {

    /**
     * The application context, which the Settings and DataManager instances are obtained with in
     * every test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartShowsPolicyThenAsksForUsageStatisticsThenTheForm() throws Exception {
        // started from the launcher, as a tap on the app's icon does
        assertTrue(context instanceof App);
        // The launcher intent must resolve to LoginActivity, as when the app's icon is tapped.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        DialogFragment policy = (DialogFragment) first.getSupportFragmentManager().findFragmentByTag(PrivacyPolicyDialog.TAG);
        WebView page = (WebView) policy.getView().findViewById(R.id.web_view);
        // The policy page is loaded from the app's assets.
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(page).getLastLoadedUrl());
        // Opening and closing the asset shows the file exists, since the WebView shadow only
        // records the URL.
        first.getAssets().open("privacy_policy.html").close();

        View accept = policy.getView().findViewById(R.id.btn_accept);
        // The accept button stays disabled until the checkbox is ticked.
        assertFalse(accept.isEnabled());
        TestSupport.click(policy.getView().findViewById(R.id.chb_accept));
        TestSupport.click(accept);
        assertTrue(Settings.getInstance(context).isPrivacyPolicyAccepted());
        // Accepting finishes this activity, and a new LoginActivity is followed from the intent it
        // started.
        assertTrue(first.isFinishing());

        LoginActivity login = TestSupport.follow(first, LoginActivity.class);
        TestSupport.waitFor("usage statistics question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The negative button declines, which must store NOT_ACCEPTED.
        TestSupport.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(SendUsageStatistics.NOT_ACCEPTED, Settings.getInstance(context).isSendUsageStatistics());
        waitForForm(login);
        // No upgrade dialog is shown even though the version check request was made.
        assertNull(login.getSupportFragmentManager().findFragmentByTag(CheckVersionDialog.TAG));
        assertTrue(backend.requests().contains("POST /api/notification/" + backend.operatorId() + "/checkversion"));
    }

    @Test
    public void tooOldAppGetsTheUpgradeDialog() {
        // A minimum above the app's version makes the version check answer with the upgrade
        // dialog.
        backend.setMinimumAppVersion("2.187");
        LoginActivity login = launchAfterFirstStart();
        TestSupport.waitFor("upgrade dialog",
                () -> login.getSupportFragmentManager().findFragmentByTag(CheckVersionDialog.TAG) != null);
        assertTrue(((DialogFragment) login.getSupportFragmentManager().findFragmentByTag(CheckVersionDialog.TAG))
                .getDialog().isShowing());
    }

    @Test
    public void loginRegistersTheDeviceSendsConsentAndOpensTheGuide() {
        GuideActivity guide = TestSupport.logIn("alice", "alice-pass");

        assertNotNull(guide);
        String op = backend.operatorId();
        // The first six requests and their order: version check, token, DRM config, device
        // registration, usage consent, channel list; subList throws if fewer were made.
        assertEquals(Arrays.asList("POST /api/notification/" + op + "/checkversion", "POST /oauth/" + op + "/token",
                "GET /api/drm/widevine/config", "POST /api/devices", "POST /api/devices/allowUsageStats",
                "GET /api/devices/channels"), backend.requests().subList(0, 6));
        DataManager data = DataManager.getInstance(context);
        assertNotNull(data.getSavedBasToken());
        // The license URL comes from the backend's base URL, which shows it was taken from the DRM
        // config answer.
        assertEquals(backend.baseUrl() + "/drm/widevine/license", data.getLicenseServerUrl());
        // Exactly one device, this one, is registered for the user.
        assertEquals(Arrays.asList(PlayerFactory.getDeviceId(context)), backend.deviceIds("alice"));
        assertEquals(Boolean.TRUE, backend.usageStatsAllowed("alice"));
        assertTrue(Settings.getInstance(context).isSentUsageStatistics());
        assertNotNull(data.getChannel(1));
        assertEquals("alice", Settings.getInstance(context).getCurrentUserName());
    }

    @Test
    public void refusedLoginsShowTheirErrors() {
        LoginActivity login = launchAfterFirstStart();
        waitForForm(login);

        submit(login, "alice", "wrong");
        assertEquals(Error.getMessage(login, Error.Codes.WRONG_LOGIN_OR_PASSWORD), dismissError(login));
        // The count is taken after the wrong password, so the empty-field case must add no
        // request.
        int requests = backend.requests().size();
        submit(login, "alice", "");
        assertEquals(Error.getMessage(login, Error.Codes.LOGIN_FORM_EMPTY_FIELD), dismissError(login));

        // An empty password is rejected before any request is sent.
        assertEquals(requests, backend.requests().size());
        assertFalse(DataManager.getInstance(context).isAuthorized());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
    }

    @Test
    public void nextStartRefreshesTheSavedTokenAndOpensTheGuide() {
        TestSupport.logIn("alice", "alice-pass").finish();
        String oldToken = DataManager.getInstance(context).getSavedBasToken().token;
        TestSupport.resetSingletons(); // a new process: preferences and files stay, statics go

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View form = login.findViewById(R.id.login_form);
        // During auto-login the form is either not inflated or not visible.
        assertTrue(form == null || form.getVisibility() != View.VISIBLE);
        TestSupport.follow(login, GuideActivity.class);

        // The first login uses the password grant and the next start uses refresh_token, which
        // must give a new token.
        assertEquals(Arrays.asList("password", "refresh_token"), backend.grants());
        assertNotEquals(oldToken, DataManager.getInstance(context).getSavedBasToken().token);
    }

    @Test
    @Config(qualifiers = "w320dp-h560dp")
    public void deviceLimitReplacesAChosenDevice() {
        LoginActivity login = launchAfterFirstStart();
        waitForForm(login);
        submit(login, "bob", "bob-pass");
        assertEquals(Error.getMessage(login, Error.Codes.DEVICE_LIMIT_EXCEEDED), dismissError(login));
        ListView list = waitForDeviceList(login);
        // bob already has two devices, which is what triggers the device limit.
        assertEquals(2, list.getCount());
        // on a 320 dp phone the list and the button fit the screen
        for (View view : new View[]{list, login.findViewById(R.id.replace_device)}) {
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            // Each view must lie horizontally within the root view's width.
            assertTrue(at[0] >= 0 && at[0] + view.getWidth() <= view.getRootView().getWidth());
        }

        pick(list, 0); // the operator's set-top box cannot be removed
        TestSupport.click(login.findViewById(R.id.replace_device));
        assertEquals(Error.getMessage(login, Error.Codes.DEVICE_REMOVAL_EXCEEDED), dismissError(login));
        // The second device can be removed, so replacing it continues to the guide.
        pick(list, 1);
        TestSupport.click(login.findViewById(R.id.replace_device));
        TestSupport.follow(login, GuideActivity.class);

        // The set-top box stays and this device takes the place of the removed one.
        assertEquals(Arrays.asList("stb-bob-livingroom", PlayerFactory.getDeviceId(context)), backend.deviceIds("bob"));
        assertTrue(DataManager.getInstance(context).isAuthorized());
    }

    @Test
    public void deviceLimitLogoutGoesBackToTheForm() {
        LoginActivity login = launchAfterFirstStart();
        waitForForm(login);
        submit(login, "bob", "bob-pass");
        dismissError(login);
        waitForDeviceList(login);

        // Logging out from the device list leads to a new LoginActivity with its form.
        TestSupport.click(login.findViewById(R.id.devices_logout));
        LoginActivity again = TestSupport.follow(login, LoginActivity.class);
        waitForForm(again);
        assertFalse(DataManager.getInstance(context).isAuthorized());
        // Logging out removes none of bob's devices.
        assertEquals(2, backend.deviceIds("bob").size());
    }

    /** A start after the privacy policy was accepted and the usage question answered. */
    private LoginActivity launchAfterFirstStart() {
        // Both first-start steps are marked done, so the policy dialog and the usage question are
        // not shown.
        Settings.getInstance(context).setPrivacyPolicyAccepted(true);
        Settings.getInstance(context).setSendAnonymousUsageStatistics(SendUsageStatistics.ACCEPTED);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void waitForForm(LoginActivity login) {
        // The form can be missing while another fragment fills the screen, so it is checked for
        // null before its visibility.
        TestSupport.waitFor("login form", () -> login.findViewById(R.id.login_form) != null
                && login.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
    }

    private static void submit(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_userpass)).setText(password);
        TestSupport.click(login.findViewById(R.id.login_check));
    }

    /** Waits for the error dialog, presses OK and returns the message it showed. */
    private static String dismissError(FragmentActivity activity) {
        TestSupport.waitFor("error dialog",
                () -> activity.getSupportFragmentManager().findFragmentByTag(ErrorDialog.TAG) != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ErrorDialog.TAG)).getDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The neutral button is the dialog's OK.
        TestSupport.click(dialog.getButton(DialogInterface.BUTTON_NEUTRAL));
        // Waiting until the dialog is gone keeps the next submit's error from being mistaken for
        // this one.
        TestSupport.waitFor("error dialog gone",
                () -> activity.getSupportFragmentManager().findFragmentByTag(ErrorDialog.TAG) == null);
        return message;
    }

    private static ListView waitForDeviceList(LoginActivity login) {
        // Waits until the device fragment is shown and its list has an adapter, since the list
        // comes from a backend answer.
        TestSupport.waitFor("device list", () -> login.getSupportFragmentManager()
                .findFragmentById(R.id.login_screen) instanceof DevicesListFragment
                && login.findViewById(R.id.devices_list) != null
                && ((ListView) login.findViewById(R.id.devices_list)).getAdapter() != null);
        return (ListView) login.findViewById(R.id.devices_list);
    }

    private static void pick(ListView list, int position) {
        // The row is built from the adapter with no convertView, so the click works even when the
        // list has not laid out that child.
        View row = list.getAdapter().getView(position, null, list);
        // performItemClick calls the list's item click listener with that position and its item
        // id.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }
}
