package com.selsatia.golive.dpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.selsatia.golive.App;
import com.selsatia.golive.LoginActivity;
import com.selsatia.golive.BackendTest;
import com.selsatia.golive.GuideActivity;
import com.selsatia.golive.R;
import com.selsatia.golive.TestSupport;
import com.selsatia.golive.fragment.TabletGuideFragment;
import com.selsatia.golive.ui.player.VideoPlayerView;
import com.selsatia.golive.player.PlayerHolder;
import com.selsatia.golive.player.VideoPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class DpadTest extends BackendTest {

    @After
    public void releasePlayer() {
        PlayerHolder.destroyPlayer();
    }

    private View screen;

    @Test
    public void arrowsAndCentreMoveThroughTheGuideOnATvDongle() throws Exception {
        TestSupport.setBatteryLevel(0);
        GuideActivity guide = logInOnDongle("alice", "alice-pass");
        assertTrue(App.isTvDongle());
        TabletGuideFragment channels = (TabletGuideFragment) guide.getSupportFragmentManager().findFragmentById(R.id.container);
        ListView list = guide.findViewById(R.id.list_channels);
        TestSupport.waitFor("channel rows", () -> list.getChildCount() > 0);
        list.requestFocus();
        screen = guide.getWindow().getDecorView();

        // the channel list: down one row, centre plays it
        press(guide, KeyEvent.KEYCODE_DPAD_DOWN);
        press(guide, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(1, list.getCheckedItemPosition());
        long second = list.getItemIdAtPosition(1);
        playing("the second channel", () -> VideoPlayer.getInstance(guide).getChannel() != null
                && VideoPlayer.getInstance(guide).getChannel().getId() == second);

        // left to the buttons under the video, left again opens the side menu, right closes it
        press(guide, KeyEvent.KEYCODE_DPAD_LEFT);
        VideoPlayerView player = VideoPlayer.getInstance(guide).getView();
        assertTrue(player.getMoveToFsBtn().hasFocus());
        press(guide, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(guide.getMenuManager().isOpen());
        press(guide, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFalse(guide.getMenuManager().isOpen());

        // centre on the fullscreen button, then down switches to the next channel
        player.getMoveToFsBtn().requestFocus();
        press(guide, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(channels.isFullscreenMode());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertFalse(player.isFullscreenControlsVisible());
        press(guide, KeyEvent.KEYCODE_DPAD_DOWN);
        long third = list.getItemIdAtPosition(2);
        playing("the third channel", () -> VideoPlayer.getInstance(guide).getChannel().getId() == third);
    }

    @Test
    public void explore() throws Exception {
        TestSupport.setBatteryLevel(0);
        com.selsatia.golive.data.Settings.getInstance(guideCtx()).setFeatureEnabled(com.selsatia.golive.data.FeatureConfig.FEATURE_POPULAR, true);
        GuideActivity guide = logInOnDongle("alice", "alice-pass");
        ListView list = guide.findViewById(R.id.list_channels);
        TestSupport.waitFor("channel rows", () -> list.getChildCount() > 0);
        list.requestFocus();
        screen = guide.getWindow().getDecorView();
        int[] keys = {KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER};
        for (int k : keys) {
            key(guide, k);
            for (int i = 0; i < 10; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)); Thread.sleep(50); }
            View f = screen.findFocus();
            if (f != null) System.out.println("XX   parent=" + f.getParent().getClass().getSimpleName() + " " + ((View) f.getParent()).getId() + " children=" + (f instanceof android.view.ViewGroup ? ((android.view.ViewGroup) f).getChildCount() : -1) + " desc=" + f.getContentDescription());
            System.out.println("XX " + KeyEvent.keyCodeToString(k) + " -> " + (f == null ? null : f.getClass().getSimpleName() + " " + (f.getId() > 0x7f000000 ? guide.getResources().getResourceEntryName(f.getId()) : f.getId()) + " tag=" + f.getTag() + " t6=" + f.getTag(R.id.epg_item_view_type))
                + " menu=" + guide.getMenuManager().isOpen() + " frag=" + guide.getSupportFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName()
                + " next=" + shadowOf(guide).peekNextStartedActivity() + " checked=" + (guide.findViewById(R.id.rgroup_popular) == null ? null : ((android.widget.RadioGroup) guide.findViewById(R.id.rgroup_popular)).getCheckedRadioButtonId() == R.id.rbtn_popular_right) + " sel=" + (guide.findViewById(R.id.search_list) == null ? null : ((ListView) guide.findViewById(R.id.search_list)).getSelectedItemPosition()));
        }
    }

    static android.content.Context guideCtx() { return org.robolectric.RuntimeEnvironment.getApplication(); }

    static void key(GuideActivity activity, int keyCode) {
        android.view.ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        if (!activity.getWindow().getDecorView().hasWindowFocus()) { root.windowFocusChanged(true); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("XX wf=" + activity.getWindow().getDecorView().hasWindowFocus());
        root.dispatchKeyFromIme(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        root.dispatchKeyFromIme(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A first start on a TV dongle: no privacy policy page there; usage statistics (yes), login form. */
    static GuideActivity logInOnDongle(String user, String password) {
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.waitFor("usage statistics question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TestSupport.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        TestSupport.waitFor("login form", () -> form.findViewById(R.id.login_username) != null);
        ((EditText) form.findViewById(R.id.login_username)).setText(user);
        ((EditText) form.findViewById(R.id.login_userpass)).setText(password);
        TestSupport.click(form.findViewById(R.id.login_check));
        return TestSupport.follow(form, GuideActivity.class);
    }

    /**
     * Lets the pager's scroll animation run until the condition holds: the clock moves on and the
     * screen is drawn, as frames would be (the pager's scroll advances in draw).
     */
    void playing(String what, java.util.function.BooleanSupplier condition) {
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        TestSupport.waitFor(what + " playing", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            screen.draw(canvas);
            return condition.getAsBoolean();
        });
    }

    static void press(GuideActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
