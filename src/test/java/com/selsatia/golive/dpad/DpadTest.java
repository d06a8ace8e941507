package com.selsatia.golive.dpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.widget.ListView;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.selsatia.golive.App;
import com.selsatia.golive.CatchupPlayerActivity;
import com.selsatia.golive.LoginActivity;
import com.selsatia.golive.BackendTest;
import com.selsatia.golive.GuideActivity;
import com.selsatia.golive.R;
import com.selsatia.golive.TestSupport;
import com.selsatia.golive.VideoPlayerActivity;
import com.selsatia.golive.data.FeatureConfig;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.fragment.TabletGuideFragment;
import com.selsatia.golive.fragment.tvguide.TvGuideFragment;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.ui.epg.EpgFrameLayout;
import com.selsatia.golive.ui.player.VideoPlayerView;
import com.selsatia.golive.player.VideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DpadTest extends BackendTest {

    private View screen;

    @Test
    public void arrowsAndCentreMoveThroughTheGuideOnATvDongle() throws Exception {
        TestSupport.setBatteryLevel(0);
        GuideActivity guide = logInOnDongle("alice", "alice-pass");
        assertTrue(App.isTvDongle());
        TabletGuideFragment channels = (TabletGuideFragment) guide.getSupportFragmentManager().findFragmentById(R.id.container);
        ListView list = TestSupport.waitForChannelRows(guide, 1);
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
    public void tvGuideFromTheSideMenuWithKeys() {
        TestSupport.setBatteryLevel(0);
        GuideActivity guide = onTheChannelList();
        // left, left opens the side menu; down to the TV guide, centre opens it
        press(guide, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_CENTER);
        TestSupport.waitFor("programmes in the TV guide", () -> epg(guide) != null
                && epg(guide).getRecyclerView() != null && epg(guide).getRecyclerView().getChildCount() > 5);
        TvGuideFragment tvGuide = (TvGuideFragment) guide.getSupportFragmentManager().findFragmentById(R.id.container);
        // (the stand-in side menu reports its close at once, while the channel list is still the
        // screen, so the focus the activity hands back goes when the TV guide replaces it)
        // Back with nothing to go back to opens the menu; choosing the shown TV guide there again
        // focuses its menu button
        press(guide, KeyEvent.KEYCODE_BACK);
        assertTrue(guide.getMenuManager().isOpen());
        press(guide, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        View menuButton = guide.findViewById(R.id.events_img_open_menu);
        assertTrue(menuButton.hasFocus());

        // left from the menu button opens the side menu, right closes it and gives the focus back
        press(guide, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(guide.getMenuManager().isOpen());
        press(guide, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFalse(guide.getMenuManager().isOpen());
        assertTrue(menuButton.hasFocus());

        // down to jump-to-now, down to the programme on now; Back goes up to jump-to-now
        press(guide, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(tvGuide.isEpgProgramItemFocused());
        press(guide, KeyEvent.KEYCODE_BACK);
        assertTrue(guide.findViewById(R.id.vg_jump_to_now).hasFocus());
        assertFalse(guide.getMenuManager().isOpen());

        // down again and centre plays that channel (the first row's) live
        press(guide, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent live = shadowOf(guide).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(1, live.getIntExtra("result_channel_id", -1));
    }

    @Test
    public void popularEventsFromTheSideMenuWithKeys() {
        TestSupport.setBatteryLevel(0);
        Settings.getInstance(RuntimeEnvironment.getApplication()).setFeatureEnabled(FeatureConfig.FEATURE_POPULAR, true);
        GuideActivity guide = onTheChannelList();
        press(guide, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        ListView events = guide.findViewById(R.id.search_list);
        TestSupport.waitFor("most viewed", () -> events.getAdapter() != null && events.getAdapter().getCount() == 5);
        // the closing menu gives the focus to the screen it opened: its menu icon; left from there opens the
        // side menu, right closes it and the focus goes back to the menu icon
        assertTrue(guide.findViewById(R.id.events_img_open_menu).hasFocus());
        press(guide, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(guide.getMenuManager().isOpen());
        press(guide, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFalse(guide.getMenuManager().isOpen());
        assertTrue(guide.findViewById(R.id.events_img_open_menu).hasFocus());

        // down to the tabs, right to the latest, centre shows them; down into the list, centre plays
        press(guide, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        TestSupport.waitFor("latest", () -> events.getAdapter().getCount() == 10);
        press(guide, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent catchup = shadowOf(guide).getNextStartedActivity();
        assertEquals(CatchupPlayerActivity.class.getName(), catchup.getComponent().getClassName());
        assertEquals(((EventItem) events.getAdapter().getItem(1)).getId(),
                ((EventItem) catchup.getParcelableExtra(CatchupPlayerActivity.ARG_EVENT_ITEM)).getId());
    }

    private GuideActivity onTheChannelList() {
        GuideActivity guide = logInOnDongle("alice", "alice-pass");
        ListView list = TestSupport.waitForChannelRows(guide, 1);
        list.requestFocus();
        return guide;
    }

    private static EpgFrameLayout epg(GuideActivity guide) {
        return guide.findViewById(R.id.epg_frame_layout);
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
        GuideActivity guide = TestSupport.follow(form, GuideActivity.class);
        // the activity in front has the window focus, as on a device (keys are dropped without it)
        ((ShadowViewRootImpl) Shadow.extract(guide.getWindow().getDecorView().getViewRootImpl()))
                .callWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return guide;
    }

    /**
     * Lets the pager's scroll animation run until the condition holds: the clock moves on and the
     * screen is drawn, as frames would be (the pager's scroll advances in draw).
     */
    void playing(String what, java.util.function.BooleanSupplier condition) {
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        TestSupport.waitFor(what + " playing", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            screen.draw(canvas);
            return condition.getAsBoolean();
        });
    }

    /**
     * Presses the keys one after another through the window, as the remote's keys arrive: the
     * focused view and the activity see each key, and an arrow key nobody took moves the focus.
     */
    static void press(GuideActivity activity, int... keyCodes) {
        ViewRootImpl window = activity.getWindow().getDecorView().getViewRootImpl();
        for (int keyCode : keyCodes) {
            window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
