package com.selsatia.golive.adapter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsatia.golive.App;
import com.selsatia.golive.R;
import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.fragment.ProgressBarsManager;
import com.selsatia.golive.loader.ChannelsInformationUpdateRequester;
import com.selsatia.golive.loader.PreviewLoader;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.Program;
import com.selsatia.golive.ui.DynamicListView;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.TimeFormat;
import com.selsatia.golive.utils.TimeManager;
import com.selsatia.golive.utils.animation.SimpleAnimatorListener;
import com.selsatia.golive.utils.image.ImageDownloadManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class BaseChannelsAdapter extends ArrayAdapter<Channel> implements View.OnClickListener, SwapableElementsAdapter, ChannelsInformationUpdateRequester {

    final static float IMAGE_ASPECT_RATIO = 16f / 9f;

    /**
     * Time gap for updating current program preview if it will be loaded.
     */
    private static final long GAP_TIME_UPDATE_PREVIEW = 30 * 1000;  // 30 sec.

    private static final String TAG = BaseChannelsAdapter.class.getName();

    private static final long INVALID_ID = -1;

    private static final int EXPAND_COLLAPSE_DURATION = 200;  //ms

    /**
     * On phones, clicks closer together than this many milliseconds are ignored.
     */
    private static final int REJECT_CLICK_PERIOD_MILLS = 800;

    protected final LayoutInflater inflater;

    /**
     * Manages progress bars of current programs.
     */
    protected ProgressBarsManager manager;

    /**
     * Current program preview loader.
     */
    protected WeakReference<PreviewLoader> previewLoaderReference;

    /**
     * Contain information about expanded view positions.
     */
    protected SparseBooleanArray expanded;

    /**
     * Notifies when item has been focused or played in list.
     */
    protected ChannelSelectionListener selectedListener;

    /**
     * ListView a part of which we are. Needed for scrolling list while expanding views.
     */
    protected ListView listView;

    private ArrayList<Channel> channels;

    /**
     * Receives requests for updating channels information.
     */
    protected WeakReference<ChannelsInformationUpdateRequester> channelsUpdaterReference;

    /**
     * Weak, so a row dropped by the list is not kept alive by the adapter; null means no row is
     * expanded.
     */
    protected WeakReference<View> expandedViewReference;

    private View.OnClickListener playClickListener;

    /**
     * -1 means no row is focused.
     */
    private int focusedPos = -1;
    private ListStateListener listStateListener;

    private TimeFormat timeFormat;
    private long lastClickMills = 0;

    public BaseChannelsAdapter(Context context, ArrayList<Channel> items) {
        super(context, R.layout.row_channel, items);
        this.channels = items;
        inflater = LayoutInflater.from(context);
        // Keys are channel ids, not list positions; the size only sets the initial capacity.
        expanded = new SparseBooleanArray(items.size());
        timeFormat = new TimeFormat(getContext());
        playClickListener = createPlayClickListener();
    }

    @Override
    public void swapElements(int startPosition, int switchPosition) {
        // A negative position is ignored. The list is the one given to ArrayAdapter, so getItem
        // sees the new order; the adapter is not notified here.
        if (startPosition<0 || switchPosition<0){
            return;
        }
        Channel channel = channels.get(startPosition);
        channels.set(startPosition, channels.get(switchPosition));
        channels.set(switchPosition, channel);
    }

    public void setListStateListener(ListStateListener listener) {
        listStateListener = listener;
    }

    public int getFocusedItem() {
        return focusedPos;
    }

    public void setFocusedItem(int focusedPos) {
        this.focusedPos = focusedPos;
    }
    public void resetFocusedItem() {
        this.focusedPos = -1;
    }

    public void setPreviewLoaderReference(PreviewLoader previewLoader) {
        this.previewLoaderReference = new WeakReference<>(previewLoader);
    }

    public void setChannelsUpdater(ChannelsInformationUpdateRequester updater) {
        this.channelsUpdaterReference = new WeakReference<>(updater);
    }

    public void setListView(DynamicListView listView) {
        this.listView = listView;
    }

    public void setSelectedListener(ChannelSelectionListener selectedListener) {
        this.selectedListener = selectedListener;
    }

    public void setProgressBarManager(ProgressBarsManager manager) {
        this.manager = manager;
    }

    protected View.OnClickListener createPlayClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyNewChannelSelected(v);
                AnalyticsManager.getInstance().sendEvent("Tablet TV Guide - Go to another channel",
                        "Tap on the channel preview");

                //collapse if the preview belongs to a channel row
                View row = (View) v.getParent().getParent();
                if (row.getTag(R.id.row_channel_view_holder) instanceof ViewHolder) {
                    expandCollapse(row, false);
                }
            }
        };
    }

    /**
     * Both callbacks get the position from the view's tag and the channel id at that position.
     * Nothing is sent when no listener is set.
     */
    protected void notifyNewChannelSelected(View v) {
        if (selectedListener != null) {
            int position = (int) v.getTag();
            long itemId = getItemId(position);
            selectedListener.onChannelSelected(position, itemId);
            selectedListener.onChannelPlayStartRequest(position, itemId);
        }
    }

    /**
     * Fill ViewHolder by all its inner elements
     * @param holder ViewHolder need filling
     * @param parent ViewHolder's root
     */
    protected void fillHolder(ViewHolder holder, View parent) {
        holder.programPreview = (ImageView) parent.findViewById(R.id.channel_current_program_poster);
        holder.channelLogo = (ImageView) parent.findViewById(R.id.channel_logo);
        holder.channelTitle = (TextView) parent.findViewById(R.id.channel_title);
        holder.currentProgramStartTime = (TextView) parent.findViewById(R.id.channel_current_program_start_time);
        holder.currentProgramTitle = (TextView) parent.findViewById(R.id.channel_current_program_title);
        holder.currentProgramDescription = (TextView) parent.findViewById(R.id.channel_current_program_description);
        holder.currentProgramProgressBar = (ProgressBar) parent.findViewById(R.id.channel_current_program_progress);
        holder.nextProgramStartTime = (TextView) parent.findViewById(R.id.channel_next_program_start_time);
        holder.nextProgramTitle = (TextView) parent.findViewById(R.id.channel_next_program_title);
    }

    /**
     * Collapse new view
     * @param holder ViewHolder, it contains view to collapse
     * @param parent new view's handler
     */
    protected void collapseNewView(ViewHolder holder, View parent){
        holder.programPreview.setVisibility(View.INVISIBLE);
        ViewGroup.LayoutParams params = holder.programPreview.getLayoutParams();
        params.height = 0;
        holder.programPreview.setLayoutParams(params);

        RelativeLayout.LayoutParams descriptionParams =
                (RelativeLayout.LayoutParams) holder.currentProgramDescription.getLayoutParams();
        descriptionParams.height = 0;
        holder.currentProgramDescription.setLayoutParams(descriptionParams);

        // A recycled row that was the expanded view now shows a collapsed channel, so it stops
        // being the expanded view.
        if (expandedViewReference != null) {
            View expandedView = expandedViewReference.get();
            if (expandedView != null && expandedView == parent) {
                expandedViewReference = null;
            }
        }
    }

    /**
     * Expand new view
     * @param holder ViewHolder, it contains view to expand
     * @param parent new view's handler
     * @param channelPosition  channel position in list
     * @param channelId channel ID
     * @param programId program ID
     */
    protected void expandNewView(ViewHolder holder, View parent, int channelPosition, int channelId, int programId) {
        // Sets heights directly, without animation, for a row rebound while its channel is
        // expanded.
        expandedViewReference = new WeakReference<>(parent);

        loadImagePreview(channelId, holder.programPreview);
        holder.programPreview.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = holder.programPreview.getLayoutParams();
        params.height = calculatePreviewHeight(holder.programPreview, (ViewGroup) parent);

        holder.programPreview.setLayoutParams(params);

        RelativeLayout.LayoutParams descriptionParams =
                (RelativeLayout.LayoutParams) holder.currentProgramDescription.getLayoutParams();
        descriptionParams.height = calculateDescriptionHeight(holder.currentProgramDescription);
        holder.currentProgramDescription.setLayoutParams(descriptionParams);
    }

    /**
     * Fill row view by incoming ViewHolder and information in incoming channel and nearbyPrograms
     * @param parent row view handler
     * @param holder filled holder
     * @param channel current channel
     * @param nearbyPrograms current and next programs near current time
     */
    protected void fillViewByData(View parent, ViewHolder holder, Channel channel, Pair<Program, Program> nearbyPrograms) {
        // Changed data for detecting:
        int hash = 0;
        // The XOR of the two programs' hashCodes is a change marker. When it matches the holder's
        // stored value, only the progress bar is refreshed and the texts are left as they are.
        if (nearbyPrograms != null) {
            hash ^= nearbyPrograms.first == null ? 0 : nearbyPrograms.first.hashCode();
            hash ^= nearbyPrograms.second == null ? 0 : nearbyPrograms.second.hashCode();
        }

        if (holder.programsHash != hash) {
            // Update programs information:
            holder.programsHash = hash;
            if (nearbyPrograms != null && nearbyPrograms.first != null) {
                parent.setTag(R.id.row_program_id, nearbyPrograms.first.getId());
                holder.currentProgramStartTime.setText(timeFormat.format(nearbyPrograms.first.getStart()));
                holder.currentProgramTitle.setText(nearbyPrograms.first.getTitle());
                holder.currentProgramDescription.setText(nearbyPrograms.first.getDescription());
                updateProgressBar(holder, nearbyPrograms);
                // The next program's start time is taken as the current program's stop time.
                holder.nextProgramStartTime.setText(timeFormat.format(nearbyPrograms.first.getStop()));
                if (nearbyPrograms.second != null) {
                    holder.nextProgramTitle.setText(nearbyPrograms.second.getTitle());
                } else {
                    String text = getContext().getString(R.string.channel_has_not_next_program);
                    holder.nextProgramTitle.setText(String.format(text, nearbyPrograms.first.getTitle()));
                }
            } else {
                // -1 marks a row with no current program.
                parent.setTag(R.id.row_program_id, (int)INVALID_ID);
                holder.currentProgramStartTime.setText(null);
                String text = getContext().getString(R.string.channel_has_not_programs);
                holder.currentProgramTitle.setText(text);
                holder.currentProgramDescription.setText(null);
                holder.currentProgramProgressBar.setMax(0);
                holder.currentProgramProgressBar.setProgress(0);
                holder.nextProgramStartTime.setText(null);
                holder.nextProgramTitle.setText(null);
            }
        } else {
            if (nearbyPrograms != null && nearbyPrograms.first != null) {
                updateProgressBar(holder, nearbyPrograms);
            }
        }
    }

    /**
     * Updating progress bar for incoming ViewHolder and nearbyPrograms.
     * @param holder ViewHolder
     * @param nearbyPrograms current program and next program
     */
    private void updateProgressBar(ViewHolder holder, Pair<Program, Program> nearbyPrograms){
        if (nearbyPrograms != null && nearbyPrograms.first != null) {
            holder.currentProgramProgressBar.setMax((int) nearbyPrograms.first.getDuration(true));
            holder.currentProgramProgressBar.setProgress((int) nearbyPrograms.first.getPastTime(System.currentTimeMillis(), true));
            // The content description carries the percentage elapsed, e.g. progress 1800 of max
            // 3600 gives "50.0".
            double progress = (double)holder.currentProgramProgressBar.getProgress() / holder.currentProgramProgressBar.getMax() * 100d;
            holder.currentProgramProgressBar.setContentDescription(String.valueOf(progress));
        }
    }

    /**
     * Updating tag after swap items
     *
     * @param view current view
     * @param position new position
     */
    public void updateTags(View view, int position){
        if (view != null) {
            // Views without a holder are skipped.
            ViewHolder holder = (ViewHolder) view.getTag(R.id.row_channel_view_holder);
            if (holder != null) {
                holder.programPreview.setTag(position);
            }
        }
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;

        boolean isViewHasBeenCreated = true;
        if (convertView == null) {
            isViewHasBeenCreated = false;

            if (App.isTvDongle()) {
                convertView = inflater.inflate(R.layout.row_channel_tv, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.row_channel, parent, false);
            }
            holder = new ViewHolder();
            fillHolder(holder, convertView);
            convertView.setTag(R.id.row_channel_view_holder, holder);
            convertView.setLongClickable(true);
        } else {
            holder = (ViewHolder) convertView.getTag(R.id.row_channel_view_holder);
        }

        final Channel channel = getItem(position);
        if (channel != null) {
            convertView.setTag(R.id.row_channel_id, channel.getId());
            convertView.setOnClickListener(this);

            // The focus colour is shown only while the list reports focus; otherwise the row gets
            // its normal background.
            if(focusedPos == position && listStateListener != null && listStateListener.hasFocus()) {
                convertView.setBackgroundColor(ContextCompat.getColor(getContext(),
                        R.color.screen_guide_channels_item_bottom_line));
            } else {
                convertView.setBackground(ContextCompat.getDrawable(getContext(),
                        R.drawable.back_row_channel));
            }


            Log.d(TAG, String.format(Locale.US, "position: %d, name: %s, id: %d", position,
                    channel.getName(), channel.getId()));

            // A logo width of 0 means the row has not been laid out yet, so loading waits for the
            // first layout pass. The listener removes itself so it fires only once.
            if (holder.channelLogo.getWidth() == 0) {
                //load channel logo after measuring view width, when view width without data from adapter
                final ViewHolder finalHolder = holder;
                holder.channelLogo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        finalHolder.channelLogo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        ImageDownloadManager.showChannelLogoWithTransparent(getContext(),
                                finalHolder.channelLogo, channel.getLogoImageUrl());
                    }
                });

            } else {
                ImageDownloadManager.showChannelLogoWithTransparent(getContext(),
                        holder.channelLogo, channel.getLogoImageUrl());
            }

            holder.channelTitle.setText(channel.getName());
            holder.channelTitle.setContentDescription(String.valueOf(channel.getId()));
            Pair<Program, Program> nearbyPrograms =
                    channel.getNearbyPrograms(TimeManager.getInstance().getNormalizedTime());
            fillViewByData(convertView, holder, channel, nearbyPrograms);

            // notifyNewChannelSelected reads this tag as the row position; updateTags rewrites it
            // after rows are swapped.
            holder.programPreview.setTag(position); // position used when the preview is clicked
            holder.programPreview.setOnClickListener(playClickListener);

            if (manager != null) {
                // A recycled row's progress bar is still registered for the channel it showed
                // before. Unregister it before registering it for this channel.
                if (isViewHasBeenCreated) {
                    manager.removeProgressBar(holder.currentProgramProgressBar);
                }
                manager.addProgressBar(channel, holder.currentProgramProgressBar);
            }

            // Expanded state is keyed by channel id, so a recycled row is expanded or collapsed
            // without animation to match the channel it now shows.
            if (expanded.get(channel.getId(), false)) {
                int programId = -1;
                if (nearbyPrograms != null && nearbyPrograms.first != null) {
                    programId = nearbyPrograms.first.getId();
                }
                expandNewView(holder, convertView, position, channel.getId(), programId);
            } else {
                collapseNewView(holder, convertView);
            }
        }

        return convertView;
    }


    /**
     * Ids are channel ids, which hasStableIds relies on. A position out of range, or an empty
     * list, gives -1.
     */
    @Override
    public long getItemId(int position) {
        if (position >= 0 && getCount() != 0 && position < getCount()) {
            return getItem(position).getId();
        }
        return INVALID_ID;
    }

    /**
     * Call it to hide all current expanded views and clear expanded indexes.
     */
    public void clearExpanded() {
        Log.d(TAG, "#clearExpanded");
        // Collapses while the reference to the expanded row is still set, then forgets all
        // expanded channels.
        collapseExpandedView();
        expanded.clear();
    }

    /**
     * Collapse currently expanded view. But do not clear any indexes.
     */
    private void collapseExpandedView() {
        // Leaves expanded untouched. expandCollapse with collapseOnly set also clears
        // expandedViewReference.
        if (expandedViewReference != null) {
            View expandedView = expandedViewReference.get();
            if (expandedView != null) {
                expandCollapse(expandedView, true);
            }
        }
    }

    /**
     * Collapse previously expanded view (if any exist), and sets new ExpandedView to give guaranty,
     * that only one ExpandedView exist at same time.
     * <p>
     * It don't clear 'expanded' indexes array.
     */
    private void exchangeExpanded(View newExpandedView) {
        // Collapsing must come first, because the collapse path sets expandedViewReference to
        // null. Assigning the new reference before it would have it wiped straight away.
        collapseExpandedView();
        expandedViewReference = new WeakReference<>(newExpandedView);
    }

    /**
     * Start expand or collapse animation for view where it needed to expand view.
     * <p>
     * If necessary - expand view animation will collapse previously expanded views.
     * That allow to make guaranty that only one expanded view at one time.
     *
     * @param clickedView view witch was clicked / currently expanded view if collapseOnly is true
     * @param collapseOnly if need call only collapse operation
     */
    private void expandCollapse(View clickedView, boolean collapseOnly) {
        final ViewHolder clickedViewHolder = (ViewHolder) clickedView.getTag(R.id.row_channel_view_holder);
        final ImageView programPreview = clickedViewHolder.programPreview;
        final TextView description = clickedViewHolder.currentProgramDescription;

        int channelId = (int) clickedView.getTag(R.id.row_channel_id);

        // collapseOnly forces the collapse branch whatever expanded holds for this channel.
        if (!expanded.get(channelId, false) && !collapseOnly) {
            if (!getContext().getResources().getBoolean(R.bool.device_is_phone)) {
                AnalyticsManager.getInstance().sendEvent("Tablet Channels list - Expand",
                        "Expand a channel");
            }
            // Expand view:
            exchangeExpanded(clickedView);
            final ViewGroup itemView = (ViewGroup) clickedView;

            // Marks the row as transient so the ListView does not recycle it for another item
            // while the expand animation is resizing it. The collapse branch clears the flag.
            setTransientState(clickedView, true);

            loadImagePreview(channelId, programPreview);

            ValueAnimator previewAnimator = ValueAnimator.ofInt(0, calculatePreviewHeight(programPreview, itemView));
            previewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                boolean scrolledUp = false;
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int) animation.getAnimatedValue();
                    ViewGroup.LayoutParams params = programPreview.getLayoutParams();
                    params.height = value;
                    programPreview.setLayoutParams(params);


                    if (programPreview.getVisibility() == View.INVISIBLE) {
                        programPreview.setVisibility(View.VISIBLE);
                    }

                    // On each frame, while the row's bottom is below the list's visible area
                    // (height minus bottom padding), scroll by one more item so the growing row
                    // stays in view. Scrolling up happens at most once per expansion, tracked by
                    // scrolledUp.
                    if (clickedView.getBottom() > listView.getHeight() - listView.getPaddingBottom()) {
                        listView.smoothScrollByOffset(1);
                    } else if (clickedView.getTop() < 0 && !scrolledUp) {
                        listView.smoothScrollByOffset(-1);
                        scrolledUp = true;
                    }
                }
            });

            ValueAnimator descriptionAnimator = ValueAnimator.ofInt(0, calculateDescriptionHeight(description));
            descriptionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int) animation.getAnimatedValue();
                    RelativeLayout.LayoutParams params =
                            (RelativeLayout.LayoutParams) description.getLayoutParams();
                    params.height = value;
                    description.setLayoutParams(params);
                }
            });

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(EXPAND_COLLAPSE_DURATION).setInterpolator(new LinearInterpolator());
            animatorSet.playTogether(previewAnimator, descriptionAnimator);
            animatorSet.addListener(createExpandListener(itemView, programPreview));
            animatorSet.start();
        } else {
            if (!getContext().getResources().getBoolean(R.bool.device_is_phone)) {
                AnalyticsManager.getInstance().sendEvent("Tablet Channels list - Expand",
                        "Hide a channel");
            }
            // Collapse view:
            expandedViewReference = null;

            setTransientState(clickedView, false);

            clickedViewHolder.programPreview.setVisibility(View.VISIBLE);
            // The collapse starts from the heights the views have now, so a row caught
            // mid-expansion shrinks from where it is.
            ValueAnimator previewAnimator = ValueAnimator.ofInt(programPreview.getHeight(), 0);
            previewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int) animation.getAnimatedValue();
                    ViewGroup.LayoutParams params = programPreview.getLayoutParams();
                    params.height = value;
                    programPreview.setLayoutParams(params);
                }
            });

            ValueAnimator descriptionAnimator = ValueAnimator.ofInt(description.getHeight(), 0);
            descriptionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int) animation.getAnimatedValue();
                    RelativeLayout.LayoutParams params =
                            (RelativeLayout.LayoutParams) description.getLayoutParams();
                    params.height = value;
                    description.setLayoutParams(params);
                }
            });

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(EXPAND_COLLAPSE_DURATION).setInterpolator(new LinearInterpolator());
            animatorSet.playTogether(previewAnimator, descriptionAnimator);
            animatorSet.addListener(createCollapseListener((ViewGroup) clickedView, programPreview, collapseOnly));
            animatorSet.start();
        }
    }

    /**
     * collapseAllView is not used here; subclasses may override this to act on it.
     */
    protected CollapseAnimationListener createCollapseListener(ViewGroup itemView, View programPreview,
                                                               boolean collapseAllView) {
        return new CollapseAnimationListener(itemView, programPreview);
    }

    protected ExpandAnimationListener createExpandListener(ViewGroup itemView, View programPreview) {
        return new ExpandAnimationListener(itemView, programPreview);
    }

    /**
     * Sets Has Transient State of the view.
     *
     * @param view   view to change transient state.
     * @param enable if need so set - false or true.
     */
    @TargetApi(16)
    protected void setTransientState(View view, boolean enable) {
        // setHasTransientState needs API 16; a null view is ignored.
        if (view != null) {
            view.setHasTransientState(enable);
        }
    }

    /**
     * Finds position of the channel with given id.
     *
     * @param channelId channel ID
     * @return channel position or -1 if not found
     */
    public int findChannelPosition(int channelId) {
        int size = channels.size();
        // Linear scan; the first channel with a matching id wins.
        for (int position = 0; position < size; position++) {
            if (channels.get(position).getId() == channelId) {
                return position;
            }
        }
        return -1;
    }

    protected Channel findChannel(int channelId) {
        int position = findChannelPosition(channelId);
        if (position >= 0) {
            return getItem(position);
        }
        return null;
    }

    /**
     * Refreshes programs information of the row view.
     *
     * @param view row view
     */
    public void updateView(View view) {
        if (view != null) {
            ViewHolder holder = (ViewHolder) view.getTag(R.id.row_channel_view_holder);
            // Looks the channel up by id rather than position, so the row stays tied to its
            // channel after swaps.
            Integer channelId = (Integer) view.getTag(R.id.row_channel_id);
            if (holder != null && channelId != null) {
                Channel channel = findChannel(channelId);
                if (channel != null) {
                    fillViewByData(view, holder, channel,
                            channel.getNearbyPrograms(TimeManager.getInstance().getNormalizedTime()));
                }
            }
        }
    }

    /**
     * Animation listener. Updates 'visibility' of previewView.
     */
    protected class ExpandAnimationListener extends SimpleAnimatorListener {
        final ViewGroup itemView;
        final View programPreview;

        ExpandAnimationListener(ViewGroup itemView, View programPreview) {
            this.itemView = itemView;
            this.programPreview = programPreview;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            // Makes the preview visible from the first frame of the expand.
            programPreview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Animation listener. Updates 'visibility' of previewView.
     */
    protected class CollapseAnimationListener extends SimpleAnimatorListener {
        final ViewGroup itemView;
        final View programPreview;

        CollapseAnimationListener(ViewGroup itemView, View programPreview) {
            this.itemView = itemView;
            this.programPreview = programPreview;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Hides the preview only when it ended fully collapsed.
            if (programPreview.getHeight() == 0) {
                programPreview.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Calculates height for preview view. It's calculating with preview's view width and constant {@code IMAGE_ASPECT_RATIO}.
     * If view width hadn't been measured now, it's calculating with listview child width and constant {@code IMAGE_ASPECT_RATIO}.
     *
     * @param programPreview preview view
     * @param itemView       list view child item
     * @return android layout height value
     */
    private int calculatePreviewHeight(ImageView programPreview, ViewGroup itemView) {
        // The height follows a 16:9 ratio, e.g. a width of 640 gives 360. Before the preview is
        // measured its width is 0, so the width of the row's second child is used instead.
        int height = (int) (programPreview.getWidth() / IMAGE_ASPECT_RATIO);
        if (height <= 0 ) {
            height = (int) (itemView.getChildAt(1).getWidth() / IMAGE_ASPECT_RATIO);
        }

        return height;
    }

    /**
     * Calculates current program description view height, depending how much lines it hold.
     * Height holds up to 2 lines; if the description has no lines yet, 2-line height is used.
     *
     * @param description current program description view
     * @return android layout height value
     */
    private int calculateDescriptionHeight(TextView description) {
        int lines = 2;
        // At most two lines plus bottom padding. With line height 40 and padding 8, five lines
        // give 40*2+8 = 88 and one line gives 48. With no lines laid out yet the height equals the
        // padding, so two lines are added, again giving 88.
        int height = description.getLineHeight() * Math.min(lines, description.getLineCount()) + description.getPaddingBottom();
        if (height <= description.getPaddingBottom()) {
            height += lines * description.getLineHeight();
        }

        return height;
    }

    @Override
    public void onClick(View v) {
        Calendar calendar =Calendar.getInstance();
        long currentMills = calendar.getTimeInMillis();
        // On phones only, a click within 800 ms of the last accepted click is dropped. Dropped
        // clicks do not move lastClickMills, so taps every 500 ms are accepted at 0, rejected at
        // 500 and accepted at 1000.
        if(getContext().getResources().getBoolean(R.bool.device_is_phone) && currentMills - lastClickMills < REJECT_CLICK_PERIOD_MILLS) {
            return;
        }

        lastClickMills = currentMills;
        int channelId = (int) v.getTag(R.id.row_channel_id);

        // expandCollapse reads the current entry in expanded to choose between expanding and
        // collapsing, so it must run before the map is updated below. Moving it after the update
        // would invert every click.
        expandCollapse(v, false);

        // Expanding clears every other entry first, so at most one channel id maps to true at a
        // time.
        if (expanded.get(channelId, false)) {
            // If view is expanded - collapse:
            expanded.put(channelId, false);
        } else {
            // Collapse existed first and add new:
            expanded.clear();
            expanded.put(channelId, true);
        }
    }

    /**
     * Requests the preview image of the channel, not more often than {@code GAP_TIME_UPDATE_PREVIEW}.
     *
     * @param channelId channel ID
     * @param imageView view to show the preview
     */
    protected void loadImagePreview(int channelId, ImageView imageView) {
        // The 30 s throttle is kept per ImageView and channel in tags: a request for the same
        // channel 10 s after the last one is skipped. The timestamp is written only when a loader
        // is present, so a call with no loader does not start the wait.
        if (previewLoaderReference != null) {
            Object tag = imageView.getTag(R.id.last_time_update_tag_id);
            // Prevent for too frequent updates:
            if (tag != null && Integer.valueOf(channelId).equals(imageView.getTag(R.id.row_channel_id))) {
                long lastTime = (long) tag;
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastTime < GAP_TIME_UPDATE_PREVIEW) {
                    return;
                }
            }

            PreviewLoader previewLoader = previewLoaderReference.get();
            if (previewLoader != null) {
                imageView.setTag(R.id.last_time_update_tag_id, System.currentTimeMillis());
                imageView.setTag(R.id.row_channel_id, channelId);
                previewLoader.loadImagePreview(channelId, imageView);
            }
        }
    }

    @Override
    public void requestChannelsUpdate(boolean force) {
        Log.d(TAG, "#requestChannelsUpdate() called; forcedUpdate = " + force);

        if (channelsUpdaterReference != null) {
            ChannelsInformationUpdateRequester updater = channelsUpdaterReference.get();
            if (updater != null) {
                updater.requestChannelsUpdate(force);
            }
        }
    }

    /**
     * Row ids follow the channel rather than the position, so they stay the same when swapElements
     * moves items.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Interface definition for a callback to be invoked when channel is selected.
     * Channel is selected for play or for view program information.
     */
    public interface ChannelSelectionListener {
        void resetSelection();
        void onChannelSelected(int index, long id);
        void onChannelPlayStartRequest(int index, long id);
    }

    public interface ListStateListener {
        boolean hasFocus();
    }

    /**
     * programsHash starts at Integer.MIN_VALUE, unlike the 0 computed for a channel without
     * programs, so the first fill of a new holder writes either the program texts or the
     * empty-state texts.
     */
    protected static class ViewHolder {
        ImageView programPreview;
        ImageView channelLogo;
        TextView channelTitle;
        TextView currentProgramTitle;
        TextView currentProgramStartTime;
        TextView currentProgramDescription;
        ProgressBar currentProgramProgressBar;
        TextView nextProgramStartTime;
        TextView nextProgramTitle;
        FrameLayout videoContainer;

        // Changes hash for changing preview and program information:
        int programsHash = Integer.MIN_VALUE;
    }
}
