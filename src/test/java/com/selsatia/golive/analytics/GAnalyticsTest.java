/*
 * Drives GAnalytics through one simulated view at a time and reads the hits it sends from log
 * lines under the Tracker tag. watch reports a playback start on channel 7 with the programme
 * spanning ten minutes either side of now, and sets a bitrate. It then moves the recorded start
 * time back by the wanted length before pausing, so the pause sees that much elapsed time without
 * waiting. The reset runs before and after every test because GAnalytics and its tracker sit in
 * static fields that resetSingletons clears.
 */
package com.selsatia.golive.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsatia.golive.TestSupport;
import com.selsatia.golive.analytics.events.EvPlaybackStarted;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.model.LiveMode;
import com.selsatia.golive.model.SendUsageStatistics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;

/** When a view becomes a GA hit: consent, at least 10 s, and which metrics it carries. */
@RunWith(RobolectricTestRunner.class)
public class GAnalyticsTest {

    private final Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());

    @Before
    @After
    public void reset() {
        TestSupport.resetSingletons();
    }

    /** A view of the given length on channel 7, then a pause. */
    private static void watch(GAnalytics analytics, LiveMode mode, long seconds) {
        long now = System.currentTimeMillis();
        analytics.onPlaybackStarted(new EvPlaybackStarted(7, new Date(now - 600000), new Date(now + 600000), mode));
        analytics.onBitrateChanged(2500000);
        analytics.eventPlaybackStart -= seconds * 1000;
        analytics.onPlaybackPaused();
    }

    @Test
    public void aViewOfTenSecondsWithConsentIsOneHit() {
        settings.setSendAnonymousUsageStatistics(SendUsageStatistics.ACCEPTED);
        GAnalytics analytics = GAnalytics.getInstance();
        // Nine seconds stays under the ten-second threshold, so nothing is logged; exactly ten
        // seconds in catch-up mode produces the first hit.
        watch(analytics, LiveMode.BASIC, 9);
        assertTrue(ShadowLog.getLogsForTag("Tracker").isEmpty());

        watch(analytics, LiveMode.CATCHUP, 10);
        assertEquals(1, ShadowLog.getLogsForTag("Tracker").size());
        String hit = ShadowLog.getLogsForTag("Tracker").get(0).msg;
        // view duration, catch-up duration, the 2401-4800 kbit/s bucket
        assertTrue(hit, hit.contains("&cd4=catchup") && hit.contains("&cm5=10.0") && hit.contains("&cm4=10.0")
                && hit.contains("&cm10=1.0"));
    }

    @Test
    public void noHitWithoutConsentOrAfterItIsWithdrawn() {
        settings.setSendAnonymousUsageStatistics(SendUsageStatistics.NOT_ACCEPTED);
        watch(GAnalytics.getInstance(), LiveMode.BASIC, 30);
        // The reset lets a fresh instance be taken while consent is ACCEPTED. Withdrawing consent
        // afterwards must still suppress the hit, so consent is checked when the view ends, not
        // only when the instance is made.
        TestSupport.resetSingletons();
        settings.setSendAnonymousUsageStatistics(SendUsageStatistics.ACCEPTED);
        GAnalytics analytics = GAnalytics.getInstance();
        settings.setSendAnonymousUsageStatistics(SendUsageStatistics.NOT_ACCEPTED);
        watch(analytics, LiveMode.BASIC, 30);
        assertTrue(ShadowLog.getLogsForTag("Tracker").isEmpty());
    }
}
