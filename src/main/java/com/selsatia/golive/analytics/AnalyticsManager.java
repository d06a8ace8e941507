/*
 * Sends named custom events to Fabric Answers through one shared AnalyticsManager. An event is
 * dropped unless its name is non-empty, Fabric is initialized and the Crashlytics feature flag is
 * on. Ordinary events from sendEvent and sendMenuItems also need the user's usage-statistics
 * setting to equal ACCEPTED, while sendErrorEvent does not read that setting. sendEvent builds
 * each event in getCustomEvent, which adds an optional sub-event attribute and logs, then hands it
 * to Answers. AnalyticKeys holds the attribute names plus the event names and sub-event values
 * that callers pass in.
 */
package com.selsatia.golive.analytics;

import com.selsatia.golive.App;
import com.selsatia.golive.data.FeatureConfig;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.model.SendUsageStatistics;
import com.selsatia.golive.utils.Log;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

/**
 * Сlass used to start sending custom events to analytics providers
 *
 * Define static String keys for eventName in {@link AnalyticKeys} and use
 * {@link AnalyticsManager#sendEvent(String) sendEvent} with this keys as the parameter.
 * Before an event get sent, it's checked that the event is not empty. Also checked that
 * analytics providers initialized, Crashlytics is enabled in {@link FeatureConfig} and send
 * usage statistics is accepted by user in {@link Settings}.
 */
public class AnalyticsManager {

	/**
	 * getName gives the fully qualified class name, so log lines are tagged with the package path
	 * as well as the class.
	 */
	private static final String TAG = AnalyticsManager.class.getName();

	/**
	 * Lazily created by getInstance; the class has no instance fields, so every caller shares the
	 * same stateless object.
	 */
	private static AnalyticsManager instance;

	/**
	 * Private so that getInstance is the only way to obtain an instance.
	 */
	private AnalyticsManager() {
	}

	/**
	 * synchronized makes the null check and the assignment one step, so two threads calling at
	 * once cannot create two instances.
	 */
	public static synchronized AnalyticsManager getInstance() {
		if (instance == null) {
			instance = new AnalyticsManager();
		}
		return instance;
	}

	/**
	 * Builds the event name by prefixing the title with MENU_EVENTS_PART, e.g. title "Settings"
	 * gives "Menu-Settings", sent with no sub-event; a null title becomes the non-empty name
	 * "Menu-null" through string concatenation, which passes the name check.
	 */
	public void sendMenuItems(String title) {
		sendEvent(AnalyticKeys.MENU_EVENTS_PART + title);
	}

	/**
	 * Passes null as the sub-event, so the event carries no sub-event attribute.
	 */
	public void sendEvent(String eventName) {
		sendEvent(eventName, null);
	}

	/**
	 * Checks run left to right and stop at the first failure: the name test, then
	 * Fabric.isInitialized before anything touches Answers, then the feature flag and
	 * usage-statistics setting. A failed check drops the event without queueing or logging it.
	 */
	public void sendEvent(String eventName, String subEvent) {
		if (eventName != null && !eventName.isEmpty()
				&& Fabric.isInitialized() && isCrashlyticsEventsEnabled()) {
			CustomEvent event = getCustomEvent(eventName, subEvent);
			// getCustomEvent returns null only for a null or empty name, and this check keeps a
			// null event from reaching logCustom.
			if (event != null) {
				Answers.getInstance().logCustom(event);
			}
		}
	}

	/**
	 * Reads the global Crashlytics feature flag and delegates to the overload, which adds the
	 * usage-statistics check.
	 */
	protected boolean isCrashlyticsEventsEnabled() {
		return isCrashlyticsEventsEnabled(FeatureConfig.isFeatureCrashlyticsEnabled());
	}

	/**
	 * Takes the flag as a parameter so the decision can be evaluated for any flag value; &&
	 * short-circuits, so Settings is not read when the flag is false, and any setting value other
	 * than ACCEPTED yields false.
	 */
	protected boolean isCrashlyticsEventsEnabled(boolean isCrashlyticsFeatureEnabled) {
		return isCrashlyticsFeatureEnabled &&
				Settings.getInstance(App.getContext()).isSendUsageStatistics() == SendUsageStatistics.ACCEPTED;
	}

