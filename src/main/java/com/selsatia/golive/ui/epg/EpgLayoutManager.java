/*
 * Positions the cells of a programme guide grid inside a RecyclerView and moves them as the user
 * scrolls, zooms and moves focus. Channel rows stack vertically, and program cells sit at an x
 * taken from their start time through EpgUtil. A header with the time and date bars, a channel
 * column, a footer loading view, a current-time line and two shadows take fixed adapter positions.
 * scrollX and scrollY are the shared viewport offsets: the scroll methods clamp and apply them,
 * and updateView then adds, reuses or recycles children for the visible rows and time window.
 * Scrolling is blocked during and just after pinch zoom. D-pad focus search and focus-driven
 * scrolling are steered toward the middle of the grid.
 */
package com.selsatia.golive.ui.epg;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.selsatia.golive.App;
import com.selsatia.golive.R;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;
import com.selsatia.golive.ui.epg.model.EpgItemType;
import com.selsatia.golive.ui.epg.util.EpgSettings;
import com.selsatia.golive.ui.epg.util.EpgUtil;
import com.selsatia.golive.utils.animation.AnimateUtil;

import java.util.List;

/**
 * Unlike a list layout, children are placed on two axes at once, and the scroll offsets are kept
 * here rather than derived from child positions.
 */
class EpgLayoutManager extends RecyclerView.LayoutManager {

    private static final String TAG = "EpgLayoutManager";

    /**
     * A single touch must add up more than this many pixels on an axis before that axis moves.
     * dxThisTouch and dyThisTouch hold the running sums, and they are reset when the scroll state
     * leaves dragging.
     */
    private static final int DIAGONAL_SCROLL_DETECTION_OFFSET = 50;//px

    /**
     * Milliseconds after scaling ends during which canScrollInternal still reports false, so the
     * end of a pinch does not turn into a scroll.
     */
    static final long BLOCK_SCROLL_DELAY_AFTER_ZOOM = 200;

    private static final int SCROLL_AXIS_HORIZONTAL = 1;

    private static final int SCROLL_AXIS_VERTICAL = 2;

    /**
     * Set to SCROLL_AXIS_HORIZONTAL once a horizontal scroll has actually moved the grid. It is
     * reset to 0 whenever the scroll state is not dragging, and scrollVerticallyBy reads it to
     * decide what to report as consumed.
     */
    private int scrollDirectionLock = 0;

    /**
     * Pixel offset of the viewport into the full programs area. epgUtil.getMillsAtX(scrollX) is
     * the time at the left edge of the programs area.
     */
    private int scrollX = 0;
    /**
     * Pixel offset from the top of the first channel row. It is kept at or above 0 by updateView
     * and the scroll methods.
     */
    private int scrollY = 0;

    private EpgSettings epgSettings;

    /**
     * Both are looked up inside the header view when that view is created. They keep their old
     * references when the header is reused.
     */
    private TimeLineView timeLineView;
    private DateLineBar dateBarView;

    /**
     * maybeLoadMore runs only when the last visible row differs from this. With zero channels
     * lastVisibleRow is also -1, so an empty grid never triggers it.
     */
    private int previousLastVisibleRow = -1;
    /**
     * Minimum drawn width of a focused cell on TV dongles: the width EpgUtil gives for a span of
     * 2,700,000 ms at the zoom in effect when the constructor runs.
     */
    private int limitFocusedCellWidth;

    private int dxThisTouch, dyThisTouch;
    private long lastScaleEndTimeMillis;

    private final EpgUtil epgUtil;
    private final EpgLoadMoreProvider epgLoadMoreProvider;
    private EpgProvider epgProvider;

    private boolean isOnScalingState = false;

    EpgLayoutManager(Context context, EpgProvider eventProvider, EpgSettings epgSettings, EpgLoadMoreProvider epgLoadMoreProvider) {
        this.epgSettings = epgSettings;
        this.epgProvider = eventProvider;
        this.epgLoadMoreProvider = epgLoadMoreProvider;
        epgUtil = new EpgUtil(eventProvider, epgSettings);
        // Computed once, so a later zoom change does not update this limit.
        limitFocusedCellWidth = epgUtil.getEventWidth(2700000);
    }

