package com.selsatia.golive.ui.listener;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The next page number the search list asks for, and where it stops (the list has a footer row). */
@RunWith(RobolectricTestRunner.class)
public class EndlessScrollListenerTest {

    @Test
    public void asksForEachNextPageOnceNearTheEndAndStopsAtTheTotal() {
        final List<Integer> pages = new ArrayList<>();
        EndlessScrollListener listener = new EndlessScrollListener(2, 1) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                pages.add(page);
            }
        };
        listener.onScroll(null, 0, 3, 11);
        listener.setEnabled(true);
        // first page of 10 held of 24, plus the footer
        listener.reset(24, 1);
        listener.onScroll(null, 0, 3, 11);
        listener.onScroll(null, 8, 3, 11);
        listener.onScroll(null, 8, 3, 11);
        listener.onScroll(null, 18, 3, 21);
        listener.onScroll(null, 22, 3, 25);
        assertEquals(Arrays.asList(2, 3), pages);

        // a tab restored with 20 held goes on with page 3
        listener.reset(24, 2);
        listener.onScroll(null, 18, 3, 21);
        assertEquals(Arrays.asList(2, 3, 3), pages);
    }
}
