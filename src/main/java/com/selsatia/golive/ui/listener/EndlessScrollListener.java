/*
 * Drives paging for an AbsListView: each scroll callback checks whether the list is near its end
 * and, if so, calls the abstract onLoadMore with the next page number. Loading state, the last
 * item count seen, the page counter and the target total are kept between callbacks.
 * setEnabled(true) must be called first, because scrolling is ignored while the flag is at its
 * default of false. reset must also supply a target total, because a target of zero stops all
 * loading.
 */
package com.selsatia.golive.ui.listener;

import android.widget.AbsListView;

import com.selsatia.golive.utils.Log;

public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
	private static final String TAG = EndlessScrollListener.class.getSimpleName();

	private int visibleThreshold = 5;  // The minimum amount of items to have below your current scroll position before loading more.
	private int currentPage = 0;
	private int previousTotalItemCount = 0;
	private boolean loading = true;
	private int targetTotalItemCount = 0;

    private boolean isEnabled;

	public EndlessScrollListener(int visibleThreshold, int initPageNumber) {
		this.visibleThreshold = visibleThreshold;
		currentPage = initPageNumber;
	}

	public void reset(int totalCount, int startPageNumber) {
		targetTotalItemCount = totalCount;
		previousTotalItemCount = 0;
		currentPage = startPageNumber;
		loading = true;
	}

    /**
     * Turn on/off EndlessScrollListener
     */
    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The reported count is lowered by one before every comparison, so 21 rows count as 20,
		// and the stored counts hold this lowered value.
		totalItemCount -= 1;

        if (!isEnabled) {
            return;
        }

		if (totalItemCount >= targetTotalItemCount) {
			loading = false;
			return;
		}

		if (loading) {
			// A count larger than the last one seen means the requested page arrived, so the page
			// number advances and another request is allowed.
			if (totalItemCount > previousTotalItemCount) {
				loading = false;
				previousTotalItemCount = totalItemCount;
				currentPage++;
			}
		}

		// With 20 items, 10 visible and a threshold of 5, a load starts once firstVisibleItem
		// reaches 5.
		if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
			Log.v(TAG, " onLoadMore = ");
			onLoadMore(currentPage, totalItemCount);
			loading = true;
		}
	}

	public abstract void onLoadMore(int page, int totalItemsCount);

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
}