    /**
     * The two arguments first are the old screen x of a span and the last two are focus points.
     * All four arrive in view coordinates and are shifted into programs-area coordinates before
     * times are read.
     */
    void setTimelineZoom(float oldLeft, float oldRight, float mScaleFocusX1, float mScaleFocusX2) {
        final int channelsColumnWidth = epgSettings.getChannelsColumnWidth();
        final int cellsAreaWidth = epgSettings.getProgramsAreaWidth();

        oldLeft -= channelsColumnWidth;
        oldRight -= channelsColumnWidth;
        mScaleFocusX1 -= channelsColumnWidth;
        mScaleFocusX2 -= channelsColumnWidth;

        // Times currently under the two focus points. The pinch maps the pixel span
        // oldLeft..oldRight onto this time span.
        double mills1 = epgUtil.getMillsAtX(scrollX + (int) mScaleFocusX1);
        double mills2 = epgUtil.getMillsAtX(scrollX + (int) mScaleFocusX2);
        double span = mills2 - mills1;
        double oldSpan = oldRight - oldLeft;
        // The time that lands at programs-area x = 0 after the zoom. For example, with
        // oldLeft=100, oldRight=300, mills1=1,000,000 and mills2=1,600,000, one pixel is 3,000 ms,
        // so this is 1,000,000 - 100*3,000 = 700,000.
        long newScrollPosition = (long) (mills1 + (0 - oldLeft) * span / oldSpan);
        // The time that lands at the right edge of the programs area. With the numbers above and
        // cellsAreaWidth=1000, it is 1,000,000 + 900*3,000 = 3,700,000, giving millsOnScreen =
        // 3,000,000.
        long leftScrollPoint = (long) (mills1 + (cellsAreaWidth - oldLeft) * span / oldSpan);
        long millsOnScreen = leftScrollPoint - newScrollPosition;
        double newTimelineZoom = epgUtil.getZoomForViewPortMillis(millsOnScreen);
        // Zoom outside 1..8 is dropped whole: neither the zoom nor scrollX changes.
        if (newTimelineZoom < 1 || newTimelineZoom > 8) {
            return;
        }
        Log.d(TAG, "newTimelineZoom " + newTimelineZoom);
        epgUtil.setAdapterZoom(newTimelineZoom);
        epgUtil.resetBoundaries();
        // Boundaries are reset before this call so the new scale converts the time to pixels.
        // scrollX is not clamped here.
        scrollX = epgUtil.getXFrom(newScrollPosition);
        requestLayout();
    }

    long getTimeAtCurrentPositionMs() {
        final int cellsAreaWidth = epgSettings.getProgramsAreaWidth();
        // The time under the horizontal centre of the programs area.
        return epgUtil.getMillsAtX(scrollX + cellsAreaWidth / 2);
    }

    long getEpgStartTime() {
        return epgProvider.getEpgStart();
    }

    void setDefaultZoom() {
        epgUtil.setAdapterZoom(1);
        epgUtil.resetBoundaries();
        // The zoom returns to 1, but scrollX keeps its pixel value unless the whole grid now fits
        // in the view, in which case it snaps to 0.
        if (getWidth() > epgUtil.getTotalWidth()) {
            scrollX = 0;
        }
        requestLayout();
    }

    float getScrollY() {
        return scrollY;
    }

    void onEpgChannelsAdded() {
        Log.d(TAG, "#onEpgChannelsAdded() called");
        // Once nothing more can load, the footer's height drops to 0 in both getTotalHeight and
        // the footer layout. scrollY is therefore pulled back by that height so it stays within
        // the shorter content.
        if (!epgLoadMoreProvider.canLoadMore()) {
            collapseFooterLoadingView();
        }
        requestLayout();
    }

