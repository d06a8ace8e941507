package com.selsatia.golive.ui.epg;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.selsatia.golive.R;
import com.selsatia.golive.ui.epg.util.EpgSettings;
import com.selsatia.golive.utils.Log;

/**
 * An abstraction over the Program Guide (EPG). Manages the Program Guide as a single unit.
 * <p>The following entities comprise the custom Program Guide:
 * <ol>
 *  <li> An instance of the {@link EpgRecyclerView}.</li>
 *  <li> An instance of the {@link EpgLayoutManager} (a custom LayoutManager for the EpgRecyclerView).</li>
 *  <li> An instance of the {@link EpgAdapter}.</li>
 * </ol>
 */
public class EpgFrameLayout extends FrameLayout implements DateLineBar.EpgControl, EpgRecyclerView.OnScaleGestureListener {

    /**
     * Reason codes passed to reload(): a jump to now outside the loaded range, or a
     * pull-to-refresh.
     */
    public interface ReloadEpgListener {
        int REASON_JUMP_TO_NOW = 0;
        int REASON_REFRESH = 1;

        void reload(int reason);
    }

    private static final String TAG = EpgFrameLayout.class.getSimpleName();

    private SwipeRefreshLayout swipeRefreshLayout;
    private EpgRecyclerView epgRecyclerView;
    private EpgAdapter epgAdapter;
    private EpgLayoutManager layoutManager;
    private EpgProvider epgProvider;
    private EpgLoadMoreProvider epgLoadMoreProvider;
    private EpgAdapter.OnEpgCellClickListener onEpgCellClickListener;
    private EpgSettings epgSettings;
    private ReloadEpgListener reloadEpgListener;

    /**
     * Scrolls locally only while the loaded EPG ends after now. Otherwise the data does not cover
     * now and a reload is requested. The zoom is reset first, so the scroll offset is computed at
     * the default zoom.
     */
    private View.OnClickListener jumpToNowClickListener = view -> {
        if (epgProvider.getEpgStart() + epgProvider.getTotalDuration() > System.currentTimeMillis()) {
            setDefaultZoomLevel();
            scrollToTime(System.currentTimeMillis());
        } else {
            if (reloadEpgListener != null) {
                reloadEpgListener.reload(ReloadEpgListener.REASON_JUMP_TO_NOW);
            } else {
                Log.e(TAG, "ReloadEpgListener is null");
            }
        }
    };

    public void setEpgProvider(EpgProvider epgProvider) {
        this.epgProvider = epgProvider;
    }

    public void setEpgLoadMoreProvider(EpgLoadMoreProvider epgLoadMoreProvider) {
        this.epgLoadMoreProvider = epgLoadMoreProvider;
    }

    public void setOnEpgCellClickListener(EpgAdapter.OnEpgCellClickListener onEpgCellClickListener) {
        this.onEpgCellClickListener = onEpgCellClickListener;
    }

    public void setReloadEpgListener(ReloadEpgListener reloadEpgListener) {
        this.reloadEpgListener = reloadEpgListener;
    }

    /**
     * epgSettings is created only after the first layout pass, so a call before layout only logs
     * and reports. The providers and the click listener must be set before this call.
     */
    public void initRecyclerView() {
        if (epgSettings != null) {
            initRecyclerView(epgProvider, epgLoadMoreProvider, onEpgCellClickListener);
        } else {
            Log.e(TAG, "#initRecyclerView failed: epgSettings have not initialized yet");
            Log.logCrashlyticsException(new IllegalStateException("#initRecyclerView failed: epgProvider is null"));
        }
    }

    public void onEpgChannelsAdded() {
        if (layoutManager != null) {
            layoutManager.onEpgChannelsAdded();
        } else {
            Log.e(TAG, "#onEpgChannelsAdded failed: layoutManager is null");
        }
    }

    public EpgFrameLayout(Context context) {
        super(context);
        init(context, null);
    }

    public EpgFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EpgFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (isInEditMode()) {
            return;
        }

