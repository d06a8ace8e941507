/*
 * Checks that the test-mode settings dialog shows the saved backend URL and operator id, and that
 * its OK button stores new values which the next login uses. A second backend is started so the
 * login can be seen to reach it rather than the default one, and the finally block stops it
 * whatever the assertions do.
 */
package com.selsatia.golive.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.selsatia.golive.BackendTest;
import com.selsatia.golive.LoginActivity;
import com.selsatia.golive.R;
import com.selsatia.golive.TestSupport;
import com.selsatia.golive.backend.BackendStandIn;
import com.selsatia.golive.data.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TestModeSettingsDialogTest extends BackendTest {

    @Test
    public void savedBackendUrlAndOperatorIdAreUsedByTheNextLogin() {
        BackendStandIn other = BackendStandIn.start();
        try {
            // Saved before the LoginActivity is built so the operator field has a known value to
            // show.
            Settings.getInstance(RuntimeEnvironment.getApplication()).saveOperatorId("some-other-operator");
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // as the login screen's test-mode button does (LoginActivity keeps that button switched off)
            TestModeSettingsDialog dialog = TestModeSettingsDialog.newInstance();
            dialog.show(login.getSupportFragmentManager(), "TestModeSettingsDialog");
            // Runs the pending fragment transaction so dialog.getView() is non-null below.
            shadowOf(Looper.getMainLooper()).idle();
            View view = dialog.getView();
            EditText url = view.findViewById(R.id.test_mode_bas_url);
            EditText operator = view.findViewById(R.id.test_mode_operator_id);
            // The URL field starts at the backend this test class runs against.
            assertEquals(backend.baseUrl(), url.getText().toString());
            assertEquals("some-other-operator", operator.getText().toString());

            url.setText(other.baseUrl());
            operator.setText(other.operatorId());
            TestSupport.click(view.findViewById(R.id.test_mode_ok_btn));
            // OK both saves the fields and dismisses the dialog.
            assertFalse(dialog.isAdded());

            // One device registered on the second backend and none on the default one shows both
            // the URL and the operator id took effect.
            TestSupport.logIn("alice", "alice-pass");
            assertEquals(1, other.deviceIds("alice").size());
            assertTrue(backend.deviceIds("alice").isEmpty());
        } finally {
            other.stop();
        }
    }
}
