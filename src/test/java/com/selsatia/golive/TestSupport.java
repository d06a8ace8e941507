package com.selsatia.golive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.selsatia.golive.backend.BackendStandIn;
import com.selsatia.golive.data.Settings;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** Test helpers: a fresh app state pointed at the backend stand-in, waiting, following started activities. */
public final class TestSupport {

    private static final String[] SINGLETONS = {
            "com.selsatia.golive.cast.CastManager", "com.selsatia.golive.cast.CastManagerStub",
            "com.selsatia.golive.data.DataManager", "com.selsatia.golive.data.Settings",
            "com.selsatia.golive.data.db.DbHelper", "com.selsatia.golive.player.PlayerLifecycleListener",
            "com.selsatia.golive.player.VideoPlayer", "com.selsatia.golive.utils.TimeManager",
            "com.selsatia.golive.utils.FontsManager",
            "com.selsatia.golive.analytics.AnalyticsManager",
            "com.selsatia.golive.analytics.GAnalytics", "com.selsatia.golive.analytics.GAnalytics#tracker",
            "io.fabric.sdk.android.Fabric#singleton",
            "com.selsatia.client.integrationlayer.internal.PlayerSettings",
            "com.google.firebase.messaging.FirebaseMessaging", "com.google.android.gms.analytics.GoogleAnalytics",
            "com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager",
            "com.crashlytics.android.answers.Answers", "com.squareup.picasso.Picasso#singleton"};

    private TestSupport() {
    }

    /**
     * Drops the singletons a previous test left behind (statics outlive Robolectric's per-test Application),
     * after the loaders still running have finished, so that none of them makes a singleton again. The
     * database helper is closed, not only dropped.
     */
    public static void resetSingletons() {
        awaitBackgroundWork();
        com.selsatia.golive.data.db.DbHelper.closeInstance();
        for (String name : SINGLETONS) {
            try {
                String[] parts = (name + "#instance").split("#");
                Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e);
            }
        }
        App.setIsTvDongle(false);
    }

    /** Waits until the loaders' and AsyncTasks' thread pools are idle. */
    public static void awaitBackgroundWork() {
        ThreadPoolExecutor[] pools = new ThreadPoolExecutor[2];
        try {
            // the support library's loaders run on ModernAsyncTask's pool (a package-private class)
            Field field = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
            pools[0] = (ThreadPoolExecutor) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        pools[1] = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("background work", () -> {
            for (ThreadPoolExecutor pool : pools) {
                if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                    return false;
                }
            }
            return true;
        });
    }

    /** The sticky battery broadcast a device keeps; OrientationBlockActivity takes level 0 for a TV dongle. */
    public static void setBatteryLevel(int level) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
    }

    /** Starts the backend stand-in and points the app at it through its own settings. */
    public static BackendStandIn startBackend() {
        resetSingletons();
        setBatteryLevel(80);
        // Android creates the manifest's providers at start; Robolectric leaves that to the test
        Robolectric.setupContentProvider(PicassoProvider.class, "com.selsatia.golive.com.squareup.picasso");
        BackendStandIn backend = BackendStandIn.start();
        Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        settings.saveBackendBaseUrl(backend.baseUrl());
        settings.saveOperatorId(backend.operatorId());
        return backend;
    }

    /** Runs the main looper until the condition holds (background loaders post their results to it). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long wallEnd = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > wallEnd) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another one and starts that, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        final Intent[] next = new Intent[1];
        waitFor("an activity started from " + from.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!expected.getName().equals(next[0].getComponent().getClassName())) {
            throw new AssertionError("started " + next[0].getComponent().getClassName());
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, next[0]);
        T activity = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The guide's channel list once it shows at least the given number of rows. */
    public static ListView waitForChannelRows(Activity guide, int rows) {
        ListView list = guide.findViewById(R.id.list_channels);
        waitFor("channel rows", () -> list.getChildCount() >= rows);
        return list;
    }

    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws a view tree into target/screens/NAME.png. */
    public static File screenshot(View root, String name) throws IOException {
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public static File screenshot(Dialog dialog, String name) throws IOException {
        return screenshot(dialog.getWindow().getDecorView(), name);
    }

    /** A first start as a new user: privacy policy, usage statistics (yes), login form -> the guide. */
    public static GuideActivity logIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        android.support.v4.app.DialogFragment policy = (android.support.v4.app.DialogFragment) login
                .getSupportFragmentManager().findFragmentByTag(
                        com.selsatia.golive.dialog.privacypolicy.PrivacyPolicyDialog.TAG);
        click(policy.getView().findViewById(R.id.chb_accept));
        click(policy.getView().findViewById(R.id.btn_accept));
        final LoginActivity form = follow(login, LoginActivity.class);
        waitFor("usage statistics question",
                () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        click(((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        waitFor("login form", () -> form.findViewById(R.id.login_username) != null);
        ((android.widget.EditText) form.findViewById(R.id.login_username)).setText(user);
        ((android.widget.EditText) form.findViewById(R.id.login_userpass)).setText(password);
        click(form.findViewById(R.id.login_check));
        return follow(form, GuideActivity.class);
    }
}