	/**
	 * Returns null for a null or empty name; otherwise a CustomEvent named eventName, with
	 * subEvent stored under SUB_EVENT_KEY only when non-null and non-empty. For example
	 * FULLSCREEN_OSD with FULLSCREEN_SUB_EVENT_OSD_OPEN gives event "Fullscreen - OSD" with
	 * attribute "Sub-event" = "Open", while an empty subEvent gives the bare event.
	 */
	private CustomEvent getCustomEvent(String eventName, String subEvent) {
		CustomEvent event = null;
		if (eventName != null && !eventName.isEmpty()) {
			event = new CustomEvent(eventName);
			if (subEvent != null && !subEvent.isEmpty()) {
				event.putCustomAttribute(AnalyticKeys.SUB_EVENT_KEY, subEvent);
			}
			// Uses the same test as the attribute step, so the log line names the sub-event
			// exactly when the attribute was attached; logging happens before the event is handed
			// to Answers.
			if (subEvent != null && !subEvent.isEmpty()) {
				Log.d(TAG, "Sending event " + eventName
						+ ", sub-event " + subEvent + " to analytics");
			} else {
				Log.d(TAG, "Sending event " + eventName + " to analytics");
			}
		}
		return event;
	}

	/**
	 *  Specific way to send error events. This method allows send events with error type in an every time.
	 * @param eventName special error event name key
	 * @param errorType special error type key.
	 */
	public void sendErrorEvent(String eventName, String errorType) {
		// Unlike sendEvent there is no usage-statistics check: error events go out whenever the
		// feature flag is on and Fabric is initialized, and here the flag is tested before Fabric.
		if (eventName != null && !eventName.isEmpty()
				&& FeatureConfig.isFeatureCrashlyticsEnabled()
				&& Fabric.isInitialized()) {
			CustomEvent event = new CustomEvent(eventName);
			// Only null is filtered, so an empty errorType is still attached; it goes under
			// SUB_EVENT_ERROR_KEY, not the SUB_EVENT_KEY used by sendEvent.
			if (errorType != null) {
				event.putCustomAttribute(AnalyticKeys.SUB_EVENT_ERROR_KEY, errorType);
			}
			// The log line leaves out errorType even when it is attached.
			Log.d(TAG, "Sending error event " + eventName + " to analytics");
			Answers.getInstance().logCustom(event);
		}
	}

