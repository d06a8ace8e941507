/*
 * Covers the user guide slides and the about dialog on the guide screen. The first test expects
 * the slides to open by themselves after a fresh login and pages through all ten with Next. It
 * then checks that a later GuideActivity start does not show them and that the menu item does.
 * ExitCountingGuide counts onDialogExit calls, so the second test can prove that closing the about
 * dialog reports exactly one exit.
 */
package com.selsatia.golive.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selsatia.golive.BackendTest;
import com.selsatia.golive.GuideActivity;
import com.selsatia.golive.MenuManager;
import com.selsatia.golive.R;
import com.selsatia.golive.TestSupport;
import com.selsatia.golive.data.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserGuideDialogTest extends BackendTest {

    @Test
    public void firstRunShowsTheSlidesOnceAndTheMenuShowsThemAgain() {
        GuideActivity guide = TestSupport.logIn("alice", "alice-pass");
        // No click opens it: the slides show on their own after the first login, so the fragment
        // is looked up at once.
        UserGuideDialog dialog = (UserGuideDialog) guide.getSupportFragmentManager().findFragmentByTag(UserGuideDialog.TAG);
        assertNotNull(dialog);
        View slides = dialog.getView();
        ViewPager pager = slides.findViewById(R.id.user_guide_slides_pager);
        Button next = slides.findViewById(R.id.user_guide_next);
        assertEquals(10, pager.getAdapter().getCount());
        // Only child 0 is read, since the pager starts on the first page.
        assertEquals("Welcome to GoLive", ((TextView) pager.getChildAt(0).findViewById(R.id.slide_title)).getText().toString());

        // page runs from 1 to 9: each click moves one page, so after the ninth the pager is on its
        // last page, index 9, and Next reads Finish.
        for (int page = 1; page < 10; page++) {
            TestSupport.click(next);
            assertEquals(page, pager.getCurrentItem());
        }
        assertEquals("Finish", next.getText().toString());
        // The tenth click, on Finish, closes the dialog and records it as seen in Settings.
        TestSupport.click(next);
        assertNull(guide.getSupportFragmentManager().findFragmentByTag(UserGuideDialog.TAG));
        assertTrue(Settings.getInstance(guide).isUserGuideSeen());

        // the next start of the guide screen does not show it again
        GuideActivity again = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // Idles the main looper so anything posted during setup has run before the dialog's
        // absence is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(again.getSupportFragmentManager().findFragmentByTag(UserGuideDialog.TAG));

        // the menu opens it at any time; Skip closes it
        TestSupport.click(again.getWindow().getDecorView().findViewWithTag(MenuManager.MenuItem.USER_GUIDE));
        UserGuideDialog fromMenu = (UserGuideDialog) again.getSupportFragmentManager().findFragmentByTag(UserGuideDialog.TAG);
        TestSupport.click(fromMenu.getView().findViewById(R.id.user_guide_skip));
        assertFalse(fromMenu.isAdded());
    }

    /** The guide screen, counting the exits its dialogs report. */
    public static class ExitCountingGuide extends GuideActivity {
        /**
         * Number of onDialogExit calls so far; the test reads it before and after one click and
         * compares.
         */
        int exits;

        @Override
        public void onDialogExit() {
            // Counts before delegating, so the base behaviour is unchanged.
            exits++;
            super.onDialogExit();
        }
    }

    @Test
    public void aboutShowsTheAppVersion() throws Exception {
        TestSupport.logIn("alice", "alice-pass");
        // The counting subclass is built separately from the guide screen the login opened, then
        // idled so its setup has finished.
        ExitCountingGuide guide = Robolectric.buildActivity(ExitCountingGuide.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.click(guide.getWindow().getDecorView().findViewWithTag(MenuManager.MenuItem.ABOUT));
        AppInfoDialog about = (AppInfoDialog) guide.getSupportFragmentManager().findFragmentByTag(AppInfoDialog.TAG);
        // The expected text is built from the installed package's versionName, so no fixed version
        // is assumed.
        String version = guide.getPackageManager().getPackageInfo(guide.getPackageName(), 0).versionName;
        assertEquals("App version: " + version, ((TextView) about.getView().findViewById(R.id.appinfo_text)).getText().toString());
        // Taken before the click because the count need not be zero at this point.
        int exits = guide.exits;
        TestSupport.click(about.getView().findViewById(R.id.appinfo_ok_btn));
        assertFalse(about.isAdded());
        // the guide hears of the exit once
        assertEquals(exits + 1, guide.exits);
    }
}
