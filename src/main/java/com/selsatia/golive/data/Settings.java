/*
 * Persists app settings in one private SharedPreferences file through a process-wide singleton,
 * obtained with getInstance before any other call. Most getters read a key with a fixed default,
 * and most setters write it back with apply or commit. Many keys are made per user by appending
 * the name stored under the current-user key, so saving a different name switches to that user's
 * settings. Two TV guide flags live only in memory. The inner UserGuideSettings reuses the outer
 * preferences and the same user-name suffix for its onboarding flags.
 */
package com.selsatia.golive.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.IdRes;

import com.selsatia.golive.model.SendUsageStatistics;

public class Settings {
    /**
     * Name of the preferences file; every key in this class is stored in it, including those of
     * UserGuideSettings and setFeatureEnabled.
     */
    private static final String SETTINGS_FILE_NAME = "settings";
    /**
     * Its value is appended to per-user keys; with no saved name the suffix adds nothing and those
     * keys equal their bare prefixes.
     */
    private static final String SETTINGS_CURRENT_USER_NAME = "curr_user_name";
    private static final String WAS_CHANNELS_ERROR_DIALOG_SHOWN = "was_get_channels_error_dialog_shown";
    private static final String DENY_VERSION_CHECK = "deny_version_check";
    private static final String USER_GUIDE_SEEN = "user_guide_seen";
    private static final String CHANNELS_REORDERED = "channels_reordered";
    private static final String FULL_SCREEN_MENU_NEED_RESTORE = "full_screen_menu_need_restore";
    private static final String SUBTITLES_SCALE = "subtitles_scale";
    private static final String SUBTITLE_TRACK = "subtitles_track";
    private static final String AUDIO_TRACK = "audio_track";
    private static final String SEND_USAGE_STATISTICS = "is_send_usage_statistics";
    private static final String IS_SENT_USAGE_STATISTICS = "is_sent_usage_statistics";
    private static final String IS_PRIVACY_POLICY_ACCEPTED = "IS_PRIVACY_POLICY_ACCEPTED";
    private static final String KEY_CURRENT_POPULAR_RADIO_BTN_ID = "KEY_CURRENT_POPULAR_RADIO_BTN_ID";
    private static final String SHOW_FULLSCREEN_ERROR_MESSAGE = "show_fullscreen_error_message";
    private static final String KEY_LOW_VIDEO_QUALITY_IN_MOBILE_NETWORK = "KEY_LOW_VIDEO_QUALITY_IN_MOBILE_NETWORK";
    private static final String KEY_OPERATOR_ID = "KEY_OPERATOR_ID";
    private static final String KEY_BACKEND_BAS_URL = "KEY_BACKEND_BAS_URL";
    private static final String KEY_NOTIFICATION_ID = "KEY_NOTIFICATION_ID";
    private static final String KEY_INTERNAL_APP_RATING = "KEY_INTERNAL_APP_RATING";
    private static final String KEY_APP_RATED_ON_MARKET = "KEY_APP_RATED_ON_MARKET";
    private static final String KEY_RATE_APP_TIMESTAMP = "KEY_RATE_APP_TIMESTAMP";

    private static final String KEY_CHANNEL_COUNT = "KEY_CHANNEL_COUNT";

    /**
     * Volatile so that a thread seeing a non-null reference in the unsynchronized first check of
     * getInstance also sees the fully constructed object.
     */
    private static volatile Settings instance;

    /**
     * Starting value for notification ids and the value they wrap back to.
     */
    private static final int NOTIFICATION_ID_DEFAULT = 5;

    private SharedPreferences preferences;
    private UserGuideSettings userGuideSettings;
    /**
     * Held only in memory on the singleton, so these two flags reset to false when the process
     * restarts.
     */
    private boolean shouldTvGuideRestoredOnBackClick = false;
    private boolean shouldTvGuideShowError = false;

    private Settings(Context context) {
        preferences = context.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
        userGuideSettings = new UserGuideSettings();
    }

    /**
     * Double-checked locking builds the single instance once; the Context of the first call opens
     * the preferences, and contexts passed on later calls are ignored.
     */
    public static Settings getInstance(Context context) {
        if (instance == null) {
            synchronized (Settings.class) {
                if (instance == null) {
                    instance = new Settings(context);
                }
            }
        }
        return instance;
    }

    public UserGuideSettings getUserGuideSettings() {
        return userGuideSettings;
    }

    /**
     * Defaults to false, so statistics count as not yet sent until the flag is stored.
     */
    public boolean isSentUsageStatistics() {
        return preferences.getBoolean(IS_SENT_USAGE_STATISTICS, false);
    }

