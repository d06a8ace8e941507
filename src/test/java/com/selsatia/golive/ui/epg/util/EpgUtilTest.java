/*
 * Checks EpgUtil's conversions between times and pixels on a 320 px wide mdpi screen, with one
 * channel whose two programmes run from START to START plus 150 minutes. The expected numbers
 * follow 24 s a pixel, with x counted from START, and a zoom that takes effect only after
 * resetBoundaries.
 */
package com.selsatia.golive.ui.epg.util;

import static org.junit.Assert.assertEquals;

import com.selsatia.golive.ui.epg.EpgProviderImpl;
import com.selsatia.golive.ui.epg.model.Epg;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp-mdpi")
public class EpgUtilTest {

    private static final long MINUTE = 60_000L;
    /**
     * A fixed instant, so the expected values do not depend on the clock.
     */
    private static final long START = 1_700_000_000_000L;

    private static final EpgItemChannel CHANNEL = new EpgItemChannel(7, "News", "http://logo");
    /**
     * FIRST runs 30 minutes and LAST runs 120 minutes right after it. No assertion here depends on
     * each programme's third Date.
     */
    private static final EpgItemProgram FIRST = new EpgItemProgram(70, new Date(START), new Date(START + 30 * MINUTE),
            new Date(START + 1440 * MINUTE), "Morning");
    private static final EpgItemProgram LAST = new EpgItemProgram(71, new Date(START + 30 * MINUTE),
            new Date(START + 150 * MINUTE), new Date(START + 1500 * MINUTE), "Film");

    /** A 320 px mdpi phone: a 75 px channel column leaves 245 px, which shows 2 h x 245 / (375 - 75) = 98 min. */
    private static EpgUtil util() {
        EpgProviderImpl provider = new EpgProviderImpl(1);
        provider.add(new Epg(Collections.singletonList(CHANNEL),
                Collections.<List<EpgItemProgram>>singletonList(Arrays.asList(FIRST, LAST))));
        return new EpgUtil(provider, new EpgSettings(RuntimeEnvironment.getApplication(), 320));
    }

    @Test
    public void timesAndPixelsConvertAtTheViewportScaleAndZoom() {
        EpgUtil util = util();
        // 98 min over 245 px: 24 s a pixel, from the start of the first programme
        assertEquals(75, util.getXFrom(START + 30 * MINUTE));
        // x 75 at 24 s a pixel is 1800 s, 30 minutes after START. The 75 expected above comes from
        // time alone: x is not shifted by the 75 px channel column.
        assertEquals(START + 30 * MINUTE, util.getMillsAtX(75));
        // Times before START give negative x: 600 s / 24 = 25.
        assertEquals(-25, util.getXFrom(START - 10 * MINUTE));
        // 7200 s / 24 = 300 px. The total width below is 9000 s / 24 = 375 px of programmes plus
        // the 75 px column.
        assertEquals(300, util.getEventWidth(120 * MINUTE));
        // the whole 150 min plus the channel column
        assertEquals(375 + 75, util.getTotalWidth());
        // 98 minutes shown divided by the 49 minutes wanted gives zoom 2.
        assertEquals(2.0, util.getZoomForViewPortMillis(49 * MINUTE), 1e-9);

        util.setAdapterZoom(2);
        assertEquals(75, util.getXFrom(START + 30 * MINUTE)); // nothing changes before resetBoundaries
        util.resetBoundaries();
        // At zoom 2 a pixel is 12 s, so 1800 s is 150 px.
        assertEquals(150, util.getXFrom(START + 30 * MINUTE));
        // x 75 is 900 s, 15 minutes after START.
        assertEquals(START + 15 * MINUTE, util.getMillsAtX(75));
        // The 150 minutes now take 750 px; the column stays at 75 px.
        assertEquals(750 + 75, util.getTotalWidth());
    }
}
