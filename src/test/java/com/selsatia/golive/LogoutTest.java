/*
 * Checks that both ways out of a logged-in session end on a visible login form with the account
 * cleared: the menu's logout entry, and a token revoked on the backend. Each test logs in as alice
 * through TestSupport.logIn, triggers its route on the guide, and passes the guide to
 * assertLoginForm. That helper follows the activity the guide starts, then checks that the guide
 * is finishing and that DataManager and Settings no longer hold a user.
 */
package com.selsatia.golive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.fragment.BaseGuideFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Log out from the side menu, or on an authentication error, back to the login form. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends BackendTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void menuLogoutClearsTheAccountAndShowsTheForm() {
        GuideActivity guide = TestSupport.logIn("alice", "alice-pass");

        TestSupport.click(guide.findViewById(R.id.iv_open_menu));
        TestSupport.click(guide.getWindow().getDecorView().findViewWithTag(MenuManager.MenuItem.LOGOUT));

        assertLoginForm(guide);
    }

    @Test
    public void revokedTokensEndInTheForm() {
        GuideActivity guide = TestSupport.logIn("alice", "alice-pass");
        // With the tokens revoked, the forced channel refresh on the guide's current fragment is
        // the request that meets the authentication error.
        backend.revokeTokens("alice");

        ((BaseGuideFragment) guide.getSupportFragmentManager().findFragmentById(R.id.container))
                .requestChannelsUpdate(true);

        assertLoginForm(guide);
    }

    private void assertLoginForm(GuideActivity guide) {
        LoginActivity login = TestSupport.follow(guide, LoginActivity.class);
        TestSupport.waitFor("login form", () -> login.findViewById(R.id.login_form) != null
                && login.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
        assertTrue(guide.isFinishing());
        assertFalse(DataManager.getInstance(context).isAuthorized());
        assertEquals(null, DataManager.getInstance(context).getCurrentUserId());
        assertEquals("", Settings.getInstance(context).getCurrentUserName());
    }
}
