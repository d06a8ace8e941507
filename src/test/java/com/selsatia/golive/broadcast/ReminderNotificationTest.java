/*
 * Follows an EPG reminder from scheduling to the activity its notification opens, for a programme
 * on air, one already over, and one tapped after logout. fireReminderAndTap sets the alarm through
 * EpgReminderManager and fires the first scheduled alarm. It then checks that exactly one
 * notification carries the programme title, sends its content intent and returns the first
 * activity the application was asked to start. programOn picks the programme covering a time from
 * DataManager's schedule for a channel, so each test calls it after logging in.
 */
package com.selsatia.golive.broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.selsatia.golive.BackendTest;
import com.selsatia.golive.CatchupPlayerActivity;
import com.selsatia.golive.GuideActivity;
import com.selsatia.golive.LoginActivity;
import com.selsatia.golive.MenuManager;
import com.selsatia.golive.R;
import com.selsatia.golive.NotificationProgressBarActivity;
import com.selsatia.golive.TestSupport;
import com.selsatia.golive.VideoPlayerActivity;
import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.model.Program;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;
import com.selsatia.golive.utils.EpgReminderManager;
import com.selsatia.golive.utils.PlayEventHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderNotificationTest extends BackendTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Sets the reminder as the app does, fires its alarm, checks the notification and taps it. */
    private Intent fireReminderAndTap(int channelId, Program program) {
        EpgReminderManager manager = new EpgReminderManager();
        EpgItemProgram item = new EpgItemProgram(program.getId(), program.getStart(), program.getStop(), null, program.getTitle());
        // The alarm time is the programme start, which lies in the past for the ended programme;
        // fireAlarm triggers the alarm regardless of its time.
        manager.setReminder(app, manager.createReminderBroadcastIntent(app, new EpgItemChannel(channelId, "", ""), item),
                item.getStartMillis());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Only the alarm at index 0 is fired, so this reminder has to be the first one scheduled.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals(program.getTitle(), notifications.get(0).extras.getString(Notification.EXTRA_TITLE));
        try {
            // A cancelled PendingIntent is rethrown as an assertion failure so the test fails at
            // this point.
            notifications.get(0).contentIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        return started;
    }

    private static Program programOn(int channelId, long time) {
        for (Program program : DataManager.getInstance(RuntimeEnvironment.getApplication()).getChannel(channelId).getPrograms()) {
            if (program.getStart().getTime() <= time && time < program.getStop().getTime()) {
                return program;
            }
        }
        throw new AssertionError("no programme at " + time);
    }

    @Test
    public void reminderOfRunningProgrammeNotifiesAndTapOpensLivePlayback() {
        TestSupport.logIn("alice", "alice-pass");
        Program running = programOn(2, System.currentTimeMillis());

        Intent started = fireReminderAndTap(2, running);

        // The tap may start other activities first, so intents are consumed until one targets
        // VideoPlayerActivity. If none does, started ends up null and the next line fails.
        while (started != null && !VideoPlayerActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(2, started.getIntExtra("result_channel_id", -1));
    }

    @Test
    public void reminderOfEndedProgrammeOpensCatchup() {
        TestSupport.logIn("alice", "alice-pass");
        // Two hours back falls in a programme that has already ended; programOn throws if none
        // covers that time.
        Program ended = programOn(2, System.currentTimeMillis() - 2 * 60 * 60 * 1000);

        Intent progress = fireReminderAndTap(2, ended);

        // For an ended programme the tap starts NotificationProgressBarActivity, which is built
        // with that intent and must go on to CatchupPlayerActivity; peekNextStartedActivity reads
        // without consuming.
        assertEquals(NotificationProgressBarActivity.class.getName(), progress.getComponent().getClassName());
        NotificationProgressBarActivity activity = Robolectric.buildActivity(NotificationProgressBarActivity.class, progress)
                .setup().get();
        TestSupport.waitFor("catch-up player", () -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(CatchupPlayerActivity.class.getName());
        });
    }

    @Test
    public void reminderTappedAfterLogoutOpensLoginFirstThenPlaysLive() {
        GuideActivity guide = TestSupport.logIn("alice", "alice-pass");
        Program running = programOn(2, System.currentTimeMillis());
        TestSupport.click(guide.getWindow().getDecorView().findViewWithTag(MenuManager.MenuItem.LOGOUT));
        TestSupport.waitFor("logout", () -> !DataManager.getInstance(app).isAuthorized());
        // Draining the logout's own activity starts means the next started activity read after the
        // tap comes from the notification.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens the logout opened
        }

        Intent login = fireReminderAndTap(2, running);

        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login intent's data carries the programme start, which PlayEventHelper reads back,
        // so the play request survives the login.
        assertEquals(running.getStart().getTime(), PlayEventHelper.getStartEventTime(login.getData()));
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        TestSupport.waitFor("login form", () -> form.findViewById(R.id.login_username) != null);
        ((EditText) form.findViewById(R.id.login_username)).setText("alice");
        ((EditText) form.findViewById(R.id.login_userpass)).setText("alice-pass");
        TestSupport.click(form.findViewById(R.id.login_check));
        // The loop consumes the form's started intents until one is the live player for channel 2,
        // skipping any other screens started first.
        TestSupport.waitFor("live player", () -> {
            Intent next = shadowOf(form).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(VideoPlayerActivity.class.getName())
                    && next.getIntExtra("result_channel_id", -1) == 2;
        });
    }
}