        // The listener removes itself, so epgSettings is built once from the first laid-out width.
        // In edit mode it is never registered.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                removeOnLayoutChangeListener(this);
                epgSettings = new EpgSettings(getContext(), EpgFrameLayout.this.getWidth());
            }
        });
    }

    /**
     * Performs the initial setup of the inner RecyclerView and {@link EpgLayoutManager}.
     */
    private void initRecyclerView(EpgProvider epgProvider,
                                  EpgLoadMoreProvider epgLoadMoreProvider,
                                  EpgAdapter.OnEpgCellClickListener onEpgCellClickListener) {

        Log.d(TAG, "#initRecyclerView() called");

        // Both providers are required. On failure no child views are added, and every method that
        // uses layoutManager without a check will throw.
        if (epgProvider == null || epgLoadMoreProvider == null) {
            Log.e(TAG, "#initRecyclerView failed: epgProvider is null");
            Log.logCrashlyticsException(new IllegalStateException("#initRecyclerView failed: epgProvider is null"));
            return;
        }
        swipeRefreshLayout = new SwipeRefreshLayout(getContext());
        addView(swipeRefreshLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        epgRecyclerView = new EpgRecyclerView(getContext());
        epgRecyclerView.setOnScaleGestureListener(this);

        // init the layout manager with the settings made from the laid-out width
        layoutManager = new EpgLayoutManager(getContext(), epgProvider, epgSettings, epgLoadMoreProvider);

        // now initiate the epgAdapter
        epgAdapter = new EpgAdapter(epgProvider, onEpgCellClickListener, this, jumpToNowClickListener);
        // Stable ids let RecyclerView keep views across notifyDataSetChanged(). Each item's id
        // must be unique and constant.
        epgAdapter.setHasStableIds(true);

        epgRecyclerView.setLayoutManager(layoutManager);
        epgRecyclerView.setAdapter(epgAdapter);
        // A grid shows many program cells at once. RecyclerView's default pool of 5 per type would
        // force re-inflation while scrolling.
        epgRecyclerView.getRecycledViewPool().setMaxRecycledViews(EpgProvider.VIEW_TYPE_PROGRAM, 300);
        epgRecyclerView.getRecycledViewPool().setMaxRecycledViews(EpgProvider.VIEW_TYPE_CHANNEL, 50);

        swipeRefreshLayout.addView(epgRecyclerView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // reloadEpgListener must be set before the user can pull to refresh.
                reloadEpgListener.reload(ReloadEpgListener.REASON_REFRESH);
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.events_refresh_arrow_color_1, R.color.events_refresh_arrow_color_2,
                R.color.events_refresh_arrow_color_3, R.color.events_refresh_arrow_color_4);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.events_refresh_indicator_background);

        // The pull must reach twice the header bar height. The spinner travels between one and two
        // header heights, below the header bar.
        swipeRefreshLayout.setDistanceToTriggerSync(epgSettings.getHeaderbarHeight()*2);
        swipeRefreshLayout.setProgressViewOffset(false, epgSettings.getHeaderbarHeight(), epgSettings.getHeaderbarHeight()*2);
        Log.d(TAG, "#initRecyclerView success");
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    /**
     * Notifies the adapter that the underlying data set has changed.
     * @see EpgProvider
     */
    public void notifyDataSetChanged() {
        if (epgAdapter != null) {
            epgAdapter.notifyDataSetChanged();
        } else {
            Log.w(TAG, "#notifyDataSetChanged() failed: epgAdapter is null");
        }
    }

    /**
     * Needs a successful initRecyclerView(); layoutManager is null before it.
     */
    public void setDefaultZoomLevel() {
        layoutManager.setDefaultZoom();
    }

    /**
     * Scrolls EPG programs to a given moment of time (expressed in milliseconds).
     * @param time - the moment of time to scroll to
     */
    @Override
    public void scrollToTime(long time) {
        if (epgRecyclerView != null) {
            // The layout manager returns the horizontal delta from the current position to the
            // given time. The vertical position is left unchanged.
            epgRecyclerView.scrollBy(layoutManager.calculateRelativeScrollX(time), 0);
        } else {
            Log.e(TAG, "scrollToTime() failed: epgRecyclerView is null");
        }
    }

    /**
     * Scrolls to the top of the EPG.
     */
    public void scrollToTop() {
        if (epgRecyclerView != null) {
            // Scrolling by the negated vertical offset lands exactly at the top.
            epgRecyclerView.scrollBy(0, (int) -layoutManager.getScrollY());
        } else {
            Log.e(TAG, "scrollToTime() failed: epgRecyclerView is null");
            Log.logCrashlyticsException(new IllegalStateException("scrollToTime() failed: epgRecyclerView is null"));
        }
    }

    /**
     * Returns the time at the current position of the EPG.
     */
    public long getTimeAtCurrentPositionMs() {
        // Needs a successful initRecyclerView(); layoutManager is null before it.
        return layoutManager.getTimeAtCurrentPositionMs();
    }

    /**
     * Returns an EPG start time.
     */
    public long getEpgStartTime() {
        return layoutManager.getEpgStartTime();
    }

    /**
     * Called when a pinch zooming has started.
     */
    @Override
    public void onScaleBegin() {
        // Pinch gestures from EpgRecyclerView switch the layout manager into and out of scaling
        // state.
        layoutManager.setIsOnScalingState(true);
    }

    /**
     * Called when a pinch zooming has ended.
     */
    @Override
    public void onScaleEnd() {
        layoutManager.setIsOnScalingState(false);
    }

    /**
     * Returns whether a program item in the EPG is currently focused.
     */
    public boolean isEpgProgramItemFocused() {
        return epgRecyclerView != null && epgRecyclerView.isEpgProgramItemFocused();
    }

    /**
     * Returns the RecyclerView instance used inside of the FrameLayout.
     */
    public EpgRecyclerView getRecyclerView() {
        return epgRecyclerView;
    }
}
