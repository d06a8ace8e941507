/*
 * Checks that BaseDialog sizes its window as a share of the screen. A phone gets 90% of the width
 * and 80% of the height; a TV dongle gets 60% and 70%. Each share is cast to int, which truncates.
 */
package com.selsatia.golive.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.selsatia.golive.App;
import com.selsatia.golive.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseDialogTest {

    @After
    public void reset() {
        // Resets singletons so the TV dongle flag set below does not remain set for other tests.
        TestSupport.resetSingletons();
    }

    private static WindowManager.LayoutParams shownSize() {
        // A fresh activity for each call; idling the looper lets the show transaction and the
        // dialog's window setup run.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BaseDialog dialog = new BaseDialog();
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getDialog().getWindow().getAttributes();
    }

    @Test
    public void phoneAndTvDialogsTakeTheirOwnShareOfTheScreen() {
        DisplayMetrics screen = Robolectric.buildActivity(FragmentActivity.class).get().getResources().getDisplayMetrics();
        WindowManager.LayoutParams phone = shownSize();
        // On a 1080-pixel-wide screen the dialog is (int)(1080 × 0.9) = 972 pixels wide.
        assertEquals((int) (screen.widthPixels * 0.9f), phone.width);
        assertEquals((int) (screen.heightPixels * 0.8f), phone.height);

        // From here on the app reports a TV dongle, so the next dialog takes the TV shares.
        App.setIsTvDongle(true);
        WindowManager.LayoutParams tv = shownSize();
        assertEquals((int) (screen.widthPixels * 0.6f), tv.width);
        assertEquals((int) (screen.heightPixels * 0.7f), tv.height);
    }
}