	/**
	 * Interface fields are implicitly public static final. SUB_EVENT_KEY and SUB_EVENT_ERROR_KEY
	 * are attribute names this class sets; the other constants are event names or sub-event values
	 * that callers pass to the send methods.
	 */
	public interface AnalyticKeys {
		static final String SUB_EVENT_KEY = "Sub-event";
		static final String SUB_EVENT_ERROR_KEY = "error type";
		/**
		 * A prefix only, joined to a menu title in sendMenuItems; on its own it is not a complete
		 * event name.
		 */
		static final String MENU_EVENTS_PART = "Menu-";
		static final String MENU_OPEN = "Menu - Open";
		static final String MENU_EXIT = "Menu - Exit";
		static final String MENU_SUB_EVENT_BACK_BUTTON = "device Back button";
		static final String FULLSCREEN_SUB_MENU_OPEN_EVENT = "Full screen - Sub-menu - Open";
		static final String RATE_APP_SHOW_DIALOG_EVENT = "RateApp: Show dialog";
		static final String RATE_APP_SUBMIT_NEGATIVE_FEEDBACK_EVENT = "RateApp: Submit negative feedback";
		static final String RATE_APP_GO_TO_MARKET_EVENT = "RateApp: Go to market";
		static final String RATE_APP_INTERNAL_EVENT = "RateApp: Rate internal";
		static final String LOGIN_ATTEMPTS_EXCEEDED = "Login - Login attempts exceeded";
		static final String SETTINGS_LOW_VIDEO_QUALITY_EVENT = "Settings - Use Low Video Quality in Mobile Network";
		static final String SETTINGS_SWITCH_ANALYTICS_EVENT = "Settings - Switch Analytics";
		static final String SETTINGS_DEVICE_LIST_EVENT = "Settings - Device list";
		static final String DEVICE_REPLACEMENT_BTN = "Device replacement - Replace button";
		static final String DEVICE_REPLACEMENT_LOGOUT = "Device replacement - Logout";
		static final String SETTINGS_DEVICE_LIST_DELETE_DEVICE_SUB_EVENT = "Delete device";
		static final String SETTINGS_DEVICE_LIST_SWIPE_LEFT_SUB_EVENT = "Swipe left";
		static final String PLAYER_SUB_MENU_FULLSCREEN_OPEN_EVENT = "Sub-menu - Fullscreen - Open";
		static final String PLAYER_SUB_MENU_SUBTITLES_LANGUAGE_EVENT = "Sub-menu - Subtitles language:";
		static final String PLAYER_SUB_MENU_SUBTITLES_LANGUAGE_OFF_SUB_EVENT = "Off";
		static final String PLAYER_SUB_MENU_AUDIO_TRACK_LANGUAGE_EVENT = "Sub-menu - Audiotrack  language:";
		static final String PLAYER_SUB_MENU_SUBTITLES_SIZE_EVENT = "Sub-menu - Subtitles size:";
		static final String PLAYER_SUB_MENU_SUBTITLES_SIZE_NORMAL_SUB_EVENT = "Set normal size";
		static final String PLAYER_SUB_MENU_SUBTITLES_SIZE_LARGE_SUB_EVENT = "Set large size";
		static final String USER_GUIDE_EXIT = "User guide - Exit from Guide";
		static final String USER_GUIDE_SUB_EVENT_NEXT_BUTTON = "Next button";
		static final String USER_GUIDE_SUB_EVENT_FINISH = "Tap Finish button";
		static final String USER_GUIDE_SUB_EVENT_SWIPE = "Swipe the screen";
		static final String USER_GUIDE_SUB_EVENT_OUT = "Tap out of pop up";
		static final String USER_GUIDE_SUB_EVENT_SKIP = "Tap Skip button";
		/**
		 * Holds a %d placeholder and sendEvent does not format names, so callers must fill in the
		 * step first, e.g. String.format with 3 gives "Go to Step 3"; unformatted, the name is
		 * sent as written.
		 */
		static final String USER_GUIDE_GO_TO_STEP = "Go to Step %d";
		static final String SETTINGS_SWITCH_ON_SUB_EVENT = "On";
		static final String SETTINGS_SWITCH_OFF_SUB_EVENT = "Off";

		static final String ERROR_MESSAGE_BAS_ERROR = "Error message - BAS error";
		static final String ERROR_MESSAGE_DRM_ERROR = "Error message - DRM error";
		static final String ERROR_MESSAGE_OTHER_ERROR = "Error message - Other errors";

		static final String PHONE_CHANNEL_LIST_EXPAND = "Phone Channels list - Expand";
		static final String PHONE_CHANNELS_LIST_GO_TO_FULLSCREEN = "Phone Channels list - Go to Fullscreen";
		static final String PHONE_CHANNELS_LIST_REORDER = "Phone Channels list - Reorder a channel";
		/**
		 * Sub-event values repeat across groups, such as "Double tap" here and under the tablet,
		 * fullscreen and catchup keys; they are attribute values, so the event name sent with them
		 * tells them apart.
		 */
		static final String PHONE_CHANNELS_LIST_SUB_EVENT_EXPAND = "Expand a channel";
		static final String PHONE_CHANNELS_LIST_SUB_EVENT_ROTATE_PHONE = "Rotate phone";
		static final String PHONE_CHANNELS_LIST_SUB_EVENT_FULLSCREEN_BTN = "Fullscreen button";
		static final String PHONE_CHANNELS_LIST_SUB_EVENT_DOUBLE_TAP = "Double tap";
		static final String PHONE_CHANNELS_LIST_SUB_EVENT_HIDE = "Hide a channel";

