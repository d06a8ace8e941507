/*
 * Robolectric tests of the guide screen after login, in the default phone configuration and in a
 * large landscape one. They check a channel row's title, current programme and progress, and they
 * check the logo and preview by the colour of their centre pixel, since the backend draws each
 * channel's images in that channel's colour. They also open the menu by a click and by a swipe and
 * check what the settings and TV guide items open. The main looper's clock is paused, so waits
 * advance it by hand for image loading and touch handling.
 */
package com.selsatia.golive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsatia.golive.data.Settings;
import com.selsatia.golive.dialog.SettingsDialog;
import com.selsatia.golive.fragment.PhoneGuideFragment;
import com.selsatia.golive.fragment.TabletGuideFragment;
import com.selsatia.golive.fragment.tvguide.TvGuideFragment;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.Program;
import com.selsatia.golive.utils.TimeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ChannelGuideTest extends BackendTest {

    /** The stand-in draws each channel's images in the channel's colour. */
    private static final int NEWS_COLOUR = 0xFFC0392B;

    @Test
    public void phoneGuideListsChannelsWithLogoAndProgressAndItsMenuOpensSettings() {
        GuideActivity guide = TestSupport.logIn("alice", "alice-pass");
        // On this user's first guide start a user guide dialog is shown and has to be dismissed
        // before the rows can be used.
        skipUserGuide(guide);
        // The default configuration is a phone, so the phone fragment must be in the container.
        assertTrue(guide.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PhoneGuideFragment);
        ListView list = TestSupport.waitForChannelRows(guide, 1);

        View row = list.getChildAt(0);
        assertEquals("Selsatia News", ((TextView) row.findViewById(R.id.channel_title)).getText().toString());
        // The expected programme is the one the channel reports as current at the app's normalized
        // time.
        Program current = ((Channel) list.getAdapter().getItem(0))
                .getCurrentProgram(TimeManager.getInstance().getNormalizedTime());
        assertEquals(current.getTitle(), ((TextView) row.findViewById(R.id.channel_current_program_title)).getText().toString());
        ProgressBar progress = row.findViewById(R.id.channel_current_program_progress);
        assertEquals(30 * 60, progress.getMax()); // the stand-in's news programmes last 30 minutes
        // Progress counts seconds, so a programme that started 10 minutes ago must show 600, and
        // any value from 595 to 605 passes.
        long elapsed = (System.currentTimeMillis() - current.getStart().getTime()) / 1000;
        assertTrue(progress.getProgress() + " of " + elapsed, Math.abs(progress.getProgress() - elapsed) <= 5);
        ImageView logo = row.findViewById(R.id.channel_logo);
        // The logo counts as loaded only when its centre pixel has the news channel's colour.
        waitAdvancingClock("the logo from the stand-in", () -> showsColour(logo, NEWS_COLOUR));

        TestSupport.click(guide.findViewById(R.id.iv_open_menu));
        assertTrue(guide.getMenuManager().isOpen());
        // Menu item views use their MenuItem ordinal as their view id.
        TestSupport.click(guide.findViewById(MenuManager.MenuItem.SETTINGS.ordinal()));
        assertFalse(guide.getMenuManager().isOpen());
        // The settings dialog is added under its simple class name.
        assertTrue(guide.getSupportFragmentManager().findFragmentByTag(SettingsDialog.class.getSimpleName())
                instanceof SettingsDialog);
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletGuideShowsPreviewAndASwipeOpensTheMenuForTheTvGuide() {
        GuideActivity guide = TestSupport.logIn("alice", "alice-pass");
        skipUserGuide(guide);
        assertTrue(guide.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TabletGuideFragment);
        ListView list = TestSupport.waitForChannelRows(guide, 1);
        assertEquals("Selsatia News", ((TextView) list.getChildAt(0).findViewById(R.id.channel_title)).getText().toString());
        ImageView preview = guide.findViewById(R.id.program_preview_image);
        assertNotNull(preview);
        waitAdvancingClock("the preview from the stand-in", () -> showsColour(preview, NEWS_COLOUR));

        View content = guide.findViewById(R.id.container);
        swipe(guide, content, 0.8f, 0.2f); // to the left: that side's swipe is disabled
        assertFalse(guide.getMenuManager().isOpen());
        // A left-to-right swipe over the content opens the menu.
        swipe(guide, content, 0.2f, 0.8f);
        assertTrue(guide.getMenuManager().isOpen());
        TestSupport.click(guide.findViewById(MenuManager.MenuItem.TV_GUIDE.ordinal()));
        Fragment shown = guide.getSupportFragmentManager().findFragmentById(R.id.container);
        // The shown fragment goes into the failure message so a wrong fragment can be identified.
        assertTrue(String.valueOf(shown), shown instanceof TvGuideFragment);
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletGuideShowsThePreviewToAUserWhoHasSeenTheUserGuide() {
        // Saving the user and the seen flag before login means no user guide dialog is shown; the
        // preview must still appear without one being dismissed.
        Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        settings.saveCurrentUserName("alice");
        settings.setGuideSeenFlag(true);
        GuideActivity guide = TestSupport.logIn("alice", "alice-pass");
        TestSupport.waitForChannelRows(guide, 1);
        ImageView preview = guide.findViewById(R.id.program_preview_image);
        assertNotNull(preview);
        waitAdvancingClock("the preview from the stand-in", () -> showsColour(preview, NEWS_COLOUR));
    }

    private static void skipUserGuide(GuideActivity guide) {
        // The user guide is found by the tag "user_guide"; if it is not shown, getView fails with
        // an exception.
        DialogFragment userGuide = (DialogFragment) guide.getSupportFragmentManager().findFragmentByTag("user_guide");
        TestSupport.click(userGuide.getView().findViewById(R.id.user_guide_skip));
    }

    /** A horizontal finger move across the view, from and to the given fractions of its width. */
    private static void swipe(GuideActivity activity, View view, float fromX, float toX) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The swipe runs along the vertical middle of the view, in window coordinates.
        float y = at[1] + view.getHeight() / 2f;
        long downTime = SystemClock.uptimeMillis();
        // Six events form one gesture: DOWN at step 0, UP at step 5, MOVE in between; for width
        // 1000 at x 0 swiping from 0.2 to 0.8, x goes 200, 320, 440, 560, 680, 800.
        for (int step = 0; step <= 5; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float x = at[0] + view.getWidth() * (fromX + (toX - fromX) * step / 5);
            // Every event shares downTime, so they belong to the same gesture.
            MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
            activity.dispatchTouchEvent(event);
            event.recycle();
            // Each event is 16 ms of looper time after the previous one, which gives the gesture a
            // duration and speed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static boolean showsColour(ImageView view, int colour) {
        // A placeholder or any drawable other than a bitmap counts as not yet loaded, so the wait
        // goes on.
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The whole ARGB value must match, alpha included, so NEWS_COLOUR carries a full alpha
        // byte.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == colour;
    }

    /** Picasso hands finished images over in batches on a timer of the (paused) clock. */
    private static void waitAdvancingClock(String what, BooleanSupplier condition) {
        // Each poll advances the paused main looper 100 ms before the condition is checked.
        TestSupport.waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }
}
