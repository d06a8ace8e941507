/*
 * Builds LoginActivity from the launch intent the package manager returns for this app, as a
 * launcher would. Before that, startBackend resets singletons and stores the backend's URL and
 * operator id in Settings. The privacy policy dialog has to be present on this first start, and
 * the screen and the dialog are each drawn to a PNG whose path is printed. Logging in and
 * capturing the guide happen only when the start.user property is set, and the backend is stopped
 * at the end.
 */
package com.selsatia.golive;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.selsatia.golive.backend.BackendStandIn;
import com.selsatia.golive.dialog.privacypolicy.PrivacyPolicyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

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
            // A missing start.password property is sent as an empty password.
            GuideActivity guide = TestSupport.logIn(user, System.getProperty("start.password", ""));
            System.out.println("Saved " + TestSupport.screenshot(guide.getWindow().getDecorView(), "3-guide"));
        }
        backend.stop();
    }
}