		static final String TABLET_CHANNELS_LIST_EXPAND = "Tablet Channels list - Expand";
		static final String TABLET_GO_TO_ANOTHER_CHANNEL = "Tablet TV Guide - Go to another channel";
		static final String TABLET_CHANNELS_LIST_GO_TO_FULLSCREEN = "Tablet TV Guide - Go to Fullscreen";
		static final String TABLET_CHANNELS_LIST_REORDER = "Tablet Channels list - Reorder a channel";
		static final String TABLET_CHANNELS_LIST_EXPAND_SUB_EXPAND = "Expand a channel";
		static final String TABLET_CHANNELS_LIST_SUB_EVENT_FULLSCREEN_BTN = "Fullscreen button";
		static final String TABLET_CHANNELS_LIST_SUB_EVENT_DOUBLE_TAP = "Double tap";
		static final String TABLET_CHANNELS_LIST_EXPAND_SUB_HIDE = "Hide a channel";
		static final String TABLET_GO_TO_ANOTHER_CHANNEL_SUB_EVENT_SWIPE = "Swipe";
		static final String TABLET_GO_TO_ANOTHER_CHANNEL_SUB_TAP_PREVIEW = "Tap on the channel preview";

		static final String CATCHUP_GO_TO_CHANNEL_LIST_EVENT = "Catchup - Go to Channels list - Open";
		static final String CATCHUP_GO_TO_FULLSCREEN = "Catchup - Go to Full screen";
		static final String CATCHUP_GO_TO_FULLSCREEN_SUB_EVENT_NOT_AVAILABLE = "The event is no longer available";
		static final String CATCHUP_GO_TO_FULLSCREEN_SUB_EVENT_OPEN = "Open fullscreen";
		static final String CATCHUP_SEARCH = "Catchup - Search";
		static final String CATCHUP_SEARCH_SUB_EVENT_UNSUCCESSFUL_SEARCH = "Unsuccessful search - less then 2 symbols";
		static final String CATCHUP_SEARCH_SUB_EVENT_SUCCESSFUL_SEARCH = "Successful search";
		static final String CATCHUP_SEARCH_SUB_EVENT_CLEAR_BUTTON = "Clear button";

		static final String POPULAR_SELECT_LIST_EVENT = "Popular - Select list:";
		static final String POPULAR_LATEST_GO_TO_FULLSCREEN_EVENT = "Latest - Go to Full screen:";
		static final String POPULAR_LATEST_LIST_SUB_EVENT = "Latest";
		static final String POPULAR_MOST_VIEWED_GO_TO_FULLSCREEN_EVENT = "Most viewed - Go to Full screen:";
		static final String POPULAR_MOST_VIEWED_LIST_SUB_EVENT = "Most viewed";
		static final String POPULAR_GO_TO_CHANNELS_LIST_EVENT = "Popular - Go to Channels list - Open";

		static final String FULLSCREEN_EVENT_DESCRIPTION = "Full screen - Event description";
		static final String FULLSCREEN_EVENT_DESCRIPTION_SUB_EVENT_OPEN_NEXT = "Open next event description";
		static final String FULLSCREEN_EVENT_DESCRIPTION_SUB_EVENT_OPEN_CURRENT = "Open current event description";
		static final String FULLSCREEN_EVENT_DESCRIPTION_SUB_EVENT_CLOSE_NEXT = "Close next event description";
		static final String FULLSCREEN_EVENT_DESCRIPTION_SUB_EVENT_CLOSE_CURRENT = "Close current event description";

		static final String FULLSCREEN_GO_TO_CHANNELS_LIST = "Full screen - Go to Channels list";
		static final String FULLSCREEN_GO_TO_CHANNELS_LIST_SUB_EVENT_BACK = "Back button";
		static final String FULLSCREEN_GO_TO_CHANNELS_LIST_SUB_EVENT_DEVICE_BACK = "device Back button";
		static final String FULLSCREEN_GO_TO_CHANNELS_LIST_SUB_EVENT_ROTATE = "Device rotate";
		static final String FULLSCREEN_GO_TO_CHANNELS_LIST_SUB_EVENT_DOUBLE_TAP = "Double tap";

