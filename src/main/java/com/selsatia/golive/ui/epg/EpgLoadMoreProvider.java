package com.selsatia.golive.ui.epg;

/**
 * Passed to EpgLayoutManager and required by initRecyclerView().
 */
public interface EpgLoadMoreProvider {
    /**
     * Loads more data if possible.
     *
     * @param reason - the reason for loading more
     */
    void maybeLoadMore(int reason);

    /**
     * Returns whether more data can be loaded.
     *
     * @return {@code true} if more data may be loaded, {@code false} otherwise.
     */
    boolean canLoadMore();
}
