/*
 * Opens the connected-apps dialog through onMenuItemClick, since its menu item is not in the view
 * tree. It then checks the three app names in order and that clicking the second one starts an
 * ACTION_VIEW intent for its store page.
 */
package com.selsatia.golive.dialog.connectedapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.selsatia.golive.BackendTest;
import com.selsatia.golive.GuideActivity;
import com.selsatia.golive.MenuManager;
import com.selsatia.golive.R;
import com.selsatia.golive.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectedAppsDialogTest extends BackendTest {

    @Test
    public void listsTheAppsFromTheRawXmlAndOpensTheStorePageOfOneNotInstalled() {
        GuideActivity guide = TestSupport.logIn("alice", "alice-pass");
        // FeatureConfig.isFeatureConnectedAppsEnabled() keeps the item out of the menu: open it as the menu item does
        assertNull(guide.getWindow().getDecorView().findViewWithTag(MenuManager.MenuItem.CONNECTED_APPS));
        // The same call a menu click would make; the idle that follows attaches the fragment so it
        // can be found by TAG.
        guide.onMenuItemClick(MenuManager.MenuItem.CONNECTED_APPS);
        shadowOf(Looper.getMainLooper()).idle();
        ConnectedAppsDialog dialog = (ConnectedAppsDialog) guide.getSupportFragmentManager().findFragmentByTag(ConnectedAppsDialog.TAG);
        RecyclerView list = dialog.getView().findViewById(R.id.rv_connected_apps);
        // getChildCount counts laid-out rows, so this waits for layout as well as for the adapter.
        TestSupport.waitFor("apps listed", () -> list.getAdapter() != null && list.getChildCount() == 3);
        String[] names = new String[3];
        for (int i = 0; i < 3; i++) {
            names[i] = ((TextView) list.getChildAt(i).findViewById(R.id.tv_app_name)).getText().toString();
        }
        // Comparing the Arrays.toString output checks names and order in one assertion.
        assertEquals("[YouTube, Netflix, Spotify]", java.util.Arrays.toString(names));

        // Row 1 is the second app; the intent is read from Robolectric's record of started
        // activities, not actually launched.
        TestSupport.click(list.getChildAt(1));
        Intent store = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.netflix.mediaclient", store.getDataString());
    }
}
