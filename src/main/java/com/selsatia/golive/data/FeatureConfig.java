/*
 * Feature flags stored through Settings under the string keys below, each with a package-private
 * setter and a public getter that supplies a default when no value has been stored. The defaults
 * differ by flag: popular lists start disabled, while the TV guide, cast, GCM, Crashlytics,
 * analytics and video-quality flags start enabled. Connected apps is always false and has no
 * stored value.
 */
package com.selsatia.golive.data;

import com.selsatia.golive.App;

public class FeatureConfig {

    /**
     * These strings are the storage keys. Renaming one leaves any value already saved under the
     * old key unread, so the flag falls back to its default.
     */
    public static final String FEATURE_VIDEO_QUALITY_SWITCHING = "feature_video_quality_switching";
    public static final String FEATURE_GOOGLE_ANALYTICS = "feature_google_analytics";
    public static final String FEATURE_CRASHLYTICS = "feature_crashlytics";
    public static final String FEATURE_GCM = "feature_gcm";
    public static final String FEATURE_CAST = "feature_cast";
    public static final String FEATURE_POPULAR = "feature_popular";
    public static final String FEATURE_TV_GUIDE = "feature_tv_guide";

    private FeatureConfig() {
        // Throwing here also blocks creating an instance through reflection, not just through
        // normal private access.
        throw new IllegalAccessError("Utility class");
    }

    /**
     * Every getter and setter looks Settings up again from the application context on each call
     * instead of keeping a reference.
     */
    protected static Settings getSettings() {
        return Settings.getInstance(App.getContext());
    }

    static void setFeatureTvGuideEnabled(boolean enabled) {
        getSettings().setFeatureEnabled(FEATURE_TV_GUIDE, enabled);
    }

    public static boolean isFeatureTvGuideEnabled() {
        return getSettings().isFeatureEnabled(FEATURE_TV_GUIDE, true);
    }

    static void setFeaturePopularEnabled(boolean enabled) {
        getSettings().setFeatureEnabled(FEATURE_POPULAR, enabled);
    }

    public static boolean isFeaturePopularEnabled() {
        // Unlike the other flags this one defaults to false, so popular lists stay off until a
        // setter stores true.
        return getSettings().isFeatureEnabled(FEATURE_POPULAR, false);
    }

    static void setFeatureCastEnabled(boolean enabled) {
        getSettings().setFeatureEnabled(FEATURE_CAST, enabled);
    }

    public static boolean isFeatureCastEnabled() {
        return getSettings().isFeatureEnabled(FEATURE_CAST, true);
    }

    static void setFeatureGcmEnabled(boolean enabled) {
        getSettings().setFeatureEnabled(FEATURE_GCM, enabled);
    }

    public static boolean isFeatureGcmEnabled() {
        return getSettings().isFeatureEnabled(FEATURE_GCM, true);
    }

    static void setFeatureCrashlyticsEnabled(boolean enabled) {
        getSettings().setFeatureEnabled(FEATURE_CRASHLYTICS, enabled);
    }

    public static boolean isFeatureCrashlyticsEnabled() {
        return getSettings().isFeatureEnabled(FEATURE_CRASHLYTICS, true);
    }

    static void setFeatureGaEnabled(boolean enabled) {
        getSettings().setFeatureEnabled(FEATURE_GOOGLE_ANALYTICS, enabled);
    }

    public static boolean isFeatureGaEnabled() {
        return getSettings().isFeatureEnabled(FEATURE_GOOGLE_ANALYTICS, true);
    }

    static void setFeatureVideoQualityEnabled(boolean enabled) {
        getSettings().setFeatureEnabled(FEATURE_VIDEO_QUALITY_SWITCHING, enabled);
    }

    public static boolean isFeatureVideoQualityEnabled() {
        return getSettings().isFeatureEnabled(FEATURE_VIDEO_QUALITY_SWITCHING, true);
    }

    public static boolean isFeatureConnectedAppsEnabled() {
        return false;
    }

}
