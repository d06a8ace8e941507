package com.selsatia.golive.ui.listener;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The next page number the search list asks for (the list has a footer row). */
@RunWith(RobolectricTestRunner.class)
public class EndlessScrollListenerTest {

    @Test
    public void asksNothingUntilEnabledAndARestoredTabGoesOnWithTheNextPage() {
        final List<Integer> pages = new ArrayList<>();
        EndlessScrollListener listener = new EndlessScrollListener(2, 1) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                pages.add(page);
            }
        };
        // a tab restored with 20 held of 24, plus the footer, scrolled to its end
        listener.reset(24, 2);
        listener.onScroll(null, 18, 3, 21);
        assertEquals(Arrays.asList(), pages);

        listener.setEnabled(true);
        listener.onScroll(null, 18, 3, 21);
        assertEquals(Arrays.asList(3), pages);
    }
}
