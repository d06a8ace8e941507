/*
 * Drives the settings dialog of a logged-in guide screen against the test backend: the
 * usage-statistics and low-video-quality switches, and the swipe-to-delete device list.
 * openSettings clicks the menu item and returns the dialog's view. deviceList waits for a given
 * row count with the blocking overlay hidden, so it is called again after each backend round trip.
 * row, name and swipeAndDelete all go through row, which scrolls first because only laid-out rows
 * have a view holder.
 */
package com.selsatia.golive.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.Switch;

import com.daimajia.swipe.SwipeLayout;
import com.selsatia.client.integrationlayer.internal.PlayerSettings;
import com.selsatia.golive.BackendTest;
import com.selsatia.golive.GuideActivity;
import com.selsatia.golive.MenuManager;
import com.selsatia.golive.R;
import com.selsatia.golive.TestSupport;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.player.PlayerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest extends BackendTest {

    /**
     * Looks the dialog up right after the click, so it relies on the fragment being attached by
     * then; otherwise findFragmentByTag gives null and getView throws.
     */
    private static View openSettings(GuideActivity guide) {
        TestSupport.click(guide.getWindow().getDecorView().findViewWithTag(MenuManager.MenuItem.SETTINGS));
        SettingsDialog dialog = (SettingsDialog) guide.getSupportFragmentManager().findFragmentByTag(SettingsDialog.TAG);
        return dialog.getView();
    }

    /**
     * The count alone is not enough: block_view must also be GONE before the list is used. The
     * same RecyclerView comes back each time, so callers keep one reference across calls.
     */
    private static RecyclerView deviceList(View settings, int rows) {
        RecyclerView list = settings.findViewById(R.id.dialog_device_list);
        TestSupport.waitFor(rows + " devices listed", () -> list.getAdapter().getItemCount() == rows
                && settings.findViewById(R.id.block_view).getVisibility() == View.GONE);
        return list;
    }

    /** The row as shown, scrolled into the dialog's small list first. */
    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition is null until the scrolled row is laid out, so the wait
        // polls for it and the holder is read again afterwards.
        list.scrollToPosition(position);
        TestSupport.waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static CheckedTextView name(RecyclerView list, int position) {
        return row(list, position).findViewById(R.id.row_device_text);
    }

    /**
     * Opens the swipe layout without animation so the delete button is reachable at once.
     */
    private static void swipeAndDelete(RecyclerView list, int position) {
        ((SwipeLayout) row(list, position).findViewById(R.id.swipe)).open(false);
        // Fetches the row again so the click goes to the holder bound at that moment.
        TestSupport.click(row(list, position).findViewById(R.id.tv_delete));
    }

    @Test
    public void switchesAndDeviceListWorkAgainstTheBackend() {
        // With a limit of three the list holds this device plus the two named ones asserted below.
        backend.setDeviceLimit("bob", 3);
        GuideActivity guide = TestSupport.logIn("bob", "bob-pass");
        View settings = openSettings(guide);

        // bob said yes to usage statistics at the first start; switching it off tells the backend
        Switch usage = settings.findViewById(R.id.switch_usage_statistics);
        assertTrue(usage.isChecked());
        TestSupport.click(usage);
        // Comparing with Boolean.FALSE keeps the wait going while the backend has recorded nothing
        // (null) for the user.
        TestSupport.waitFor("allowUsageStats sent", () -> Boolean.FALSE.equals(backend.usageStatsAllowed("bob")));

        Switch lowQuality = settings.findViewById(R.id.switch_low_video_quality);
        TestSupport.click(lowQuality);
        // One click must update both stores, the app's Settings and the integration layer's
        // PlayerSettings.
        assertTrue(Settings.getInstance(guide).isLowVideoQualityInMobileNetwork());
        assertTrue(PlayerSettings.getInstance(guide).isLowVideoQualityInMobileNetwork());

        // this device first and marked, the others by name
        RecyclerView list = deviceList(settings, 3);
        String thisDevice = PlayerFactory.getDeviceId(guide);
        assertTrue(backend.deviceIds("bob").contains(thisDevice));
        // Row 0 is this device, marked by its checked CheckedTextView; the named devices follow in
        // rows 1 and 2.
        assertTrue(name(list, 0).isChecked());
        assertEquals(Arrays.asList("Bob's tablet", "Living room set-top box"), Arrays.asList(name(list, 1).getText().toString(), name(list, 2).getText().toString()));

        // Deleting row 1 removes the tablet; the backend's id list is the proof, then the list
        // shrinks to two and the set-top box moves up to row 1.
        swipeAndDelete(list, 1);
        TestSupport.waitFor("tablet deleted", () -> !backend.deviceIds("bob").contains("tab-bob-0001"));
        deviceList(settings, 2);
        assertEquals("Living room set-top box", name(list, 1).getText().toString());
    }

    @Test
    public void deviceTheBackendRefusesToDeleteComesBackWithAnError() {
        backend.setDeviceLimit("bob", 3);
        GuideActivity guide = TestSupport.logIn("bob", "bob-pass");
        View settings = openSettings(guide);
        RecyclerView list = deviceList(settings, 3);

        // Deleting row 2 is expected to fail on the backend, show an ErrorDialog, and leave all
        // three rows and the backend's record unchanged.
        swipeAndDelete(list, 2);
        TestSupport.waitFor("error shown", () -> guide.getSupportFragmentManager().findFragmentByTag(ErrorDialog.TAG) != null);
        deviceList(settings, 3);
        assertEquals("Living room set-top box", name(list, 2).getText().toString());
        assertTrue(backend.deviceIds("bob").contains("stb-bob-livingroom"));
    }
}