		static final String FULLSCREEN_OSD = "Fullscreen - OSD";
		static final String FULLSCREEN_SUB_EVENT_OSD_OPEN = "Open";
		static final String FULLSCREEN_SUB_EVENT_OSD_CLOSE = "Close";
		static final String FULLSCREEN_SUB_EVENT_SWIPE_TO_START = "Swipe button to the event start";
		static final String FULLSCREEN_SUB_EVENT_PLAYBACK_PLAY = "Play";
		static final String FULLSCREEN_SUB_EVENT_PLAYBACK_PAUSE = "Pause";
		static final String FULLSCREEN_PLAYBACK = "Full screen - Playback";
		static final String FULLSCREEN_SUB_EVENT_SWIPE_TO_LIVE = "Swipe button to live point";

		static final String FULLSCREEN_SWITCH_A_CHANNEL_SUB_EVENT_SWIPE_DOWN = "Swipe down";
		static final String FULLSCREEN_SWITCH_A_CHANNEL_SUB_EVENT_SWIPE_UP = "Swipe up";
		static final String FULLSCREEN_SWITCH_A_CHANNEL_SUB_EVENT_SHAKE = "Shake";
		static final String FULLSCREEN_SWITCH_A_CHANNEL = "Full screen - Switch a channel";

		static final String FULLSCREEN_TRICK_PLAY = "Full screen - Trick play";
		static final String FULLSCREEN_TRICK_PLAY_SUB_EVENT_TAP_IMAGE = "Tap scrub image";
		static final String FULLSCREEN_TRICK_PLAY_SUB_EVENT_USE_SCRUB = "Use scrub zoom";

		static final String CATCHUP_FULLSCREEN_EVENT_DESCRIPTION = "Catchup Full screen - Event description";
		static final String CATCHUP_FULLSCREEN_EVENT_DESCRIPTION_SUB_EVENT_OPEN = "Open event description";
		static final String CATCHUP_FULLSCREEN_EVENT_DESCRIPTION_SUB_EVENT_CLOSE = "Close event description";

		static final String CATCHUP_FULLSCREEN_GO_BACK_SUB_EVENT_BACK_BTN = "Back button";
		static final String CATCHUP_FULLSCREEN_GO_BACK_SUB_EVENT_DOUBLE_TAP = "Double tap";
		static final String CATCHUP_FULLSCREEN_GO_TO_SEARCH_LIST = "Catchup Full screen - Go to Search list";
		static final String CATCHUP_FULLSCREEN_GO_TO_POPULAR_MOST_VIEWED_LIST = "Catchup Full screen - Go to Most viewed list";
		static final String CATCHUP_FULLSCREEN_GO_TO_POPULAR_LATEST_LIST = "Catchup Full screen - Go to Latest list";
		static final String CATCHUP_FULLSCREEN_OSD = "Catchup Fullscreen - OSD";
		static final String CATCHUP_FULLSCREEN_OSD_SUB_EVENT_OPEN = "Open";
		static final String CATCHUP_FULLSCREEN_OSD_SUB_EVENT_CLOSE = "Close";
		static final String CATCHUP_FULLSCREEN_PLAYBACK = "Catchup Full screen - Playback";
		static final String CATCHUP_FULLSCREEN_PLAYBACK_SUB_EVENT_PLAY = "Play";
		static final String CATCHUP_FULLSCREEN_PLAYBACK_SUB_EVENT_PAUSE = "Pause";
		static final String CATCHUP_FULLSCREEN_PLAYBACK_SUB_EVENT_SWIPE_TO_START = "Swipe button to the event start";
		static final String CATCHUP_FULLSCREEN_TRICK_PLAY = "Catchup Full screen - Trick play";
		static final String CATCHUP_FULLSCREEN_TRICK_PLAY_SUB_EVENT_TAP_IMAGE = "Tap scrub image";
		static final String CATCHUP_FULLSCREEN_TRICK_PLAY_SUB_EVENT_USE_SCRUB = "Use scrub zoom";
	}
}