    public void setIsSentUsageStatistics(boolean isSentUsageStatistics) {
        preferences.edit().putBoolean(IS_SENT_USAGE_STATISTICS, isSentUsageStatistics).apply();
    }

    public boolean isPrivacyPolicyAccepted() {
        return preferences.getBoolean(IS_PRIVACY_POLICY_ACCEPTED, false);
    }

    public void setPrivacyPolicyAccepted(boolean isPrivacyPolicyAccepted) {
        preferences.edit().putBoolean(IS_PRIVACY_POLICY_ACCEPTED, isPrivacyPolicyAccepted).apply();
    }

    /**
     * The choice is stored as the enum ordinal, defaulting to NO_VALUE's ordinal, so reordering
     * the enum constants would change what stored values mean.
     */
    public SendUsageStatistics isSendUsageStatistics() {
        int indexEnum = preferences.getInt(SEND_USAGE_STATISTICS, SendUsageStatistics.NO_VALUE.ordinal());
        return SendUsageStatistics.getEnumValue(indexEnum);
    }

    /**
     * Writes the ordinal that isSendUsageStatistics reads back; a null argument throws
     * NullPointerException on ordinal().
     */
    public void setSendAnonymousUsageStatistics(SendUsageStatistics send) {
        preferences.edit().putInt(SEND_USAGE_STATISTICS, send.ordinal()).apply();
    }

    /**
     * Reads the count, defaulting to 0, and writes count plus one: an absent key becomes 1, then 2
     * on the next call.
     */
    public void incrementErrorMessageDialogCounter() {
        int value = preferences.getInt(SHOW_FULLSCREEN_ERROR_MESSAGE, 0);
        preferences.edit().putInt(SHOW_FULLSCREEN_ERROR_MESSAGE, value + 1).apply();
    }

    public int getCountFullscreenErrorMessage() {
        return preferences.getInt(SHOW_FULLSCREEN_ERROR_MESSAGE, 0);
    }

    /**
     * Removes the key instead of writing 0; getCountFullscreenErrorMessage then reports its
     * default of 0.
     */
    public void clearErrorMessageDialogCounter() {
        preferences.edit().remove(SHOW_FULLSCREEN_ERROR_MESSAGE).apply();
    }

    public void denyVersionCheck(boolean denyVersionCheck) {
        preferences.edit().putBoolean(DENY_VERSION_CHECK, denyVersionCheck).apply();
    }

    public boolean isDenyCheckVersion() {
        return preferences.getBoolean(DENY_VERSION_CHECK, false);
    }

    public void setWasGetChannelsErrorDialogShown(boolean value) {
        preferences.edit().putBoolean(WAS_CHANNELS_ERROR_DIALOG_SHOWN, value).apply();
    }

    public boolean wasGetChannelsErrorDialogShown() {
        return preferences.getBoolean(WAS_CHANNELS_ERROR_DIALOG_SHOWN, false);
    }

    /**
     * The key is the prefix plus the current user name, e.g. user "u1" reads "user_guide_seenu1",
     * so each user name keeps its own flag.
     */
    public boolean isUserGuideSeen() {
        return preferences.getBoolean(USER_GUIDE_SEEN + getCurrentUserName(), false);
    }

    public void setGuideSeenFlag(boolean isSeen) {
        // Uses commit, which writes to disk synchronously on the calling thread, unlike the apply
        // calls elsewhere; its boolean result is ignored.
        preferences.edit().putBoolean(USER_GUIDE_SEEN + getCurrentUserName(), isSeen).commit();
    }

    public boolean isReorderedChannels() {
        return preferences.getBoolean(CHANNELS_REORDERED + getCurrentUserName(), false);
    }

    public void setReorderedChannelsFlag(boolean isReordered) {
        preferences.edit().putBoolean(CHANNELS_REORDERED + getCurrentUserName(), isReordered).commit();
    }

    /**
     * Changes the suffix used by every per-user key here and in UserGuideSettings, so reads after
     * this call see that user's values.
     */
    public void saveCurrentUserName(String userName) {
        preferences.edit().putString(SETTINGS_CURRENT_USER_NAME, userName).commit();
    }

    public String getCurrentUserName() {
        return preferences.getString(SETTINGS_CURRENT_USER_NAME, "");
    }

    /**
     * Not per user: one shared flag regardless of the current user name.
     */
    public boolean isFullScreenMenuNeedRestore() {
        return preferences.getBoolean(FULL_SCREEN_MENU_NEED_RESTORE, false);
    }

    public void saveFullScreenMenuNeedRestore(boolean isNeed) {
        preferences.edit().putBoolean(FULL_SCREEN_MENU_NEED_RESTORE, isNeed).commit();
    }

