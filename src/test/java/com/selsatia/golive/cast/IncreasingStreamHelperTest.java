/*
 * Checks how IncreasingStreamHelper reads the offset of the first chunk from a DASH manifest. The
 * result is a pair: the flag tells whether an offset was found, and the value gives whole seconds.
 * The video adaptation set's first timeline t is divided by its timescale. A missing timeline, a
 * non-numeric timescale or text that is not a manifest gives a false flag.
 */
package com.selsatia.golive.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.selsatia.golive.model.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first chunk's offset comes from the video set's timeline, in whole seconds of its timescale. */
@RunWith(RobolectricTestRunner.class)
public class IncreasingStreamHelperTest {

    /**
     * The audio set comes first and has its own timeline (96000 / 48000 = 2 s). Reading audio by
     * mistake would yield 2 instead of the video value.
     */
    private static String manifest(String videoTemplate) {
        return "<MPD type=\"dynamic\" availabilityStartTime=\"2024-03-01T10:00:00Z\"><Period>"
                + "<AdaptationSet mimeType=\"audio/mp4\"><SegmentTemplate timescale=\"48000\">"
                + "<SegmentTimeline><S t=\"96000\" d=\"96000\"/></SegmentTimeline></SegmentTemplate></AdaptationSet>"
                + "<AdaptationSet mimeType=\"video/mp4\">" + videoTemplate + "</AdaptationSet>"
                + "</Period></MPD>";
    }

    @Test
    public void readsTheVideoTimeline() {
        // The first video t, 1125000 at timescale 90000, is 12.5 s, truncated to 12. The
        // Representation element placed before SegmentTemplate must not hide the timeline.
        Pair<Boolean, Long> offset = IncreasingStreamHelper.getFirstChunkTimeOffset(manifest(
                "<Representation id=\"v\"/><SegmentTemplate timescale=\"90000\"><SegmentTimeline>"
                        + "<S t=\"1125000\" d=\"180000\"/><S t=\"1305000\"/></SegmentTimeline></SegmentTemplate>"));
        assertEquals(true, offset.first);
        assertEquals(Long.valueOf(12), offset.second);
    }

    @Test
    public void noOffsetWithoutAVideoTimeline() {
        // A template without a SegmentTimeline gives no offset.
        assertFalse(IncreasingStreamHelper.getFirstChunkTimeOffset(manifest("<SegmentTemplate timescale=\"90000\"/>")).first);
        assertFalse(IncreasingStreamHelper.getFirstChunkTimeOffset(manifest(
                "<SegmentTemplate timescale=\"x\"><SegmentTimeline><S t=\"1\"/></SegmentTimeline></SegmentTemplate>")).first);
        assertFalse(IncreasingStreamHelper.getFirstChunkTimeOffset("not a manifest").first);
    }
}
