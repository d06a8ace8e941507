/*
 * Checks which track LimitedBitrateTrackSelection chooses under a bandwidth estimate far above
 * every format. With the limit off, index 0 wins; with it on, the highest bitrate at or below
 * MAX_BITRATE wins, and when none qualifies the lowest is still chosen.
 */
package com.selsatia.client.integrationlayer.internal;

import static org.junit.Assert.assertEquals;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.trackselection.TrackSelection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LimitedBitrateTrackSelectionTest {

    private static final long MAX_BITRATE = 1_000_000;

    /**
     * Builds one format per bitrate and makes every index selectable, so the returned index is a
     * position in the bitrates argument.
     */
    private static int choice(boolean limited, int... bitrates) {
        Format[] formats = new Format[bitrates.length];
        int[] tracks = new int[bitrates.length];
        for (int i = 0; i < bitrates.length; i++) {
            formats[i] = new Format("v" + i, "video/mp4", bitrates[i], null);
            tracks[i] = i;
        }
        // plenty of bandwidth: without a limit the best track is taken
        TrackSelection selection = new LimitedBitrateTrackSelection.Factory(() -> 50_000_000L, () -> limited, MAX_BITRATE)
                .createTrackSelection(new TrackGroup(formats), tracks);
        selection.updateSelectedTrack(0, 0, 0);
        return selection.getSelectedIndex();
    }

    @Test
    public void limitKeepsTheBestTrackAtOrBelowTheMaximumAndOneStaysSelectableAboveIt() {
        assertEquals(0, choice(false, 2_500_000, 1_000_000, 600_000));
        assertEquals(1, choice(true, 2_500_000, 1_000_000, 600_000));
        // Only 600_000 is at or below 1_000_000, so index 2 wins over 1_500_000, which comes later
        // in the group.
        assertEquals(2, choice(true, 4_000_000, 2_500_000, 600_000, 1_500_000));
        // every track is above the maximum: the lowest is kept
        assertEquals(2, choice(true, 5_000_000, 4_000_000, 3_000_000));
    }
}
