/*
 * Sets up process-wide state at startup and exposes it through static helpers. attachBaseContext
 * installs multidex, and onCreate stores the application context in a static field and then
 * initializes the Cast manager; both steps are skipped when the call stack shows JUnit. The
 * device-type checks, the build info text and the navigation bar helpers all read the static
 * context, so onCreate (or setContext) must have run first. The TV dongle flag is held separately
 * and is changed only through setIsTvDongle.
 */
package com.selsatia.golive;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.multidex.MultiDex;

import com.selsatia.golive.cast.CastManager;
import com.selsatia.golive.data.FeatureConfig;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.utils.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.util.Arrays;

public class App extends Application {

    private static final String TAG = App.class.getCanonicalName();

    /**
     * Holds the application context set in onCreate, so it outlives any activity; it is null until
     * onCreate or setContext runs.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context context;
    /**
     * False until setIsTvDongle is called; both device-type checks below read it.
     */
    private static boolean isTvDongle;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Running under JUnit, don't enable multidex
        if (!isJUnitTest()) {
            MultiDex.install(this);
        }
    }

    @Override
    public void onCreate() {
        // Called before super.onCreate so that it runs ahead of the rest of the application setup.
        maybeInitStrictMode();
        super.onCreate();
        // The context must be stored before the Cast setup below and before any static helper here
        // is used.
        App.setContext(getApplicationContext());
        // VideoCastManager is left uninitialized under JUnit and whenever the cast feature flag is
        // off.
        if (!isJUnitTest() && FeatureConfig.isFeatureCastEnabled()) {
            VideoCastManager.initialize(this, CastManager.getCastConfiguration());
        }
    }

    private void maybeInitStrictMode() {
    }

    public static void setContext(Context context) {
        App.context = context;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Walks the current thread's stack and returns true if any frame's class is in the org.junit
     * package; each call builds a full stack trace.
     */
    public static boolean isJUnitTest() {
        for (StackTraceElement element : Arrays.asList(Thread.currentThread().getStackTrace())) {
            if (element.getClassName().startsWith("org.junit.")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when Play services report SUCCESS; any other result code, such as a
     * missing or outdated install, is logged and gives false.
     */
    public static boolean checkPlayServices(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            Log.i(TAG, "ConnectionResult is not success; GoogleApiAvailability.isGooglePlayServicesAvailable(..) = " + result);
            return false;
        }
        return true;
    }

    public static boolean isTvDongle() {
        return isTvDongle;
    }

    /**
     * Both device-type checks need the dongle flag set. A dongle whose device_is_phone resource is
     * false counts as a set-top box, and one where it is true counts as Android TV. Unlike
     * getBuildInfoText, these need a non-null context.
     */
    public static boolean isStbDevice() {
        return isTvDongle && !getContext().getResources().getBoolean(R.bool.device_is_phone);
    }

    public static boolean isAndroidTvDevice() {
        return isTvDongle && getContext().getResources().getBoolean(R.bool.device_is_phone);
    }

    public static void setIsTvDongle(boolean isTvDongle) {
        App.isTvDongle = isTvDongle;
    }

    /**
     * Returns null before the context is set. Otherwise it builds a multi-line summary of the
     * version, server, feature flags and BuildConfig values, reading Settings and string resources
     * through the stored context.
     */
    public static String getBuildInfoText() {
        if (context == null) {
            return null;
        }
        return "Version: " + BuildConfig.VERSION_NAME
                + "\nBuild: " + context.getResources().getString(R.string.selsatia_build_info)
                + "\nTest Mode: " + BuildConfig.selsatia_is_test_mode
                + "\nServer: " + Settings.getInstance(context).getBackendBaseUrl()
                + "\nTrust all https certificates: " + BuildConfig.selsatia_trust_all_https_certs
                + "\nOperatorId: " + Settings.getInstance(context).getOperatorId()
                + "\nExoPlayer: " + context.getResources().getString(R.string.exo_player_version)
                + "\nCommit branch: " + context.getResources().getString(R.string.commit_branch)
                + "\nCommit hash: " + context.getResources().getString(R.string.commit_hash)
                + "\n-----FeatureConfig info: "
                + "\nFeature Google Analytics enabled: " + FeatureConfig.isFeatureGaEnabled()
                + "\n  Google Analytics tracking id: " + App.getContext().getString(R.string.ga_trackingId)
                + "\nFeature GCM Push notifications enabled: " + FeatureConfig.isFeatureGcmEnabled()
                + "\nFeature Crashlytics enabled: " + FeatureConfig.isFeatureCrashlyticsEnabled()
                + "\nFeature TV Guide enabled: " + FeatureConfig.isFeatureTvGuideEnabled()
                + "\nFeature Popular enabled: " + FeatureConfig.isFeaturePopularEnabled()
                + "\nFeature Cast enabled: " + FeatureConfig.isFeatureCastEnabled()
                + "\n  Cast receiver Id: " + BuildConfig.selsatia_cast_receiver_id
                + "\nFeature VideoQuality enabled: " + FeatureConfig.isFeatureVideoQualityEnabled()
                + "\n-----BuildConfig info: "
                + "\nBuildConfig.DEBUG: " + BuildConfig.DEBUG
                + "\nBuildConfig.APPLICATION_ID: " + BuildConfig.APPLICATION_ID
                + "\nBuildConfig.BUILD_TYPE: " + BuildConfig.BUILD_TYPE
                + "\nBuildConfig.FLAVOR: " + BuildConfig.FLAVOR
                + "\nBuildConfig.VERSION_NAME." + "VERSION_CODE: " + BuildConfig.VERSION_NAME + "." + BuildConfig.VERSION_CODE;
    }

    /**
     * Looks up the platform's config_showNavigationBar boolean by name. getIdentifier gives 0 when
     * the platform does not define it, and that counts as no navigation bar.
     */
    private static boolean hasNavBar() {
        Resources resources = App.getContext().getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    /**
     * Returns the platform navigation_bar_height in pixels on Lollipop and later when a navigation
     * bar is shown, and 0 otherwise.
     */
    public static int getNavigationBarPadding() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasNavBar()) {
            Resources resources = App.getContext().getResources();
            int padding = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            return resources.getDimensionPixelSize(padding);
        } else {
            return 0;
        }
    }

}
