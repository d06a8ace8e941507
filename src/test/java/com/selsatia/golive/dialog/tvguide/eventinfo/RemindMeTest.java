/*
 * Follows one reminder from creation to removal across the TV guide, its event info dialog and the
 * search screen. A future programme cell is found by content description and pressed to open
 * TvGuideEventInfoDialog. Its Remind me button must schedule one alarm at the event start carried
 * in the intent data, store one reminder row in DbHelper and show an alarm icon on the cell.
 * Search must then flag exactly one result, and clicking it must cancel the alarm, delete the row
 * and hide the flag.
 */
package com.selsatia.golive.dialog.tvguide.eventinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.support.v7.widget.SearchView;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatia.golive.BackendTest;
import com.selsatia.golive.GuideActivity;
import com.selsatia.golive.MenuManager;
import com.selsatia.golive.R;
import com.selsatia.golive.TestSupport;
import com.selsatia.golive.data.db.DbHelper;
import com.selsatia.golive.fragment.tvguide.TvGuideFragment;
import com.selsatia.golive.model.Pair;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;
import com.selsatia.golive.utils.EpgReminderManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemindMeTest extends BackendTest {

    @Test
    public void remindMeOnFutureProgrammeSetsAlarmAndRowAndRemovingCancelsBoth() {
        GuideActivity guide = TestSupport.logIn("alice", "alice-pass");
        TestSupport.click(guide.getWindow().getDecorView().findViewWithTag(MenuManager.MenuItem.TV_GUIDE));
        final ArrayList<View> future = new ArrayList<>();
        // findViewsWithText appends into future, which the lambda fills and the test keeps after
        // the wait; with FIND_VIEWS_WITH_CONTENT_DESCRIPTION a view matches when its content
        // description contains the text, ignoring case.
        TestSupport.waitFor("future programmes in the TV guide", () -> {
            guide.getWindow().getDecorView().findViewsWithText(future, "future", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !future.isEmpty();
        });
        View cell = future.get(0);
        // The match may be a nested view, so this climbs parents to the one whose
        // epg_item_view_type tag is 6, which holds the title and time read below;
        // Integer.valueOf(6).equals also copes with an untagged view's null tag.
        while (!Integer.valueOf(6).equals(cell.getTag(R.id.epg_item_view_type))) {
            cell = (View) cell.getParent();
        }
        String title = ((TextView) cell.findViewById(R.id.epg_item_program_title)).getText().toString();

        TextView time = cell.findViewById(R.id.epg_item_program_time);
        // Index 2 of getCompoundDrawables is the right-hand drawable: empty before the reminder,
        // set after it.
        assertNull(time.getCompoundDrawables()[2]);
        long down = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, then one second of main-looper time passes; the wait below
        // shows this opens the event info dialog.
        cell.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TvGuideFragment tvGuide = (TvGuideFragment) guide.getSupportFragmentManager()
                .findFragmentByTag(TvGuideFragment.class.getName());
        // A one-element array lets the lambda keep the fragment it found for use after the wait.
        final Fragment[] dialog = new Fragment[1];
        // The dialog is a child fragment of TvGuideFragment; both the fragment and its view must
        // exist, since the view comes after the add.
        TestSupport.waitFor("event info dialog", () -> (dialog[0] = tvGuide.getChildFragmentManager()
                .findFragmentByTag(TvGuideEventInfoDialog.TAG)) != null && dialog[0].getView() != null);
        View remindMe = dialog[0].getView().findViewById(R.id.btn_remind_me_layout);
        TextView remindMeText = dialog[0].getView().findViewById(R.id.btn_remind_me_text);
        assertEquals(View.VISIBLE, remindMe.getVisibility());
        assertEquals(guide.getString(R.string.epg_event_info_dialog_remind_me), remindMeText.getText().toString());

        TestSupport.click(remindMe);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) guide.getSystemService(Context.ALARM_SERVICE));
        // ShadowAlarmManager records alarms set through the system AlarmManager; exactly one must
        // be pending.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // The alarm's PendingIntent keeps the reminder intent, whose data Uri carries the start
        // time and channel id that EpgReminderManager reads back.
        Uri data = shadowOf(alarm.operation).getSavedIntent().getData();
        assertTrue(EpgReminderManager.isValidReminderIntentData(data));
        assertEquals(EpgReminderManager.getStartEventTime(data), alarm.getTriggerAtMs());
        // Each pair holds the reminder's channel as first and its programme as second.
        List<Pair<EpgItemChannel, EpgItemProgram>> rows = DbHelper.getInstance(guide).getAllRemindersSync();
        assertEquals(1, rows.size());
        assertEquals(title, rows.get(0).second.getTitle());
        assertEquals(EpgReminderManager.getChannelId(data), rows.get(0).first.getId());
        assertEquals(guide.getString(R.string.epg_event_info_dialog_remove_reminder), remindMeText.getText().toString());
        assertNotNull("the EPG cell shows the alarm", time.getCompoundDrawables()[2]);

        // the search results show the flag; a click on the upcoming event there removes the reminder
        TestSupport.click(dialog[0].getView().findViewById(R.id.btn_close));
        // The dialog is closed first so the guide screen's search button can be clicked.
        TestSupport.click(guide.findViewById(R.id.epg_search_button));
        TestSupport.waitFor("search screen", () -> guide.findViewById(R.id.search_field) != null);
        TestSupport.click(guide.findViewById(R.id.rbtn_search_right));
        ((SearchView) guide.findViewById(R.id.search_field)).setQuery(title, true);
        final ListView list = guide.findViewById(R.id.search_list);
        // More than one row: several events are expected to match the title, and only the reminded
        // one may carry the flag.
        TestSupport.waitFor("upcoming events", () -> list.getChildCount() > 1);
        List<Integer> flagged = new ArrayList<>();
        // Only laid-out children are scanned; a row without the alarm view counts as unflagged.
        for (int i = 0; i < list.getChildCount(); i++) {
            View alarmView = list.getChildAt(i).findViewById(R.id.search_item_alarm);
            if (alarmView != null && alarmView.getVisibility() == View.VISIBLE) {
                flagged.add(i);
            }
        }
        assertEquals(1, flagged.size());
        View row = list.getChildAt(flagged.get(0));
        // performItemClick takes an adapter position, so the child index is offset by
        // getFirstVisiblePosition.
        list.performItemClick(row, flagged.get(0) + list.getFirstVisiblePosition(), 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, DbHelper.getInstance(guide).getAllRemindersSync().size());
        // The same row view is checked after the click, so the flag must be hidden in place.
        assertEquals(View.GONE, row.findViewById(R.id.search_item_alarm).getVisibility());
    }
}