    public void saveSubtitlesScale(int scale) {
        preferences.edit().putInt(SUBTITLES_SCALE + getCurrentUserName(), scale).commit();
    }

    /**
     * The caller supplies the default returned when no scale is saved for the current user.
     */
    public int getSubtitlesScale(int defaultValue) {
        return preferences.getInt(SUBTITLES_SCALE + getCurrentUserName(), defaultValue);
    }

    public void saveSubtitleTrackLangCode(String langCode) {
        preferences.edit().putString(SUBTITLE_TRACK + getCurrentUserName(), langCode).commit();
    }

    public String getSubtitleTrackLangCode(String defaultValue) {
        return preferences.getString(SUBTITLE_TRACK + getCurrentUserName(), defaultValue);
    }

    public void saveAudioTrackLangCode(String langCode) {
        preferences.edit().putString(AUDIO_TRACK + getCurrentUserName(), langCode).commit();
    }

    public String getAudioTrackLangCode(String defaultValue) {
        return preferences.getString(AUDIO_TRACK + getCurrentUserName(), defaultValue);
    }

    public void savePopularEventsRadioBtnId(@IdRes int id) {
        preferences.edit().putInt(KEY_CURRENT_POPULAR_RADIO_BTN_ID + getCurrentUserName(), id).commit();
    }

    public int getPopularEventsRadioBtnId(int defaultId) {
        return preferences.getInt(KEY_CURRENT_POPULAR_RADIO_BTN_ID + getCurrentUserName(), defaultId);
    }

    public boolean isLowVideoQualityInMobileNetwork() {
        return preferences.getBoolean(KEY_LOW_VIDEO_QUALITY_IN_MOBILE_NETWORK + getCurrentUserName(), false);
    }

    public void setLowVideoQualityInMobileNetwork(boolean value) {
        preferences.edit().putBoolean(KEY_LOW_VIDEO_QUALITY_IN_MOBILE_NETWORK + getCurrentUserName(), value)
                .apply();
    }

    /**
     * Accepts any key in the shared file, so a key equal to one of the constants above would
     * overwrite that setting.
     */
    public void setFeatureEnabled(String key, boolean isEnabled) {
        preferences.edit().putBoolean(key, isEnabled).apply();
    }