    private void collapseFooterLoadingView() {
        Log.d(TAG, "#collapseFooterLoadingView() called");
        scrollY -= epgSettings.getFooterLoadingHeight();
        // Floor at 0 for grids shorter than the footer height.
        if (scrollY < 0) {
            scrollY = 0;
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return canScrollInternal();
    }

    @Override
    public boolean canScrollVertically() {
        return canScrollInternal();
    }

    /**
     * Both axes share this check. For example, if scaling ended at t=1000 ms, a check at t=1150
     * gives a difference of 150, which is not over 200, so scrolling stays off.
     */
    private boolean canScrollInternal() {
        boolean isAfterScaling = System.currentTimeMillis() - lastScaleEndTimeMillis > BLOCK_SCROLL_DELAY_AFTER_ZOOM;
        return !isOnScalingState && isAfterScaling;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        Log.d(TAG, "#onLayoutChildren() called");
        setUpPreferences();
        // A full layout scraps every attached view, so each visible item is fetched again from the
        // recycler and laid out from scratch.
        boolean fullLayout = true;
        updateView(recycler, state, fullLayout);
    }

    /**
     * Returns the dx that would centre the given time in the programs area, clamped to the scroll
     * range. For example, getXFrom(mills)=5000, offset=500 and scrollX=3000 give 1500, after which
     * scrollX=4500 puts the time at 4500+500, the centre.
     */
    int calculateRelativeScrollX(long mills) {
        final int cellsAreaWidth = epgSettings.getProgramsAreaWidth();
        final int offset = cellsAreaWidth / 2;
        // Times too late to centre give the distance to the rightmost scroll position.
        if (mills > (epgProvider.getTotalDuration() + epgUtil.getMillsAtX(-offset))) {
            return epgUtil.getTotalWidth() - epgSettings.getEpgViewWidth() - scrollX;
        } else if (mills < epgUtil.getMillsAtX(offset)) {
            return 0 - scrollX;
        } else {
            return epgUtil.getXFrom(mills) - offset - scrollX;
        }
    }

    private void updateView(RecyclerView.Recycler recycler, RecyclerView.State state, boolean fullLayout) {
        if (scrollY < 0) {
            scrollY = 0;
        }

        // For example, row height 100, scrollY 250 and programs area height 600 give first row 2
        // and last row min(8, channelCount - 1). With zero channels the last row is -1, and the
        // row loops do not run.
        final int firstVisibleRow = scrollY / epgSettings.getChannelRowHeight();
        final int lastVisibleRow = Math.min((scrollY + getProgramsAreaHeight()) / epgSettings.getChannelRowHeight(), epgProvider.getChannelCount() - 1);

        final long firstVisibleTimeMillis = epgUtil.getMillsAtX(scrollX);
        final long lastVisibleTimeMillis = epgUtil.getMillsAtX(scrollX + epgSettings.getProgramsAreaWidth());
        final long nowMillis = System.currentTimeMillis();

        // Children kept from the previous pass, keyed by absolute adapter position. Each update
        // method removes the entry it reuses, and whatever is left at the end is detached and
        // recycled.
        final SparseArray<View> programsToHandle = new SparseArray<>(getChildCount());
        final SparseArray<View> otherItemsToHandle = new SparseArray<>(getChildCount());

        if (fullLayout) {
            detachAndScrapAttachedViews(recycler);
        } else {
            // Incremental pass: existing children are sorted into program cells still inside the
            // visible time window and all other items. Program cells outside the window are
            // recycled at once.
            for (int n = 0; n < getChildCount(); n++) {
                View child = getChildAt(n);
                // Both casts assume every child carries these two tags.
                int absolutePosition = (int) child.getTag(R.id.epg_item_absolute_position);
                int viewType = (int) child.getTag(R.id.epg_item_view_type);
                // view type 6 is a program cell
                if (viewType == 6
                        && epgProvider.getEventByAbsolutePosition(absolutePosition) != null
                        && epgProvider.getEventByAbsolutePosition(absolutePosition).getType() == EpgItemType.PROGRAM) {
                    EpgItemProgram epgEvent = (EpgItemProgram) epgProvider.getEventByAbsolutePosition(absolutePosition);
                    //noinspection ConstantConditions
                    boolean isItemVisible = isItemHorizontallyVisible(epgEvent, firstVisibleTimeMillis, lastVisibleTimeMillis);
                    if (isItemVisible) {
                        programsToHandle.put(absolutePosition, child);
                    } else {
                        //will not be handled below by updateProgramItemWithDecorationsAndMargins so should be removed here
                        detachView(child);
                        recycler.recycleView(child);
                        // detachView shifts later children down one index, so the index is stepped
                        // back to avoid skipping one.
                        n--;
                    }
                } else {
                    otherItemsToHandle.put(absolutePosition, child);
                }
            }
        }
        //add&remove epg views (programs)
        for (int currentRow = firstVisibleRow; currentRow <= lastVisibleRow; currentRow++) {
            List<EpgItemProgram> rowEvents = epgProvider.getEvents(currentRow);
            int start = getFirstVisibleIndex(rowEvents, firstVisibleTimeMillis);
            // getFirstVisibleIndex returns -1 when the first event already starts at or after the
            // left edge.
            if (start < 0) {
                start = 0;
            }
            boolean eventsFound = false;
            for (int i = start; i < rowEvents.size(); i++) {
                if (isItemHorizontallyVisible(rowEvents.get(i), firstVisibleTimeMillis, lastVisibleTimeMillis)) {
                    updateEpgItemProgram(recycler, state, programsToHandle, rowEvents.get(i), currentRow, firstVisibleTimeMillis);
                    eventsFound = true;
                } else if (eventsFound) {
                    break;
                }
            }
        }

        //add&remove other epg views (not programs)
        for (int currentRow = firstVisibleRow; currentRow <= lastVisibleRow; currentRow++) {
            // A row with no events gets a single placeholder cell whose adapter position is held
            // by its channel item.
            if (epgProvider.getEvents(currentRow).isEmpty()) {
                int absolutePosition = epgProvider.getChannel(currentRow).getEmptyProgramsViewAbsolutePosition();
                updateEpgItemEmptyProgramsRow(recycler, state, otherItemsToHandle, currentRow, absolutePosition);
            }
        }

        for (int currentRow = firstVisibleRow; currentRow <= lastVisibleRow; currentRow++) {
            EpgItemChannel epgItemChannel = epgProvider.getChannel(currentRow);
            updateEpgItemChannel(recycler, state, otherItemsToHandle, epgItemChannel, currentRow);
        }
        // fixed adapter positions: header 0, footer 1, live point 2, vertical shadow 3, horizontal shadow 4
        updateEpgItemHeader(recycler, state, otherItemsToHandle, 0);
        timeLineView.setTimeRange(firstVisibleTimeMillis, lastVisibleTimeMillis, epgUtil.getAdapterZoom());
        dateBarView.setTimeRange(firstVisibleTimeMillis, lastVisibleTimeMillis);

        updateEpgItemFooterLoading(recycler, state, otherItemsToHandle, 1);

        // With rows 2..8 visible, maybeLoadMore(8) runs once, and again only when scrolling
        // changes the last visible row.
        if (previousLastVisibleRow != lastVisibleRow) {
            epgLoadMoreProvider.maybeLoadMore(lastVisibleRow);
            previousLastVisibleRow = lastVisibleRow;
        }

        // The live line is updated only while the current time lies strictly inside the visible
        // range. Otherwise its view stays in otherItemsToHandle and is recycled below.
        if (nowMillis > firstVisibleTimeMillis && nowMillis < lastVisibleTimeMillis) {
            updateEpgItemLivePointLine(recycler, state, otherItemsToHandle, 2);
        }
        updateVerticalChannelShadow(recycler, state, otherItemsToHandle, 3);
        updateHorizontalHeaderShadow(recycler, state, otherItemsToHandle, 4);

        //detach and recycle outdated items
        for (int i = 0; i < programsToHandle.size(); i++) {
            View value = programsToHandle.valueAt(i);
            detachView(value);
            recycler.recycleView(value);
        }

        for (int i = 0; i < otherItemsToHandle.size(); i++) {
            View value = otherItemsToHandle.valueAt(i);
            detachView(value);
            recycler.recycleView(value);
        }
    }

    /**
     * Returns the index just before the first event that starts at or after time, so an event
     * already running at the left edge is included. For example, starts [0, 100, 200] and time 150
     * give index 1. If no event starts that late, the scan begins at 0.
     */
    private int getFirstVisibleIndex(List<EpgItemProgram> rowEvents, long time) {
        if (rowEvents.isEmpty()) {
            return 0;
        }
        for (int i = 0; i < rowEvents.size(); i++) {
            if (rowEvents.get(i).getStartMillis() >= time) {
                return --i;
            }
        }
        return 0;
    }

    private void updateEpgItemLivePointLine(RecyclerView.Recycler recycler, RecyclerView.State state, SparseArray<View> viewsToHandle, int absolutePosition) {
        final int width = epgSettings.getLivePointLineWidth();
        final int height = getHeight();

        final int datebarHeight = epgSettings.getDatebarHeight();
        final int top = datebarHeight;

        // Screen x of the current time: the time's grid x, plus the channel column, minus the
        // scroll offset.
        final int threadPositionX = epgUtil.getXFrom(System.currentTimeMillis()) + epgSettings.getChannelsColumnWidth() - scrollX;
        final int left = threadPositionX;

        // The child is read before the update call removes it from the map. A reused line is
        // reattached without new bounds, so layoutDecorated moves it to the current time, while a
        // new one was already laid out inside the call.
        View child = viewsToHandle.get(absolutePosition);
        updateEpgItemWithMargins(recycler, state, viewsToHandle, absolutePosition, width, height, left, top);
        if (child == null) {
            return;
        }
        layoutDecorated(child, left, top, left + width, top + height);
    }

    private void updateEpgItemProgram(RecyclerView.Recycler recycler, RecyclerView.State state, SparseArray<View> viewsToHandle, EpgItemProgram epgEvent, int currentRow, long firstVisibleTimeMillis) {
        int absolutePosition = epgEvent.getAbsolutePosition();
        // Width comes from the duration and top from the row. For example, row 3 with row height
        // 100, header 120 and scrollY 250 gives top = 300 + 120 - 250 = 170.
        final int width = epgUtil.getEventWidth(epgEvent.getDurationMills());
        final int height = epgSettings.getChannelRowHeight();

        final int left = epgUtil.getXFrom(epgEvent.getStartMillis()) + epgSettings.getChannelsColumnWidth() - scrollX;
        final int top = epgSettings.getChannelRowHeight() * currentRow + epgSettings.getHeaderbarHeight() - scrollY;

        View child = updateProgramItemWithDecorationsAndMargins(recycler, state, viewsToHandle, absolutePosition, width, height, left, top);
        updateProgramInnerTextPositions(child, firstVisibleTimeMillis, epgEvent.getStartMillis());
    }

    /**
     * Keeps a cell's time and title readable when its start is scrolled past the left edge. Both
     * are shifted right by the pixel width of the hidden part, so a program that started 600,000
     * ms before the left edge moves its text by getEventWidth(600,000).
     */
    private void updateProgramInnerTextPositions(@Nullable View child, long firstVisibleTimeMillis, long startMillis) {
        if (child == null) {
            return;
        }
        // Assumes the tag holds the ProgramViewHolder for this cell.
        EpgAdapter.ProgramViewHolder holder = (EpgAdapter.ProgramViewHolder) child.getTag(R.id.epg_item_holder);
        if (firstVisibleTimeMillis > startMillis) {
            int dX = epgUtil.getEventWidth(firstVisibleTimeMillis - startMillis);
            holder.programTime.setTranslationX(dX);
            holder.programTitle.setTranslationX(dX);
        } else {
            // Resets only when shifted, so fully visible cells are not touched on every pass.
            if (holder.programTime.getTranslationX() != 0) {
                holder.programTime.setTranslationX(0);
                holder.programTitle.setTranslationX(0);
            }
        }
    }

    private void updateEpgItemChannel(RecyclerView.Recycler recycler, RecyclerView.State state, SparseArray<View> viewsToHandle, EpgItemChannel epgChannel, int currentRow) {
        int absolutePosition = epgChannel.getAbsolutePosition();

        final int width = epgSettings.getChannelsColumnWidth();
        final int height = epgSettings.getChannelRowHeight();

        // Channel cells stay at x = 0. Only view type 6 is moved by offsetChildrenHorizontal, so
        // horizontal scrolling leaves the column in place.
        final int left = 0;
        final int top = epgSettings.getChannelRowHeight() * currentRow + epgSettings.getHeaderbarHeight() - scrollY;

        updateEpgItemWithMargins(recycler, state, viewsToHandle, absolutePosition, width, height, left, top);
    }

    private void updateEpgItemFooterLoading(RecyclerView.Recycler recycler, RecyclerView.State state, SparseArray<View> viewsToHandle, int absolutePosition) {
        final int width = getWidth();
        // Height 0 once nothing more can load, matching getTotalHeight.
        final int height = epgLoadMoreProvider.canLoadMore() ? epgSettings.getFooterLoadingHeight() : 0;

        final int left = 0;
        // Sits directly below the last channel row, in content coordinates shifted by scrollY.
        final int top = epgSettings.getHeaderbarHeight() + epgProvider.getChannelCount() * epgSettings.getChannelRowHeight() - scrollY;

        updateEpgItemWithMargins(recycler, state, viewsToHandle, absolutePosition, width, height, left, top);
    }

    private void updateEpgItemHeader(RecyclerView.Recycler recycler, RecyclerView.State state, SparseArray<View> viewsToHandle, int absolutePosition) {
        final int width = getWidth();
        final int height = epgSettings.getHeaderbarHeight();
        final int left = 0;
        final int top = 0;

        View view = updateEpgItemWithDecorationsAndMargins(recycler, state, viewsToHandle, absolutePosition, width, height, left, top);
        // A reused header returns null, so the bar references are assigned only when the header
        // view is newly created.
        if (null != view) {
            timeLineView = (TimeLineView) view.findViewById(R.id.epg_time_bar);
            dateBarView = (DateLineBar) view.findViewById(R.id.epg_date_bar);
        }
    }

    private void updateEpgItemEmptyProgramsRow(RecyclerView.Recycler recycler, RecyclerView.State state, SparseArray<View> viewsToHandle, int currentRow, int absolutePosition) {
        // Spans everything right of the channel column, whatever the time window.
        final int width = getWidth() - epgSettings.getChannelsColumnWidth();
        final int height = epgSettings.getChannelRowHeight();

        final int left = epgSettings.getChannelsColumnWidth();
        final int top = epgSettings.getChannelRowHeight() * currentRow + epgSettings.getHeaderbarHeight() - scrollY;

        updateEpgItemWithDecorationsAndMargins(recycler, state, viewsToHandle, absolutePosition, width, height, left, top);
    }

    private void updateVerticalChannelShadow(RecyclerView.Recycler recycler, RecyclerView.State state, SparseArray<View> viewsToHandle, int absolutePosition) {
        final int width = epgSettings.getVerticalChannelShadowWidth();
        final int height = getHeight() - epgSettings.getHeaderbarHeight();

        final int left = epgSettings.getChannelsColumnWidth();
        final int top = epgSettings.getHeaderbarHeight();

        updateEpgItemWithMargins(recycler, state, viewsToHandle, absolutePosition, width, height, left, top);
    }

    private void updateHorizontalHeaderShadow(RecyclerView.Recycler recycler, RecyclerView.State state, SparseArray<View> viewsToHandle, int absolutePosition) {
        final int width = getWidth();
        final int height = epgSettings.getHorizontalHeaderShadowHeight();

        final int left = 0;
        // Overlaps the bottom padding of the header by starting that far above the header's bottom
        // edge.
        final int top = epgSettings.getHeaderbarHeight() - epgSettings.getHeaderBottomPadding();

        updateEpgItemWithMargins(recycler, state, viewsToHandle, absolutePosition, width, height, left, top);
    }

    /**
     * Returns a newly created and laid-out view, or null when an existing child is reused. A
     * reused child is detached and reattached without new bounds, so its position comes only from
     * the offsetChildren calls made while scrolling.
     */
    private View updateEpgItemWithDecorationsAndMargins(RecyclerView.Recycler recycler, RecyclerView.State state, SparseArray<View> viewsToHandle, int absolutePosition, int width, int height, int left, int top) {
        View view;
        View child = viewsToHandle.get(absolutePosition);
        if (child == null) {
            view = getCellViewWithDecorationsAndMargins(recycler, state, absolutePosition, width, height, left, top);
        } else {
            detachView(child);
            attachView(child);
            viewsToHandle.remove(absolutePosition);
            view = null;
        }
        return view;
    }

    @Nullable
    private View updateProgramItemWithDecorationsAndMargins(RecyclerView.Recycler recycler, RecyclerView.State state, SparseArray<View> viewsToHandle, int absolutePosition, int width, int height, int left, int top) {
        View view;
        View child = viewsToHandle.get(absolutePosition);
        if (child == null) {
            view = getCellViewWithDecorationsAndMargins(recycler, state, absolutePosition, width, height, left, top);
        } else {
            detachView(child);
            attachView(child);
            viewsToHandle.remove(absolutePosition);
            view = child;
        }
        return view;
    }

    /**
     * New views are measured with measureChildWithMargins, but laid out to the given box whatever
     * size they measured. Positions outside the adapter's item count add nothing and return null,
     * as does any reuse.
     */
    private View updateEpgItemWithMargins(RecyclerView.Recycler recycler, RecyclerView.State state, SparseArray<View> viewsToHandle, int absolutePosition, int width, int height, int left, int top) {
        View view = viewsToHandle.get(absolutePosition);
        if (view == null) {
            if (absolutePosition >= 0 && absolutePosition < state.getItemCount()) {
                view = recycler.getViewForPosition(absolutePosition);
                addView(view);
                measureChildWithMargins(view, 0, 0);
                layoutDecorated(view, left, top, left + width, top + height);
                return view;
            }
        } else {
            detachView(view);
            attachView(view);
            viewsToHandle.remove(absolutePosition);
        }
        return null;
    }

    @Nullable
    private View getCellViewWithDecorationsAndMargins(RecyclerView.Recycler recycler, RecyclerView.State state, int absolutePosition, int width, int height, int left, int top) {
        int rowWidth = width;
        if (absolutePosition >= 0 && absolutePosition < state.getItemCount()) {
            View view = recycler.getViewForPosition(absolutePosition);

            // Scale is set back to 1 first, because a view taken from the recycler may still carry
            // the scale of a focused cell.
            if (App.isTvDongle() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                float scaleX = 1f, scaleY = 1f;
                view.setScaleX(scaleX);
                view.setScaleY(scaleY);
                if (epgProvider.getFocusedItemPosition() == absolutePosition) {
                    if (!view.hasFocus()) {
                        view.requestFocus();
                    }
                    view.setZ(1f);
                    // A narrow focused cell is laid out at the wider limit and scaled down by the
                    // ratio. With width 100 and limit 180, scaleX is about 0.556, so it still
                    // draws 100 wide, and the animation gets this scale.
                    if (rowWidth < limitFocusedCellWidth) {
                        scaleX = rowWidth / ((float) limitFocusedCellWidth);
                        rowWidth = limitFocusedCellWidth;
                        view.setScaleX(scaleX);
                    }
                    AnimateUtil.animateEpgCellIn(view, scaleX);
                }
            }

            addView(view);
            measureChildWithDecorationsAndMargin(view,
                    View.MeasureSpec.makeMeasureSpec(rowWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            // The widened box is centred on the original one. Here left-40 to left+140 is 180 wide
            // with its centre at left+50, the same centre as before, and the default pivot of
            // scaling is the view's centre.
            int center = (rowWidth + width) / 2;

            layoutDecorated(view, left - (rowWidth - width) / 2, top, left + center, top + height);
            return view;
        }
        return null;
    }

    /**
     * Takes the exact cell size and removes the margins and decoration insets before measuring, so
     * content fits inside the box that layoutDecorated will assign.
     */
    private void measureChildWithDecorationsAndMargin(View child, int widthSpec, int heightSpec) {
        final Rect decorRect = new Rect();
        calculateItemDecorationsForChild(child, decorRect);
        final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        widthSpec = updateSpecWithExtra(widthSpec, lp.leftMargin + decorRect.left,
                lp.rightMargin + decorRect.right);
        heightSpec = updateSpecWithExtra(heightSpec, lp.topMargin + decorRect.top,
                lp.bottomMargin + decorRect.bottom);
        child.measure(widthSpec, heightSpec);
    }

    /**
     * For example, an EXACTLY spec of 180 with insets 4 and 4 becomes EXACTLY 172. UNSPECIFIED
     * specs and zero insets are returned unchanged.
     */
    private int updateSpecWithExtra(int spec, int startInset, int endInset) {
        if (startInset == 0 && endInset == 0) {
            return spec;
        }

        final int mode = View.MeasureSpec.getMode(spec);
        if (mode == View.MeasureSpec.AT_MOST || mode == View.MeasureSpec.EXACTLY) {
            return View.MeasureSpec
                    .makeMeasureSpec(View.MeasureSpec.getSize(spec) - startInset - endInset,
                            mode);
        }
        return spec;
    }

    private boolean isItemHorizontallyVisible(final EpgItemProgram epgEvent, long firstVisibleTimeMillis, long lastVisibleTimeMillis) {
        final long eventStart = epgEvent.getStartMillis();
        final long eventEnd = epgEvent.getEndMillis();
        // Visible when the start or end falls inside the window, or the event covers it entirely.
        // Bounds are inclusive, so an event ending exactly at the left-edge time still counts.
        return (eventStart >= firstVisibleTimeMillis && eventStart <= lastVisibleTimeMillis)
                || (eventEnd >= firstVisibleTimeMillis && eventEnd <= lastVisibleTimeMillis)
                || (eventStart <= firstVisibleTimeMillis && eventEnd >= lastVisibleTimeMillis);
    }

    private void setUpPreferences() {
        // Called on each full layout so EpgUtil recomputes its bounds before positions are taken.
        epgUtil.resetBoundaries();
    }

    @Override
    public void onScrollStateChanged(int state) {
        Log.d(TAG, "onScrollStateChanged");
        super.onScrollStateChanged(state);
        // Idle and settling both reset the counters, so every new drag or fling must pass the
        // detection threshold again.
        if (state != RecyclerView.SCROLL_STATE_DRAGGING) {
            scrollDirectionLock = 0;
            dxThisTouch = 0;
            dyThisTouch = 0;
        }
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        Log.d(TAG, "scrollHorizontallyBy");
        // Clamping: with total width 5000, view width 1000 and scrollX 3900, dx 300 becomes 100. A
        // grid narrower than the view never scrolls horizontally.
        if (epgUtil.getTotalWidth() < getWidth()) {
            dx = 0;
        } else if (scrollX + dx < 0) {
            dx = -scrollX;
        } else if (scrollX + dx > epgUtil.getTotalWidth() - getWidth()) {
            dx = epgUtil.getTotalWidth() - getWidth() - scrollX;
        }

        // Until the touch has added up more than the threshold, nothing moves, yet dx is still
        // returned as consumed.
        dxThisTouch += Math.abs(dx);
        if (dxThisTouch > DIAGONAL_SCROLL_DETECTION_OFFSET) {
            // Existing children are shifted before scrollX changes. Reused views then already sit
            // right, while new ones are placed from the new scrollX.
            offsetChildrenHorizontal(-dx);
            scrollX += dx;
            updateView(recycler, state, false);
            scrollDirectionLock = SCROLL_AXIS_HORIZONTAL;
        }
        return dx;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        Log.d(TAG, "scrollVerticallyBy");
        int consumedDy;
        // Bounds come from the channel rows plus the footer, compared against the area below the
        // header.
        if (getTotalHeight() < getProgramsAreaHeight()) {
            consumedDy = 0;
        } else if (scrollY + dy < 0) {
            consumedDy = -scrollY;
        } else if (scrollY + dy > getTotalHeight() - getProgramsAreaHeight()) {
            consumedDy = getTotalHeight() - getProgramsAreaHeight() - scrollY;
        } else {
            consumedDy = dy;
        }

        // The raw dy is summed, not the clamped value, so pushing against an edge still counts
        // toward the threshold.
        dyThisTouch += Math.abs(dy);

        if (dyThisTouch > DIAGONAL_SCROLL_DETECTION_OFFSET) {
            offsetChildrenVertical(-consumedDy);
            scrollY += consumedDy;

            if (scrollY < 0) {
                scrollY = 0;
            }

            updateView(recycler, state, false);
            // At an edge during a horizontal gesture the full dy is reported as consumed. Outside
            // a horizontal lock, 0 is reported so RecyclerView sees the vertical scroll as
            // unconsumed.
            if (consumedDy == 0 && scrollDirectionLock == SCROLL_AXIS_HORIZONTAL) {
                return dy;
            }
            if (consumedDy == 0) {
                return consumedDy;
            }
        }
        // Any other case reports the requested dy, not consumedDy.
        return dy;
    }

    @Override
    public void offsetChildrenHorizontal(int dx) {
        Log.d(TAG, "offsetChildrenHorizontal");
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int viewType = (int) child.getTag(R.id.epg_item_view_type);
            if (viewType == 6) {
                child.offsetLeftAndRight(dx);
            }
        }
    }

    @Override
    public void offsetChildrenVertical(int dy) {
        Log.d(TAG, "offsetChildrenVertical");
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int viewType = (int) child.getTag(R.id.epg_item_view_type);
            if (viewType == 6
                    || viewType == 5
                    || viewType == 4
                    || viewType == 7) {
                child.offsetTopAndBottom(dy);
            }
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        Log.d(TAG, "smoothScrollToPosition");
        super.smoothScrollToPosition(recyclerView, state, position);
    }

    /**
     * Content height below the header: channel rows plus the footer while more can load.
     */
    private int getTotalHeight() {
        return (epgProvider.getChannelCount() * epgSettings.getChannelRowHeight())
                + (epgLoadMoreProvider.canLoadMore() ? epgSettings.getFooterLoadingHeight() : 0);
    }

    private int getProgramsAreaHeight() {
        return getHeight() - epgSettings.getHeaderbarHeight();
    }

    void setIsOnScalingState(boolean isOnScalingState) {
        this.isOnScalingState = isOnScalingState;
        // The end time starts the BLOCK_SCROLL_DELAY_AFTER_ZOOM window checked by
        // canScrollInternal.
        if (!isOnScalingState) {
            lastScaleEndTimeMillis = System.currentTimeMillis();
        }
    }

    int getHeaderHeight() {
        return epgSettings.getHeaderbarHeight();
    }

    int getChannelRowHeight() {
        return epgSettings.getChannelRowHeight();
    }

    @Override
    public View onInterceptFocusSearch(View focused, int direction) {
        if (isHeaderView(focused)) {
            switch (direction) {
                case View.FOCUS_DOWN:
                    // Despite the names, these are times: the left and right visible times, and
                    // the centre between them.
                    long minX = epgUtil.getMillsAtX(scrollX);
                    long maxX = epgUtil.getMillsAtX(scrollX + epgSettings.getProgramsAreaWidth());
                    long focusXPosition = (minX + maxX) / 2;
                    int nearestFocusID = -1;
                    int nearestChannelRow = scrollY / epgSettings.getChannelRowHeight();
                    if (epgProvider.getChannelCount() == 0) {
                        return null;
                    }
                    // Rows are scanned from the first visible row down until one holds an event
                    // covering the centre time in [start, end). Within a row the last matching
                    // event wins, and the result is null if the view is not attached.
                    do {
                        List<EpgItemProgram> rowEvents = epgProvider.getEvents(nearestChannelRow);
                        for (int i = 0; i < rowEvents.size(); i++) {
                            if (rowEvents.get(i).getStartMillis() <= focusXPosition && focusXPosition < rowEvents.get(i).getEndMillis()) {
                                nearestFocusID = rowEvents.get(i).getAbsolutePosition();
                            }
                        }
                        nearestChannelRow++;
                    } while (nearestFocusID == -1 && nearestChannelRow < epgProvider.getChannelCount());
                    if (nearestFocusID == -1) {
                        return null;
                    }
                    return findViewByPosition(nearestFocusID);
            }
        } else {
            if (direction == View.FOCUS_LEFT) {
                // Left and right move to the neighbouring adapter position, or null if that view
                // is not attached.
                return findViewByPosition(getPosition(focused) - 1);
            } else if (direction == View.FOCUS_RIGHT) {
                return findViewByPosition(getPosition(focused) + 1);
            }
        }
        return null;
    }

    private boolean isHeaderView(View focused) {
        return focused.getId() == R.id.vg_jump_to_now
                || focused.getId() == R.id.epg_date_arrow_right
                || focused.getId() == R.id.epg_date_arrow_left;
    }

    @Override
    public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible) {
        Object tag = child.getTag(R.id.epg_item_view_type);
        if (tag == null) {
            return false;
        }
        int viewType = (int) tag;
        if (viewType != 6 && viewType != 7) {
            return false;
        }

        int[] scrollAmount = getChildRectangleOnScreenScrollAmount(child, rect, viewType);
        int dx = scrollAmount[0];
        int dy = scrollAmount[1];
        // When the caller needs the focused child kept visible and this scroll would hide it,
        // nothing is scrolled.
        if (focusedChildVisible && !isFocusedChildVisibleAfterScrolling(parent, dx, dy, rect)) {
            return false;
        }
        if (dx != 0 || dy != 0) {
            if (immediate) {
                parent.scrollBy(dx, dy);
            } else {
                parent.smoothScrollBy(dx, dy);
            }
            return true;
        }
        return false;
    }

    private int[] getChildRectangleOnScreenScrollAmount(View child, Rect rect, int viewType) {
        int dy = 0;
        int dx = 0;

        // The target window keeps a focused cell in the middle of the screen. A third of the EPG
        // view width is trimmed at each side, and two fifths of the height below the header at top
        // and bottom. For example, height 1000 with header 100 gives top 460 and bottom 640.
        final int parentLeft = getPaddingLeft() + epgSettings.getChannelsColumnWidth() + epgSettings.getEpgViewWidth() / 3;
        final int parentTop = getPaddingTop() + epgSettings.getHeaderbarHeight() + (getHeight() - epgSettings.getHeaderbarHeight()) * 2 / 5;
        final int parentRight = getWidth() - getPaddingRight() - epgSettings.getEpgViewWidth() / 3;
        final int parentBottom = getHeight() - getPaddingBottom() - (getHeight() - epgSettings.getHeaderbarHeight()) * 2 / 5;

        final int childLeft = child.getLeft() + rect.left - child.getScrollX();
        final int childTop = child.getTop() + rect.top - child.getScrollY();
        final int childRight = childLeft + rect.width();
        final int childBottom = childTop + rect.height();

        // Negative when the child starts before the window, positive when it ends after it, and 0
        // otherwise.
        final int offScreenLeft = Math.min(0, childLeft - parentLeft);
        final int offScreenTop = Math.min(0, childTop - parentTop);
        final int offScreenRight = Math.max(0, childRight - parentRight);
        final int offScreenBottom = Math.max(0, childBottom - parentBottom);

        // view type 7 scrolls only vertically
        if (viewType != 7) {
            if (getLayoutDirection() == ViewCompat.LAYOUT_DIRECTION_RTL) {
                if (offScreenRight != 0) {
                    dx = offScreenRight;
                } else {
                    dx = Math.max(offScreenLeft, childRight - parentRight);
                }
            } else {
                // In left-to-right layout a child left of the window scrolls by that overflow.
                // Otherwise it scrolls right by its overflow, capped so its left edge stops at the
                // window's left. For example, childLeft 900, parentLeft 500 and overflow 600 give
                // dx = 400.
                if (offScreenLeft != 0) {
                    dx = offScreenLeft;
                } else {
                    dx = Math.min(childLeft - parentLeft, offScreenRight);
                }
            }
        }

        if (offScreenTop != 0) {
            dy = offScreenTop;
        } else {
            // Vertical works the same way: the top overflow comes first, and otherwise the bottom
            // overflow is capped by the distance from the child's top to the window's top.
            dy = Math.min(childTop - parentTop, offScreenBottom);
        }
        return new int[]{dx, dy};
    }

    private boolean isFocusedChildVisibleAfterScrolling(RecyclerView parent, int dx, int dy, Rect rect) {
        // With nothing focused this returns false, so the caller refuses to scroll when asked to
        // keep focus visible.
        final View focusedChild = parent.getFocusedChild();
        if (focusedChild == null) {
            return false;
        }
        final int left = getPaddingLeft();
        final int top = getPaddingTop();
        final int right = getWidth() - getPaddingRight();
        final int bottom = getHeight() - getPaddingBottom();

        // This calculates where the focused child currently is on the screen. (left, top, right, bottom)
        // This does not mean that the child rectangle is what is displayed on the screen, for example,
        // if the user has scrolled down 2 spaces, the focused child thinks that its child rectangle is
        // still at 0 (top) but in reality, its visible displayed space is actually at -2 (top).
        // It is important to take into account this distinction when calculating the new focus
        // search area. Otherwise, we will have jumpy behavior.
        getDecoratedBoundsWithMargins(focusedChild, rect);
        // The passed rect is overwritten with the focused child's bounds, then shifted by the
        // planned scroll.
        final int focusedChildLeft = rect.left - dx;
        final int focusedChildTop = rect.top - dy;
        final int focusedChildRight = rect.right - dx;
        final int focusedChildBottom = rect.bottom - dy;

        // Check if the view is visible given the new scroll position.
        final boolean isVisible = focusedChildLeft < right && focusedChildRight > left
                && focusedChildTop < bottom && focusedChildBottom > top;
        return isVisible;
    }
}
