/*
 * Exercises the rate-the-app dialog hosted by a LoginActivity. Four stars show a market button
 * that saves the rating, marks the app as rated and opens the store page. Three stars show a
 * feedback field and a Submit button that saves the rating without starting anything. rate() shows
 * a new dialog each time and sets the stars on its RatingBar, which picks the flow.
 */
package com.selsatia.golive.dialog.rateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.selsatia.golive.BackendTest;
import com.selsatia.golive.LoginActivity;
import com.selsatia.golive.R;
import com.selsatia.golive.TestSupport;
import com.selsatia.golive.data.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RateAppDialogTest extends BackendTest {

    private LoginActivity activity;

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Drains whatever the login screen started on setup, so later getNextStartedActivity calls
        // see only intents from the dialog.
        shadowOf(activity).getNextStartedActivity();
    }

    /** Shown the way a host shows it (nothing in the first commit shows it any more), then rated. */
    private RateAppDialog rate(float stars) {
        // A fresh instance per call; both dialogs in the test use the same TAG, the first being
        // dismissed before the second is shown.
        RateAppDialog dialog = new RateAppDialog();
        dialog.show(activity.getSupportFragmentManager(), RateAppDialog.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        ((RatingBar) dialog.getView().findViewById(R.id.rb_app_rating)).setRating(stars);
        return dialog;
    }

    @Test
    public void fourStarsLeadToTheMarketAndThreeAskForFeedback() {
        RateAppDialog four = rate(4);
        // Four stars keep the feedback field hidden.
        assertEquals(View.GONE, four.getView().findViewById(R.id.et_feedback).getVisibility());
        Button market = four.getView().findViewById(R.id.btn_rate_dialog);
        assertEquals("Rate on market", market.getText().toString());
        TestSupport.click(market);
        assertFalse(four.isAdded());
        // The internal rating is stored on this path too, here as 4.
        assertEquals(4, Settings.getInstance(activity).getInternalAppRating());
        assertTrue(Settings.getInstance(activity).isAppRatedOnMarket());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=tv.example.golive", store.getDataString());

        // Second dialog on the same activity: Settings already holds 4, and the three-star flow
        // must overwrite it with 3.
        RateAppDialog three = rate(3);
        // the rating is locked once given, so the flow cannot switch
        assertTrue(((RatingBar) three.getView().findViewById(R.id.rb_app_rating)).isIndicator());
        View feedback = three.getView().findViewById(R.id.et_feedback);
        assertEquals(View.VISIBLE, feedback.getVisibility());
        ((EditText) feedback).setText("Too few channels");
        Button submit = three.getView().findViewById(R.id.btn_rate_dialog);
        assertEquals("Submit", submit.getText().toString());
        TestSupport.click(submit);
        assertFalse(three.isAdded());
        assertEquals(3, Settings.getInstance(activity).getInternalAppRating());
        // The store intent from the four-star flow was consumed above, so null means Submit
        // started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
