/*
 * Checks end to end that a menu click in a logged-in guide reaches Answers. logIn answers yes to
 * the usage-statistics question, so consent is given, and the test scans every Answers log line
 * for the Menu-HOME custom event.
 */
package com.selsatia.golive.analytics;

import static org.junit.Assert.assertTrue;

import com.selsatia.golive.BackendTest;
import com.selsatia.golive.GuideActivity;
import com.selsatia.golive.MenuManager;
import com.selsatia.golive.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends BackendTest {

    @Test
    public void withConsentTheMenuReachesAnswers() {
        GuideActivity guide = TestSupport.logIn("alice", "alice-pass");
        guide.getMenuManager().openMenu();
        // Menu entries carry their MenuItem ordinal as their view id.
        TestSupport.click(guide.getWindow().getDecorView().findViewById(MenuManager.MenuItem.HOME.ordinal()));

        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers")) {
            logged |= item.msg.equals("logCustom {eventName=Menu-HOME, attributes={}}");
        }
        assertTrue(logged);
    }
}
