package com.selsatia.golive;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.selsatia.golive.backend.BackendStandIn;
import com.selsatia.golive.dialog.privacypolicy.PrivacyPolicyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): backend stand-in up, the launcher activity started as Android would,
 * PNGs of what it shows in target/screens/. With -Dstart.user and -Dstart.password it also logs in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        BackendStandIn backend = TestSupport.startBackend();
        System.out.println("Backend stand-in at " + backend.baseUrl());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        FragmentActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        DialogFragment policy = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag(PrivacyPolicyDialog.TAG);
        assertNotNull(policy);
        System.out.println("Saved " + TestSupport.screenshot(login.getWindow().getDecorView(), "1-login"));
        System.out.println("Saved " + TestSupport.screenshot(policy.getDialog(), "2-privacy-policy"));

        String user = System.getProperty("start.user");
        if (user != null) {
            View policyView = policy.getView();
            TestSupport.click(policyView.findViewById(R.id.chb_accept));
            TestSupport.click(policyView.findViewById(R.id.btn_accept));
            final FragmentActivity form = TestSupport.follow(login, LoginActivity.class);
            login = form;
            TestSupport.waitFor("usage statistics question", 
                    () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
            TestSupport.click(((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(android.content.DialogInterface.BUTTON_POSITIVE));
            TestSupport.waitFor("login form", () -> form.findViewById(R.id.login_username) != null);
            ((EditText) login.findViewById(R.id.login_username)).setText(user);
            ((EditText) login.findViewById(R.id.login_userpass)).setText(System.getProperty("start.password", ""));
            System.out.println("Saved " + TestSupport.screenshot(login.getWindow().getDecorView(), "3-login-form"));
            TestSupport.click(login.findViewById(R.id.login_check));
            GuideActivity guide = TestSupport.follow(login, GuideActivity.class);
            TestSupport.waitFor("channels", () -> guide.findViewById(android.R.id.content) != null);
            System.out.println("Saved " + TestSupport.screenshot(guide.getWindow().getDecorView(), "4-guide"));
        }
        backend.stop();
    }
}
