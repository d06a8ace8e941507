/*
 * Turns playback lifecycle callbacks into Google Analytics "View"/"Video" hits, one per watched
 * segment. onPlaybackStarted stores the current EvPlaybackStarted and stamps the start time. The
 * pause, seek, error, complete and EPG-complete handlers then pass that stored event to
 * trackEvent. trackEvent measures the seconds since the stamp, validates the event and sends one
 * hit carrying custom dimensions and metrics. Shared state is the cached singleton with its static
 * tracker, the current event, the start stamp, the last startover channel id and a flag that holds
 * back pause and seek until the next start.
 */
package com.selsatia.golive.analytics;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.selsatia.golive.App;
import com.selsatia.golive.R;
import com.selsatia.golive.analytics.events.EvPlaybackStarted;
import com.selsatia.golive.cast.CastManager;
import com.selsatia.golive.data.FeatureConfig;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.model.LiveMode;
import com.selsatia.golive.model.SendUsageStatistics;
import com.selsatia.golive.utils.Log;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class GAnalytics {
    private static final String TAG = GAnalytics.class.getName();
    /**
     * Segments shorter than this are dropped by isPlaybackDurationInvalid: 9 seconds is not sent,
     * 10 is.
     */
    protected static final long MINIMUM_VIEW_DURATION_SECONDS = 10;
    private static final String GA_EVENT_CATEGORY = "View";
    private static final String GA_EVENT_ACTION = "Video";

    /**
     * index is the custom-dimension slot passed to setCustomDimension; the enum names themselves
     * are never sent.
     */
    private enum Dimension {
        channel_id(1),
        start_time(2),
        end_time(3),
        channel_mode(4);

        private int index;

        Dimension(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * index is the custom-metric slot. defaultValue is read only for golive_metric, which goes out
     * as 1 on every hit. Duration metrics carry seconds, and the matching bitrate bucket carries
     * 1.
     */
    enum Metric {
        golive_metric(1, 1),
        basic_duration(2, 0),
        startover_duration(3, 0),
        catchup_duration(4, 0),
        view_duration(5, 0),
        bitrate_0_300(6, 0),
        bitrate_301_600(7, 0),
        bitrate_601_1200(8, 0),
        bitrate_1201_2400(9, 0),
        bitrate_2401_4800(10, 0),
        bitrate_4801_9600(11, 0);

        private int index;
        private int defaultValue;

        Metric(int index, int defaultValue) {
            this.index = index;
            this.defaultValue = defaultValue;
        }

        public int getIndex() {
            return index;
        }

        public int getDefaultValue() {
            return defaultValue;
        }
    }


    /**
     * Wall-clock millis when the current segment began; onPlaybackStarted and onPlaybackSeek reset
     * it, so each sent duration covers only the span since the last start or seek.
     */
    protected long eventPlaybackStart;
    private EvPlaybackStarted currentEvent;
    /**
     * Channel id of the last STARTOVER event that was paused or seeked; -1 clears it. trackEvent
     * uses it to choose startover_duration over basic_duration.
     */
    private int lastStartoverChannelId;
    /**
     * While true, pause and seek send nothing and keep the current event and timer running;
     * onPlaybackStarted clears it.
     */
    private boolean isEventsBlockedBeforeStart;

    protected static Tracker tracker;
    protected static GAnalytics instance;

    /**
     * Program start and stop are written in UTC with no zone suffix, whatever the device time
     * zone.
     */
    static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * The tracker is created only if analytics is enabled at construction. The instance is cached,
     * so consent granted later leaves tracker null and trackEvent returns false.
     */
    protected GAnalytics() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(getContext());
        if (isAnalyticsEnabled()) {
            tracker = analytics.newTracker(getContext().getString(R.string.ga_trackingId));
        } else {
            Log.d(TAG, "GAnalytics(): events tracking is switched off");
        }
    }

    /**
     * Lazily creates the instance on the first call; later calls reuse it, so the constructor's
     * enabled check runs once per process.
     */
    public static GAnalytics getInstance() {
        if (instance == null) {
            instance = new GAnalytics();
        }

        return instance;
    }

    protected Context getContext() {
        return App.getContext();
    }

    protected boolean isAnalyticsEnabled() {
        return isAnalyticsEnabled(FeatureConfig.isFeatureGaEnabled());
    }

    /**
     * Both the feature flag and a stored consent of ACCEPTED are required; any other consent value
     * disables tracking.
     */
    protected boolean isAnalyticsEnabled(boolean isFeatureEnabled) {
        return isFeatureEnabled &&
                Settings.getInstance(getContext()).isSendUsageStatistics() == SendUsageStatistics.ACCEPTED;
    }

    /**
     * Unless casting, pause and seek events are ignored until the next
     * {@link #onPlaybackStarted(EvPlaybackStarted)} call.
     */
    public void blockEventsBeforeStart() {
        // With a cast session connected the flag stays unset, so pause and seek are tracked at
        // once.
        if (!CastManager.getInstance(App.getContext()).isCastConnected()) {
            isEventsBlockedBeforeStart = true;
        }
    }

    public void onPlaybackStarted(EvPlaybackStarted event) {
        if (!isAnalyticsEnabled()) return;

        // A restart on the same channel keeps the old event and does not reset the timer, so its
        // duration runs on from the original start. A different channel or a null event first
        // sends the old event with its elapsed time.
        if (isEventsBlockedBeforeStart) {
            isEventsBlockedBeforeStart = false;

            if (currentEvent != null) {
                if (event != null && event.getChannelId() == currentEvent.getChannelId()) {
                    Log.d(TAG, "onEvent: PlaybackStarted(..) skipped: continue old event");
                    return;
                } else {
                    Log.d(TAG, "onEvent: PlaybackStarted(..) tracking old event");
                    trackEvent(currentEvent);
                }
            }
        }
        Log.d(TAG, "onEvent: PlaybackStarted(..)");
        currentEvent = event;

        // The startover marker survives only a restart on the same channel. After a pause on
        // channel 5 in STARTOVER, resuming 5 keeps 5, while starting channel 7 resets it to -1.
        if (currentEvent == null || currentEvent.getChannelId() != lastStartoverChannelId) {
            lastStartoverChannelId = -1;
        }
        rememberStartTime();
    }

    public void onPlaybackPaused() {
        if (!isAnalyticsEnabled()) return;

        if (isEventsBlockedBeforeStart) {
            // do nothing, use old EvPlaybackStarted event
            return;
        }

        Log.d(TAG, "onEvent: EvPlaybackPaused(..)");
        // The hit is sent before rememberStartoverLiveMode, so it is classified by the previous
        // marker; the new marker only affects the next segment on this channel.
        trackEvent(currentEvent);
        rememberStartoverLiveMode();
        currentEvent = null;
    }


    public void onPlaybackSeek() {
        if (!isAnalyticsEnabled()) return;

        if (isEventsBlockedBeforeStart) {
            // do nothing, use old EvPlaybackStarted event
            return;
        }

        Log.d(TAG, "onEvent: onPlaybackSeek(..)");
        // The event is kept and the timer restarted, so the span before the seek is sent as its
        // own hit and the span after it is counted afresh.
        trackEvent(currentEvent);
        rememberStartoverLiveMode();
        rememberStartTime();
    }

    public void onPlaybackError() {
        if (!isAnalyticsEnabled()) return;

        Log.d(TAG, "onEvent: EvPlaybackError(..)");
        // Unlike onPlaybackComplete, this leaves lastStartoverChannelId as it is.
        trackEvent(currentEvent);
        currentEvent = null;
    }

    public void onPlaybackComplete() {
        if (!isAnalyticsEnabled()) return;

        Log.d(TAG, "onEvent: EvPlaybackComplete(..)");
        trackEvent(currentEvent);
        lastStartoverChannelId = -1;
        currentEvent = null;
    }

    public void onEpgComplete() {
        if (!isAnalyticsEnabled()) return;

        Log.d(TAG, "onEvent: EvEpgEventComplete(..)");
        trackEvent(currentEvent);
        currentEvent = null;
    }


    /**
     * The value is divided by 1000 with no isAnalyticsEnabled check. For example, 2,500,000
     * becomes 2500, which falls in the 2401_4800 bucket. Negative input stores INVALID_BITRATE, so
     * the event is later refused.
     */
    public void onBitrateChanged(long bitrateEstimate) {
        if (currentEvent == null) return;

        if (bitrateEstimate >= 0) {
            currentEvent.setBitrateEstimateKb(bitrateEstimate / 1000);
        } else {
            currentEvent.setBitrateEstimateKb(EvPlaybackStarted.INVALID_BITRATE);
        }
    }

    private void rememberStartoverLiveMode() {
        if (currentEvent != null && currentEvent.getChannelLiveMode() == LiveMode.STARTOVER) {
            lastStartoverChannelId = currentEvent.getChannelId();
        }
    }

    protected void rememberStartTime() {
        eventPlaybackStart = System.currentTimeMillis();
    }

    /**
     * Integer division truncates: 9999 ms gives 9 seconds, which is below the minimum and
     * rejected.
     */
    private long getPlaybackDurationSeconds() {
        long durationMs = System.currentTimeMillis() - eventPlaybackStart;

        return durationMs / 1000;
    }

    /**
     * Returns true only when a hit was sent. The checks run in order: enabled, event present,
     * tracker present, dates and mode set, long enough, bitrate valid.
     */
    protected boolean trackEvent(@Nullable EvPlaybackStarted event) {
        if (!isAnalyticsEnabled()) {
            Log.d(TAG, "#trackEvent(..) skipped: analytics is switched off");
            return false;
        }

        if (event == null) {
            Log.d(TAG, "#trackEvent(..) skipped: event is null");
            return false;
        }

        if (tracker == null) {
            Log.e(TAG, "#trackEvent(..) failed: GA tracker is null!");
            return false;
        }

        if (event.getProgramStart() == null ||
            event.getProgramStop() == null ||
            event.getChannelLiveMode() == null) {
            Log.e(TAG, "#trackEvent(..) failed: event (program start/stop time) or (live mode) is null");

            return false;
        }

        // Measured at call time from eventPlaybackStart, so callers must track before calling
        // rememberStartTime, as onPlaybackSeek does.
        long durationSeconds = getPlaybackDurationSeconds();

        if (isPlaybackDurationInvalid(durationSeconds)) {
            Log.d(TAG, "trackEvent denied: view duration is smaller than Minimum");
            return false;
        }

        // A new event starts at INVALID_BITRATE, so one that never got an onBitrateChanged call is
        // never sent.
        if (!event.isBitrateEstimateValid()) {
            Log.e(TAG, "#trackEvent(..) failed: bitrateEstimate is invalid");

            return false;
        }

        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setAction(GA_EVENT_ACTION).setCategory(GA_EVENT_CATEGORY)
                .setCustomDimension(Dimension.channel_id.getIndex(), Integer.toString(event.getChannelId()))
                .setCustomDimension(Dimension.start_time.getIndex(), dateFormat.format(event.getProgramStart()))
                .setCustomDimension(Dimension.end_time.getIndex(), dateFormat.format(event.getProgramStop()))
                .setCustomDimension(Dimension.channel_mode.getIndex(), event.getChannelLiveMode().getSerializedName());

        eventBuilder.setCustomMetric(Metric.golive_metric.getIndex(), Metric.golive_metric.getDefaultValue());
        eventBuilder.setCustomMetric(Metric.view_duration.getIndex(), durationSeconds);

        // A mode not listed here gets only view_duration.
        switch (event.getChannelLiveMode()) {
            case BASIC: {
                eventBuilder.setCustomMetric(Metric.basic_duration.getIndex(), durationSeconds);
                break;
            }
            case STARTOVER: {
                // A STARTOVER channel counts as startover only after a pause or seek on that same
                // channel recorded it; its first uninterrupted segment is counted as basic.
                if (event.getChannelId() == lastStartoverChannelId) {
                    eventBuilder.setCustomMetric(Metric.startover_duration.getIndex(), durationSeconds);
                } else {
                    // Basic channels are startover too.
                    eventBuilder.setCustomMetric(Metric.basic_duration.getIndex(), durationSeconds);
                }
                break;
            }
            case CATCHUP: {
                eventBuilder.setCustomMetric(Metric.catchup_duration.getIndex(), durationSeconds);
                break;
            }
        }

        // Null only for negative estimates, which the validity check above already excludes.
        Pair<Integer, Float> bitrateMetric = getBitrateMetric(event.getBitrateEstimateKb());
        if (bitrateMetric == null) {
            Log.e(TAG, "#trackEvent(..) failed: bitrateEstimate is invalid");

            return false;
        }
        eventBuilder.setCustomMetric(bitrateMetric.first, bitrateMetric.second);

        Map<String, String> log = eventBuilder.build();
        tracker.send(log);

        return true;
    }

    /**
     * @return (key - metric index in GA, value - default metric value in GA)
     */
    Pair<Integer, Float> getBitrateMetric(long bitrateEstimateKb) {
        Pair<Integer, Float> metric;

        if (bitrateEstimateKb >= 0 && bitrateEstimateKb <= 300) {
            metric = new Pair<>(Metric.bitrate_0_300.getIndex(), 1f);
        } else if (bitrateEstimateKb > 300 && bitrateEstimateKb <= 600) {
            metric = new Pair<>(Metric.bitrate_301_600.getIndex(), 1f);
        } else if (bitrateEstimateKb > 600 && bitrateEstimateKb <= 1200) {
            metric = new Pair<>(Metric.bitrate_601_1200.getIndex(), 1f);
        } else if (bitrateEstimateKb > 1200 && bitrateEstimateKb <= 2400) {
            metric = new Pair<>(Metric.bitrate_1201_2400.getIndex(), 1f);
        } else if (bitrateEstimateKb > 2400 && bitrateEstimateKb <= 4800) {
            metric = new Pair<>(Metric.bitrate_2401_4800.getIndex(), 1f);
        } else if (bitrateEstimateKb > 4800) {
            metric = new Pair<>(Metric.bitrate_4801_9600.getIndex(), 1f);
        } else {
            metric = null;
        }

        return metric;
    }

    /**
     * Protected so a subclass can change the threshold.
     */
    protected boolean isPlaybackDurationInvalid(long duration) {
        return duration < MINIMUM_VIEW_DURATION_SECONDS;
    }
}
