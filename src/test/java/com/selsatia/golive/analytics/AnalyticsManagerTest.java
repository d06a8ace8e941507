/*
 * Exercises AnalyticsManager's gating with a real Fabric instance carrying the Answers kit. What
 * reaches Answers is counted through the log lines Robolectric captures under the Answers tag.
 * Each test starts and ends with resetSingletons so that instances from one test do not leak into
 * the next, and Fabric is built again afterwards because the reset clears its singleton. Settings
 * flags are flipped between calls on one manager instance, so consent and the feature flag take
 * effect on the next send.
 */
package com.selsatia.golive.analytics;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.crashlytics.android.answers.Answers;
import com.selsatia.golive.TestSupport;
import com.selsatia.golive.data.FeatureConfig;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.model.SendUsageStatistics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import io.fabric.sdk.android.Fabric;

/** Answers events need the Crashlytics feature and the user's consent; error events only the feature. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Settings settings = Settings.getInstance(context);

    @Before
    public void startFabric() {
        TestSupport.resetSingletons();
        Fabric.with(new Fabric.Builder(context).kits(new Answers()).build());
    }

    @After
    public void reset() {
        TestSupport.resetSingletons();
    }

    private static int sent() {
        return ShadowLog.getLogsForTag("Answers").size();
    }

    @Test
    public void eventsNeedConsentAndTheFeature() {
        AnalyticsManager analytics = AnalyticsManager.getInstance();
        settings.setSendAnonymousUsageStatistics(SendUsageStatistics.NO_VALUE);
        analytics.sendEvent("Menu - Open");
        settings.setSendAnonymousUsageStatistics(SendUsageStatistics.NOT_ACCEPTED);
        analytics.sendEvent("Menu - Open");
        assertEquals(0, sent());

        settings.setSendAnonymousUsageStatistics(SendUsageStatistics.ACCEPTED);
        // Of these two calls under consent only one reaches Answers, so an event with an empty
        // name or an empty attribute does not both go out.
        analytics.sendEvent("Menu - Open", "");
        analytics.sendEvent("");
        assertEquals(1, sent());
        settings.setFeatureEnabled(FeatureConfig.FEATURE_CRASHLYTICS, false);
        analytics.sendEvent("Menu - Open");
        assertEquals(1, sent());
    }

    @Test
    public void errorEventsNeedOnlyTheFeature() {
        settings.setSendAnonymousUsageStatistics(SendUsageStatistics.NOT_ACCEPTED);
        AnalyticsManager.getInstance().sendErrorEvent("Error message - DRM error", "licence refused");
        // The NOT_ACCEPTED consent above does not block error events; the error text is sent under
        // the attribute key "error type".
        assertEquals("logCustom {eventName=Error message - DRM error, attributes={error type=licence refused}}",
                ShadowLog.getLogsForTag("Answers").get(0).msg);
        settings.setFeatureEnabled(FeatureConfig.FEATURE_CRASHLYTICS, false);
        AnalyticsManager.getInstance().sendErrorEvent("Error message - DRM error", "licence refused");
        // With the feature off, the second error event is not sent, so the count stays at the one
        // from above.
        assertEquals(1, sent());
    }
}