    public boolean isFeatureEnabled(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void saveOperatorId(String operatorId) {
        preferences.edit().putString(KEY_OPERATOR_ID, operatorId).apply();
    }

    public String getOperatorId() {
        // Returns the fixed default string when no operator id has been saved.
        return preferences.getString(KEY_OPERATOR_ID, "OPERATOR_ID_PLACEHOLDER");
    }

    public void saveBackendBaseUrl(String backendUrl) {
        preferences.edit().putString(KEY_BACKEND_BAS_URL, backendUrl).apply();
    }

    public String getBackendBaseUrl() {
        // Returns the built-in base URL until saveBackendBaseUrl stores another.
        return preferences.getString(KEY_BACKEND_BAS_URL, "https://backend.example/client");
    }

    /**
     * Private; only incrementAndGetNotificationId writes this key.
     */
    private void saveNotificationId(int notificationId) {
        preferences.edit().putInt(KEY_NOTIFICATION_ID, notificationId).apply();
    }

    /**
     * Returns a new id on each call: with nothing stored it reads 5, then increments and saves 6,
     * then 7 on the next call.
     */
    public int incrementAndGetNotificationId() {
        int notificationId = preferences.getInt(KEY_NOTIFICATION_ID, NOTIFICATION_ID_DEFAULT);
        notificationId++;
        // Once the incremented id reaches Integer.MAX_VALUE it restarts at
        // NOTIFICATION_ID_DEFAULT, so the saved value resets to 5.
        if (notificationId >= Integer.MAX_VALUE) {
            notificationId = NOTIFICATION_ID_DEFAULT;
        }
        saveNotificationId(notificationId);
        return notificationId;
    }

    public void setShouldTvGuideRestoredOnBackClick(boolean shouldTvGuideRestoredOnBackClick) {
        this.shouldTvGuideRestoredOnBackClick = shouldTvGuideRestoredOnBackClick;
    }

    public boolean isShouldTvGuideRestoredOnBackClick() {
        return shouldTvGuideRestoredOnBackClick;
    }

    public void setShouldTvGuideShowError(boolean shouldTvGuideShowError) {
        this.shouldTvGuideShowError = shouldTvGuideShowError;
    }

    public boolean isShouldTvGuideShowError() {
        return shouldTvGuideShowError;
    }

    /**
     * Default 0 is returned until a rating is stored.
     */
    public void setInternalAppRating(int rating) {
        preferences.edit().putInt(KEY_INTERNAL_APP_RATING, rating).apply();
    }

    public int getInternalAppRating() {
        return preferences.getInt(KEY_INTERNAL_APP_RATING, 0);
    }

    /**
     * Only ever writes true; no method here clears the flag.
     */
    public void setThatAppRatedOnMarket() {
        preferences.edit().putBoolean(KEY_APP_RATED_ON_MARKET, true).apply();
    }

    public boolean isAppRatedOnMarket() {
        return preferences.getBoolean(KEY_APP_RATED_ON_MARKET, false);
    }

    public void setShowRateAppTimestamp(long timestamp) {
        preferences.edit().putLong(KEY_RATE_APP_TIMESTAMP, timestamp).apply();
    }

    /**
     * Returns 0 when no timestamp has been saved.
     */
    public long getShowRateAppTimestamp() {
        return preferences.getLong(KEY_RATE_APP_TIMESTAMP, 0L);
    }

    /**
     * Stored globally, not per user; reads 0 until first saved.
     */
    public void setChannelCount(int count) {
        preferences.edit().putInt(KEY_CHANNEL_COUNT, count).apply();
    }

    public int getChannelCount() {
        return preferences.getInt(KEY_CHANNEL_COUNT, 0);
    }

    /**
     * Inner, non-static class so its methods reach the outer preferences and getCurrentUserName;
     * the one instance is created by the Settings constructor and handed out by
     * getUserGuideSettings.
     */
    public class UserGuideSettings {
        private final String KEY_CHANNEL_LIST_USER_GUIDE_COUNTER = "KEY_CHANNEL_LIST_USER_GUIDE_COUNTER";
        private final String KEY_SIDE_MENU_SWIPED = "KEY_SIDE_MENU_SWIPED";
        private final String KEY_SIDE_MENU_OPENED_BY_CLICK = "KEY_SIDE_MENU_OPENED_BY_CLICK";
        private final String KEY_GO_TO_FULLSCREEN = "KEY_GO_TO_FULLSCREEN";
        private final String KEY_CHANNELS_REORDERING = "KEY_CHANNELS_REORDERING";

        public UserGuideSettings() {

        }

        /**
         * Pre-increments before storing so the returned value equals the saved one: a counter of 0
         * is saved and returned as 1.
         */
        public int incrementChannelListCounter() {
            int value = getChannelListCounter();
            preferences.edit()
                    .putInt(KEY_CHANNEL_LIST_USER_GUIDE_COUNTER + getCurrentUserName(), ++value)
                    .apply();
            return value;
        }

        /**
         * Has no lower bound: from 0 it saves and returns -1.
         */
        public int decrementChannelListCounter() {
            int value = getChannelListCounter();
            preferences.edit()
                    .putInt(KEY_CHANNEL_LIST_USER_GUIDE_COUNTER + getCurrentUserName(), --value)
                    .apply();
            return value;
        }

        public int getChannelListCounter() {
            return preferences.getInt(KEY_CHANNEL_LIST_USER_GUIDE_COUNTER + getCurrentUserName(), 0);
        }

        /**
         * Only sets true; no method here resets the swiped flag.
         */
        public void setSlideMenuSwiped() {
            preferences.edit().putBoolean(KEY_SIDE_MENU_SWIPED + getCurrentUserName(), true).apply();
        }

        public boolean isSideMenuSwiped() {
            return preferences.getBoolean(KEY_SIDE_MENU_SWIPED + getCurrentUserName(), false);
        }

        /**
         * Unlike the other onboarding flags, this one can be set back to false.
         */
        public void setSlideMenuOpenedByClick(boolean isOpened) {
            preferences.edit().putBoolean(KEY_SIDE_MENU_OPENED_BY_CLICK + getCurrentUserName(), isOpened).apply();
        }

        public boolean isSlideMenuOpenedByClick() {
            return preferences.getBoolean(KEY_SIDE_MENU_OPENED_BY_CLICK + getCurrentUserName(), false);
        }

        public void setGoToFullScreenPerformed() {
            preferences.edit().putBoolean(KEY_GO_TO_FULLSCREEN + getCurrentUserName(), true).apply();
        }

        public boolean isGoToFullScreenPerformed() {
            return preferences.getBoolean(KEY_GO_TO_FULLSCREEN + getCurrentUserName(), false);
        }

        public void setChannelsReorderingPerformed() {
            preferences.edit().putBoolean(KEY_CHANNELS_REORDERING + getCurrentUserName(), true).apply();
        }

        public boolean isChannelsReorderingPerformed() {
            return preferences.getBoolean(KEY_CHANNELS_REORDERING + getCurrentUserName(), false);
        }
    }
}
