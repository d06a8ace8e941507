/*
 * Checks the intro slides built from resources: the count and the flags of the first slides, which
 * slides are dropped when the TV guide feature is off, and that a TV dongle gets remote-control
 * bottom images. Each test starts and ends with resetSingletons, because the tests change the
 * feature setting and the dongle flag.
 */
package com.selsatia.golive.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selsatia.golive.App;
import com.selsatia.golive.R;
import com.selsatia.golive.TestSupport;
import com.selsatia.golive.data.FeatureConfig;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.model.Slide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlidesManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() {
        TestSupport.resetSingletons();
    }

    private static String[] titles(Slide[] slides) {
        String[] titles = new String[slides.length];
        for (int i = 0; i < slides.length; i++) {
            titles[i] = slides[i].getTitle();
        }
        return titles;
    }

    @Test
    public void withoutTheTvGuideItsThreeSlidesAreLeftOut() {
        Slide[] all = SlidesManager.createSlidesFromResources(context);
        // Ten slides are built before any setting is changed.
        assertEquals(10, all.length);
        assertTrue(all[0].isNeedShowLogo());
        assertFalse(all[0].isHaveImage());
        assertEquals(R.drawable.slide_bottom_swipe, all[1].getBottomImageId());

        // With the guide off, seven slides are left, so three of the ten are dropped; the last one
        // kept also shows the logo.
        Settings.getInstance(context).setFeatureEnabled(FeatureConfig.FEATURE_TV_GUIDE, false);
        Slide[] withoutGuide = SlidesManager.createSlidesFromResources(context);
        assertArrayEquals(new String[]{"Welcome to GoLive", "Channel list", "Watch live", "Fullscreen",
                "Start over and rewind", "Your channel order", "Enjoy watching!"}, titles(withoutGuide));
        assertTrue(withoutGuide[6].isNeedShowLogo());
    }

    @Test
    public void aTvDongleGetsTheRemoteControlPictures() {
        App.setIsTvDongle(true);
        Slide[] slides = SlidesManager.createSlidesFromResources(context);
        assertEquals(10, slides.length);
        // Only indices 1 to 8 are checked; the first and last slides are not part of this check.
        for (int i = 1; i < 9; i++) {
            assertEquals(R.drawable.slide_bottom_remote, slides[i].getBottomImageId());
        }
    }
}
