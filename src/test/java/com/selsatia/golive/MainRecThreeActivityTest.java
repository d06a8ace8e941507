package com.selsatia.golive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainRecThreeActivityTest {

    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** How many channels the grid shows down to its last visible row (a logo is described by the channel id, 0 up). */
    private static int lastChannelShown(RecyclerView grid) {
        int last = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View logo = grid.getChildAt(i).findViewById(R.id.epg_item_channel_logo);
            if (logo != null && logo.getContentDescription() != null) {
                last = Math.max(last, Integer.parseInt(logo.getContentDescription().toString()) + 1);
            }
        }
        return last;
    }

    @Test
    public void showsTheMockGridAndLoadsMoreChannelsOnScroll() {
        TestSupport.resetSingletons();
        MainRecThreeActivity activity = Robolectric.buildActivity(MainRecThreeActivity.class).setup().get();
        // the grid is built a second after the first resume
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        RecyclerView grid = findRecycler(activity.findViewById(R.id.epg_frame_layout));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastChannelShown(grid) > 0);

        // scrolling to the last channels asks for the next batch, which arrives 3 s later
        grid.scrollBy(0, 100000);
        assertEquals(10, lastChannelShown(grid));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        grid.scrollBy(0, 100000);
        assertEquals(20, lastChannelShown(grid));
        // the next batches come the same way up to all 50, and then no more
        for (int round = 0; round < 4; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            grid.scrollBy(0, 100000);
        }
        assertEquals(50, lastChannelShown(grid));
        assertFalse(activity.canLoadMore());
    }
}
