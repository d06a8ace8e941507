/*
 * Drives push messaging end to end against the backend. After login the test reads the subscribed
 * topics from FirebaseMessaging. It then delivers a message intent to GoLiveFcmListenerService and
 * checks the posted notification's title, text, channel and tap target. Logout must then leave the
 * topics empty and return to LoginActivity. The test and the topics helper share the
 * FirebaseMessaging singleton, so the checks depend on the order login, push, logout.
 */
package com.selsatia.golive.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.selsatia.golive.BackendTest;
import com.selsatia.golive.GuideActivity;
import com.selsatia.golive.LoginActivity;
import com.selsatia.golive.MenuManager;
import com.selsatia.golive.PlayServicesPresent;
import com.selsatia.golive.TestSupport;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class PushTest extends BackendTest {

    @Test
    public void loginSubscribesPushOpensAppLogoutUnsubscribes() throws Exception {
        GuideActivity guide = TestSupport.logIn("alice", "alice-pass");
        assertTrue(topics().contains("global-android"));

        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "/topics/global-android")
                .putExtra("title", "New channel")
                .putExtra("body", "Channel 7 is now in your list");
        // create then startCommand(0, 1) runs onStartCommand with the intent given to
        // buildService, so the service handles it as an arriving message; flags 0 and start id 1
        // make it a first ordinary start.
        Robolectric.buildService(GoLiveFcmListenerService.class, push).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // Exactly one notification, so a duplicate post from the same message fails here.
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("New channel", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Channel 7 is now in your list", notification.extras.getString(Notification.EXTRA_TEXT));
        // A null channel would mean the notification names a channel that was never created.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        // the user taps it
        notification.contentIntent.send();
        // The tap's PendingIntent starts an activity, which the application shadow records as the
        // next started one.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());

        guide.getMenuManager().openMenu();
        // The logout entry is found by a view id equal to its enum ordinal, so the menu must give
        // its items those ids.
        TestSupport.click(guide.getWindow().getDecorView().findViewById(MenuManager.MenuItem.LOGOUT.ordinal()));
        assertTrue(topics().isEmpty());
        TestSupport.follow(guide, LoginActivity.class);
    }

    @SuppressWarnings("unchecked")
    private static Collection<String> topics() throws ReflectiveOperationException {
        Field field = FirebaseMessaging.class.getDeclaredField("subscribedTopics");
        field.setAccessible(true);
        return (Collection<String>) field.get(FirebaseMessaging.getInstance());
    }
}
