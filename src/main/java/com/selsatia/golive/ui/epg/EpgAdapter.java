/*
 * Binds an electronic program guide grid to a RecyclerView, turning each adapter position into one
 * of eight numbered cell kinds supplied by EpgProvider: header, footer, live-time line, shadows,
 * channel logos, programs and empty slots. Every bound root view is tagged with an absolute
 * position and a view type, and the touch, TV-key and focus listeners later read those tags to
 * look the item back up in EpgProvider. Taps and long presses are reported through
 * OnEpgCellClickListener. The shared touch listener and the GestureDetector work together: touch
 * events are fed to the detector, and a detected long press replays a cancel through the touch
 * listener so that no tap fires as well.
 */
package com.selsatia.golive.ui.epg;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatia.golive.App;
import com.selsatia.golive.R;
import com.selsatia.golive.ui.epg.model.EpgItem;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;
import com.selsatia.golive.utils.TimeFormat;
import com.selsatia.golive.utils.animation.AnimateUtil;
import com.selsatia.golive.utils.image.ImageDownloadManager;

/**
 * Holds no item data of its own; counts, view types and items all come from epgProvider, so
 * positions passed in must be ones that provider understands.
 */
public class EpgAdapter extends RecyclerView.Adapter {

    private static final String TAG = "EpgAdapter";
    private EpgProvider epgProvider;
    private OnEpgCellClickListener onEpgCellClickListener;
    private DateLineBar.EpgControl epgControl;
    private View.OnClickListener jumpToNowClickListener;
    /**
     * Built once in the constructor and reused to format each program start time shown in a cell.
     */
    private final TimeFormat timeFormat;
    /**
     * Text colours are resolved once in the constructor; white marks a current program's time, or
     * any title not expired in the past, and gray marks the rest.
     */
    private int eventTextColorWhite;
    private int eventTextColorGray;

    /**
     * Tinted icons shared by every program cell; getProgramTimeDrawable picks among them, so
     * tinting them once in the constructor affects all cells at the same time.
     */
    Drawable programEyeDrawable;
    Drawable programAlarmBlueDrawable;
    Drawable programAlarmWhiteDrawable;

    private LayoutInflater inflater;
    /**
     * Gives a pressed background to clickable program and empty cells and turns a finger lift into
     * a tap. Its state lives across events: selectedView is the cell that currently shows the
     * pressed colour, and previousBackground is the drawable to put back when the touch ends.
     */
    private View.OnTouchListener colorBackgroundTouchListener = new View.OnTouchListener() {

        /** Handle Normal action down and ACTION_POINTER_DOWN to support multi-touch click */
        private static final int ACTION_POINTER_DOWN = 5;
        private View selectedView = null;
        private Drawable previousBackground = null;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Each touch event is logged at debug level, so this runs on every move as well.
            Log.d(TAG, "onTouch: event = " + motionEvent);
            // Masking drops the pointer index bits, so secondary finger down and up events compare
            // equal to their plain codes.
            final int maskedAction = motionEvent.getAction() & MotionEvent.ACTION_MASK;
            switch (maskedAction) {
                // The three end events restore the background, but only for the same view that was
                // highlighted and only if a background was saved; a cancel restores it without
                // reporting a tap.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_UP:
                    // The detector has to see the lift so it can stop its pending long-press
                    // timer.
                    longPressDetector.onTouchEvent(motionEvent);
                    if (selectedView == view && previousBackground != null) {
                        view.setBackground(previousBackground);
                        // A cancel arrives on a real scroll and also when onLongPress replays the
                        // event, which is how a long press avoids also firing a tap.
                        if (maskedAction != MotionEvent.ACTION_CANCEL) {
                            int itemAbsolutePosition = getItemAbsolutePosition(view);
                            onProgramItemClick(itemAbsolutePosition);
                        }
                        // Clearing this lets the next press highlight a cell again;
                        // handleActionPointerDown ignores new presses while it is set.
                        selectedView = null;
                    }
                    break;
                // Returning true claims the gesture so the later move and up events are delivered
                // to this listener as well.
                case MotionEvent.ACTION_DOWN:
                    longPressDetector.onTouchEvent(motionEvent);
                    // Stored for the long-press callback, which only gets a MotionEvent and not a
                    // view.
                    probableLongTapView = view;
                    handleActionPointerDown(view);
                    return true;
                // A second finger can highlight a cell, but it is not fed to the detector and does
                // not update probableLongTapView.
                case ACTION_POINTER_DOWN:
                    handleActionPointerDown(view);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    longPressDetector.onTouchEvent(motionEvent);
                    // The event is passed on so the RecyclerView can still scroll; a scroll then
                    // sends ACTION_CANCEL, which restores the background.
                    return false; // this event should go down to event click listener
                default:
                    longPressDetector.onTouchEvent(motionEvent);
            }
            return false;
        }

        // Highlights only when no other cell is already pressed and the cell is clickable. For a
        // non-clickable cell the saved background is cleared, so the later lift matches nothing
        // and no tap is reported.
        private void handleActionPointerDown(View view) {
            if (selectedView == null) {
                boolean eventClickable = getIsEventClickable(view);
                if (eventClickable) {
                    previousBackground = view.getBackground();
                    selectedView = view;
                    view.setBackgroundResource(R.color.epg_event_layout_background_pressed);
                } else {
                    previousBackground = null;
                }
            }
        }
    };

    /**
     * Empty slots are always clickable. For a program cell the event is looked up by its tagged
     * position and checked with isEventClickable, while anything missing or not a program returns
     * false.
     */
    protected boolean getIsEventClickable(@NonNull View rootView) {
        int itemAbsolutePosition;
        if (getIsViewTypeProgramEmpty(rootView)) {
            return true;
        }

        itemAbsolutePosition = getItemAbsolutePosition(rootView);
        final EpgItem epgItem = epgProvider.getEventByAbsolutePosition(itemAbsolutePosition);
        if (epgItem == null || !(epgItem instanceof EpgItemProgram)) {
            Log.e(TAG, "onProgramItemClick() failed: epgItem == null || epgItem !instanceof EpgItemProgram");
            return false;
        }

        EpgItemProgram epgItemProgram = (EpgItemProgram) epgItem;
        EpgItemProgram.ProgramType programType =
                epgItemProgram.getProgramType(epgProvider.getLivePointTime());
        boolean isExpired = epgItemProgram.isProgramExpired(epgProvider.getLivePointTime());

        return isEventClickable(programType, isExpired);
    }

    /**
     * Reads the position stored by onBindViewHolder; an untagged view gives -1, which is then
     * passed to the provider as is.
     */
    static int getItemAbsolutePosition(@NonNull View rootView) {
        Integer absolutePosition = (Integer) rootView.getTag(R.id.epg_item_absolute_position);
        if (absolutePosition == null) {
            Log.e(TAG, "absolutePosition == null; check the code");
            absolutePosition = -1;
        }
        return absolutePosition;
    }

    /* true if the view is a Program Empty cell (view type 7) */
    static boolean getIsViewTypeProgramEmpty(@NonNull View rootView) {
        return rootView.getTag(R.id.epg_item_view_type) != null &&
                (int) rootView.getTag(R.id.epg_item_view_type)
                == 7;
    }

    /**
     * Only programs running now, or in the past and not yet expired, are clickable; every future
     * program and every expired past one is not.
     */
    static boolean isEventClickable(EpgItemProgram.ProgramType programType, boolean isExpired) {
        return programType == EpgItemProgram.ProgramType.PRESENT
                || (programType == EpgItemProgram.ProgramType.PAST && !isExpired);
    }

    /**
     * The eye icon goes with the same past, not expired case that makes a past program clickable.
     */
    static boolean isEyeImageShouldBeAdded(EpgItemProgram.ProgramType programType, boolean isExpired) {
        return (programType == EpgItemProgram.ProgramType.PAST && !isExpired);
    }

    /**
     * The eye wins over a reminder. With a reminder, present gives the white alarm and future the
     * blue one; for example, a past expired program with a reminder gets no icon and returns null.
     */
    @Nullable
    Drawable getProgramTimeDrawable(EpgItemProgram.ProgramType programType, boolean hasReminder, boolean isExpired){
        if (isEyeImageShouldBeAdded(programType, isExpired)) {
            return programEyeDrawable;
        } else if (hasReminder) {
            if (programType == EpgItemProgram.ProgramType.PRESENT){
                return programAlarmWhiteDrawable;
            } else if (programType == EpgItemProgram.ProgramType.FUTURE){
                return programAlarmBlueDrawable;
            }
        }
        return null;
    }

    /**
     * Set on each ACTION_DOWN by the touch listener and read by the long-press callback and by
     * onProgramItemClick.
     */
    private View probableLongTapView;
    /**
     * Built with the application context; it only sees events the touch listener passes to it, so
     * its timing depends on that feeding.
     */
    private final GestureDetector longPressDetector = new GestureDetector(App.getContext(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {
                    // The same event object is changed to a cancel and sent back through the touch
                    // listener, which restores the pressed background and clears selectedView, so
                    // the later lift reports no tap.
                    e.setAction(MotionEvent.ACTION_CANCEL);
                    colorBackgroundTouchListener.onTouch(probableLongTapView, e);

                    int absolutePosition = getItemAbsolutePosition(probableLongTapView);

                    final boolean isViewTypeProgramEmpty = getIsViewTypeProgramEmpty(probableLongTapView);
                    // A long press on an empty slot is reported as a plain tap with no program and
                    // PRESENT type, rather than as a long click.
                    if (isViewTypeProgramEmpty) {
                        EpgItemChannel channel =
                                epgProvider.getChannelByEventAbsolutePosition(absolutePosition);

                        if (onEpgCellClickListener != null)
                            onEpgCellClickListener.onClick(channel, null, EpgItemProgram.ProgramType.PRESENT);
                        return;
                    }

                    // Computed before the event lookup and handed to the listener, so the receiver
                    // can tell a long press on a past expired or future program from a clickable
                    // one.
                    boolean isEventClickable = getIsEventClickable(probableLongTapView);

                    EpgItem epgItem = epgProvider.getEventByAbsolutePosition(absolutePosition);

                    EpgItemChannel channel =
                            epgProvider.getChannelByEventAbsolutePosition(absolutePosition);

                    //noinspection ConstantConditions
                    EpgItemProgram epgItemProgram = (EpgItemProgram) epgItem;
                    EpgItemProgram.ProgramType programType =
                            epgItemProgram.getProgramType(epgProvider.getLivePointTime());

                    if (onEpgCellClickListener != null)
                        onEpgCellClickListener.onLongClick(channel, epgItemProgram, programType, isEventClickable);
                }
            });

    /**
     * Called from the touch listener when a clickable press ends. The empty-slot test uses the
     * view recorded at the last ACTION_DOWN, and the channel is looked up before it, so an empty
     * slot reports its channel with a null program.
     */
    private void onProgramItemClick(Integer absolutePosition) {
        EpgItemChannel channel = epgProvider.getChannelByEventAbsolutePosition(absolutePosition);

        if (getIsViewTypeProgramEmpty(probableLongTapView)) {
            if (onEpgCellClickListener != null)
                onEpgCellClickListener.onClick(channel, null, EpgItemProgram.ProgramType.PRESENT);
            return;
        }

        EpgItem epgItem = epgProvider.getEventByAbsolutePosition(absolutePosition);

        // A missing or non-program item is logged and dropped, with no callback.
        if (epgItem == null || !(epgItem instanceof EpgItemProgram)) {
            Log.e(TAG, "onProgramItemClick() failed: epgItem == null || epgItem !instanceof EpgItemProgram");
            return;
        }

        EpgItemProgram epgItemProgram = (EpgItemProgram) epgItem;
        EpgItemProgram.ProgramType programType =
                epgItemProgram.getProgramType(epgProvider.getLivePointTime());

        if (onEpgCellClickListener != null)
            onEpgCellClickListener.onClick(channel, epgItemProgram, programType);
    }

    /**
     * Colours and drawables are resolved from the application context, not from any Activity, and
     * each icon is tinted with SRC_IN so only its shape takes the colour.
     */
    public EpgAdapter(EpgProvider _epgProvider, OnEpgCellClickListener _onEpgCellClickListener,
                      DateLineBar.EpgControl epgControl,
                      View.OnClickListener jumpToNowClickListener) {
        this.epgProvider = _epgProvider;
        this.onEpgCellClickListener = _onEpgCellClickListener;
        this.epgControl = epgControl;
        this.jumpToNowClickListener = jumpToNowClickListener;
        Context context = App.getContext();

        timeFormat = new TimeFormat(context);

        eventTextColorWhite = ContextCompat.getColor(context,
                R.color.epg_event_layout_text_white);
        eventTextColorGray = ContextCompat.getColor(context,
                R.color.epg_event_layout_text_gray);

        programEyeDrawable = ContextCompat.getDrawable(context, R.drawable.epg_program_eye_viewed);
        programEyeDrawable.setColorFilter(ContextCompat.getColor(context, R.color.epg_program_eye), PorterDuff.Mode.SRC_IN);
        programAlarmBlueDrawable =  ContextCompat.getDrawable(context, R.drawable.ic_alarm_blue);
        programAlarmBlueDrawable.setColorFilter(ContextCompat.getColor(context, R.color.epg_program_alarm_future), PorterDuff.Mode.SRC_IN);
        programAlarmWhiteDrawable = ContextCompat.getDrawable(context, R.drawable.ic_alarm_white);
        programAlarmWhiteDrawable.setColorFilter(ContextCompat.getColor(context, R.color.epg_program_alarm_current), PorterDuff.Mode.SRC_IN);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Types that stay on top of the grid get a Z of 2 where elevation exists, so they draw
        // over program cells, which focused TV cells raise only to 1. The footer and the program
        // and empty cells stay flat.
        switch (viewType) {
            case 0:
                View headerVIew = inflater.inflate(R.layout.epg_item_header, parent, false);
                maybeSetViewZ(headerVIew, 2f);
                return new HeaderViewHolder(headerVIew);

            case 3:
                View shadowVIew = inflater.inflate(R.layout.epg_item_horizontal_header_shadow, parent, false);
                maybeSetViewZ(shadowVIew, 2f);
                return new RootViewHolder(shadowVIew);

            case 4:
                View footerView = inflater.inflate(R.layout.epg_item_footer_loading, parent, false);
                return new RootViewHolder(footerView);

            case 5:
                View channelView = inflater.inflate(R.layout.epg_item_channel, parent, false);
                maybeSetViewZ(channelView, 2f);
                return new ChannelViewHolder(channelView);

            case 7:
                View programEmptyView = inflater.inflate(R.layout.epg_item_program_empty, parent, false);
                return new EmptyProgramViewHolder(programEmptyView);

            case 1:
                View livePointLineView = inflater.inflate(R.layout.epg_item_live_point_line, parent, false);
                maybeSetViewZ(livePointLineView, 2f);
                return new RootViewHolder(livePointLineView);

            case 2:
                View verticalChannelView = inflater.inflate(R.layout.epg_item_vertical_channel_shadow, parent, false);
                maybeSetViewZ(verticalChannelView, 2f);
                return new RootViewHolder(verticalChannelView);

            // Only program views keep their holder as a tag, so code holding just the view can get
            // back to its fields.
            case 6:
                View view = inflater.inflate(R.layout.epg_item_program, parent, false);
                ProgramViewHolder holder = new ProgramViewHolder(view);
                view.setTag(R.id.epg_item_holder, holder);
                return holder;
        }
        // Any view type the provider returns beyond 0 to 7 fails here, at creation time.
        throw new IllegalArgumentException("there are no view holder for type: " + viewType);
    }

    /**
     * View.setZ only exists from Lollipop on; on older versions the header, shadows and channel
     * views keep their layout order.
     */
    private void maybeSetViewZ(View headerVIew, float z) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            headerVIew.setZ(z);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return epgProvider.getItemViewType(position);
    }

    /**
     * Switches on the holder's own view type rather than calling the provider again. Each case
     * writes the position and type tags that the click, touch and focus handlers read later.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {


        int itemViewType = holder.getItemViewType();

        switch (itemViewType)
        {
            case 0: {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                DateLineBar dateLineBar = headerViewHolder.dateLineBar;
                dateLineBar.setEpgControl(epgControl);
                headerViewHolder.jumpToNowView.setOnClickListener(jumpToNowClickListener);
                headerViewHolder.jumpToNowContainer.setOnClickListener(jumpToNowClickListener);

                headerViewHolder.rootView.setTag(R.id.epg_item_absolute_position, 0);
                headerViewHolder.rootView.setTag(R.id.epg_item_view_type, 0);
                break;
            }

            case 3: {
                RootViewHolder rootViewHolder = (RootViewHolder) holder;
                rootViewHolder.rootView.setTag(R.id.epg_item_absolute_position, 4);
                rootViewHolder.rootView.setTag(R.id.epg_item_view_type, 3);
                break;
            }

            case 2: {
                RootViewHolder rootViewHolder = (RootViewHolder) holder;
                rootViewHolder.rootView.setTag(R.id.epg_item_absolute_position, 3);
                rootViewHolder.rootView.setTag(R.id.epg_item_view_type, 2);
                break;
            }

            case 1: {
                RootViewHolder rootViewHolder = (RootViewHolder) holder;
                rootViewHolder.rootView.setTag(R.id.epg_item_absolute_position, 2);
                rootViewHolder.rootView.setTag(R.id.epg_item_view_type, 1);
                break;
            }

            case 4: {
                RootViewHolder rootViewHolder = (RootViewHolder) holder;
                rootViewHolder.rootView.setTag(R.id.epg_item_absolute_position, 1);
                rootViewHolder.rootView.setTag(R.id.epg_item_view_type, 4);
                break;
            }

            case 5: {
                // Channel and program cells use the item's own absolute position for their tag
                // rather than the adapter position.
                EpgItemChannel epgItemChannel = (EpgItemChannel) epgProvider.getEventByAbsolutePosition(position);
                ChannelViewHolder channelViewHolder = (ChannelViewHolder) holder;
                ImageDownloadManager.showChannelLogoWithTransparent(App.getContext(),
                        channelViewHolder.channelLogo, epgItemChannel.getImageUrl());

                channelViewHolder.rootView.setTag(R.id.epg_item_absolute_position, epgItemChannel.getAbsolutePosition());
                channelViewHolder.rootView.setTag(R.id.epg_item_view_type, 5);

                // The channel id as text becomes the logo's content description, so it can be
                // found by id.
                channelViewHolder.channelLogo.setContentDescription(String.valueOf(epgItemChannel.getId()));
                break;
            }

            case 6 : {
                EpgItemProgram epgItemProgram = (EpgItemProgram) epgProvider.getEventByAbsolutePosition(position);
                ProgramViewHolder programViewHolder = (ProgramViewHolder) holder;
                // Type and expiry are both computed against the provider's live point time, so
                // cells bound at different moments can differ until they are bound again.
                EpgItemProgram.ProgramType programType =
                        epgItemProgram.getProgramType(epgProvider.getLivePointTime());
                boolean isExpired = epgItemProgram.isProgramExpired(epgProvider.getLivePointTime());

                programViewHolder.programTime.setText(timeFormat.format(epgItemProgram.getStart()));
                // Only the start time is shown. For example, a PRESENT program gets a white time
                // and white title, while a PAST expired one gets a gray time and gray title.
                if (programType == EpgItemProgram.ProgramType.PRESENT)
                    programViewHolder.programTime.setTextColor(eventTextColorWhite);
                else
                    programViewHolder.programTime.setTextColor(eventTextColorGray);

                Drawable programTimeDrawable = getProgramTimeDrawable(programType, epgItemProgram.isHasReminder(), isExpired);
                // Passing null clears any icon left over from a recycled view that showed a
                // different program.
                programViewHolder.programTime.setCompoundDrawablesWithIntrinsicBounds(null, null, programTimeDrawable, null);

                programViewHolder.programTitle.setText(epgItemProgram.getTitle());
                if (programType == EpgItemProgram.ProgramType.PAST && isExpired)
                    programViewHolder.programTitle.setTextColor(eventTextColorGray);
                else
                    programViewHolder.programTitle.setTextColor(eventTextColorWhite);

                programViewHolder.wrap.setBackgroundResource(
                        programType == EpgItemProgram.ProgramType.PRESENT ?
                                R.drawable.back_epg_item_program_current : R.drawable.back_epg_item_program
                );

                // The touch listener is set on each bind because a recycled view may have belonged
                // to another cell.
                programViewHolder.rootView.setOnTouchListener(colorBackgroundTouchListener);

                boolean eventClickable = isEventClickable(programType, isExpired);
                // On TV builds, key clicks, long clicks and focus changes go through their own
                // listeners, because D-pad input does not produce the touch sequence; the focus
                // listener is only set on Lollipop and later because it calls setZ.
                if (App.isTvDongle()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        programViewHolder.rootView.setOnFocusChangeListener(onProgramFocusChangeListener);
                    }
                    programViewHolder.rootView.setOnLongClickListener(tvOnLongClickListener);
                    programViewHolder.rootView.setOnClickListener(tvOnClickListener);
                }

                // The inner wrap carries its own clickable and position tags beside the root's.
                programViewHolder.wrap.setTag(R.id.epg_item_program_clickable, eventClickable);
                programViewHolder.wrap.setTag(R.id.epg_item_absolute_position, epgItemProgram.getAbsolutePosition());

                setProgramTypeContentDescription(programViewHolder.wrap, programType, eventClickable);
                programViewHolder.rootView.setTag(R.id.epg_item_absolute_position, epgItemProgram.getAbsolutePosition());
                programViewHolder.rootView.setTag(R.id.epg_item_view_type, 6);
                break;
            }

            case 7: {
                EmptyProgramViewHolder emptyProgramViewHolder = (EmptyProgramViewHolder) holder;
                emptyProgramViewHolder.wrap.setOnTouchListener(colorBackgroundTouchListener);
                // Empty slots are tagged with the adapter position; the provider resolves their
                // channel from that value.
                emptyProgramViewHolder.wrap.setTag(R.id.epg_item_absolute_position, position);
                emptyProgramViewHolder.wrap.setTag(R.id.epg_item_view_type, 7);
                // A fixed marker text tells empty cells apart from the program labels set by
                // setProgramTypeContentDescription.
                emptyProgramViewHolder.wrap.setContentDescription("noEpg");
                if (App.isTvDongle()) {
                    emptyProgramViewHolder.rootView.setOnClickListener(tvOnClickListener);
                }

                emptyProgramViewHolder.rootView.setTag(R.id.epg_item_absolute_position, position);
                emptyProgramViewHolder.rootView.setTag(R.id.epg_item_view_type, 7);
                break;
            }
        }

    }


    /**
     * TV long click: reads the tag written at bind time and always casts the item to a program,
     * since it is only set on program cells. It calls the listener without a null check and
     * returns true so no plain click follows.
     */
    private View.OnLongClickListener tvOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int absolutePosition = (int) v.getTag(R.id.epg_item_absolute_position);

            EpgItemProgram epgItemProgram = (EpgItemProgram) epgProvider.getEventByAbsolutePosition(absolutePosition);
            EpgItemChannel channel = epgProvider.getChannelByEventAbsolutePosition(absolutePosition);
            EpgItemProgram.ProgramType programType = epgItemProgram.getProgramType(epgProvider.getLivePointTime());
            boolean isExpired = epgItemProgram.isProgramExpired(epgProvider.getLivePointTime());
            boolean eventClickable = isEventClickable(programType, isExpired);

            onEpgCellClickListener.onLongClick(channel, epgItemProgram, programType, eventClickable);
            return true;
        }
    };

    /**
     * TV click: an empty slot reports its channel with a null program; a program is reported only
     * when isEventClickable allows it, so future and expired past programs do nothing.
     */
    private View.OnClickListener tvOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int absolutePosition = (int) v.getTag(R.id.epg_item_absolute_position);

            EpgItemChannel channel = epgProvider.getChannelByEventAbsolutePosition(absolutePosition);
            if (getIsViewTypeProgramEmpty(v)) {
                onEpgCellClickListener.onClick(channel, null, EpgItemProgram.ProgramType.PRESENT);
                return;
            }

            EpgItemProgram epgItemProgram = (EpgItemProgram) epgProvider.getEventByAbsolutePosition(absolutePosition);
            EpgItemProgram.ProgramType programType = epgItemProgram.getProgramType(epgProvider.getLivePointTime());
            boolean isExpired = epgItemProgram.isProgramExpired(epgProvider.getLivePointTime());

            if (isEventClickable(programType, isExpired)) {
                onEpgCellClickListener.onClick(channel, epgItemProgram, programType);
            }
        }
    };

    /**
     * On TV, tracks which program cell has focus so the provider can take it into account, raising
     * the focused cell above its neighbours.
     */
    private View.OnFocusChangeListener onProgramFocusChangeListener = new View.OnFocusChangeListener() {

        // Holds the last view whose focus changed; the posted runnable lays out that view, not the
        // one it was posted for.
        private View currentView;
        private Handler handler = new Handler();

        private Runnable requestLayoutCommand = new Runnable() {

            @Override
            public void run() {
                // Runs after the current focus change has been handled, once the position is
                // stored in the provider.
                currentView.requestLayout();
            }
        };

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onFocusChange(View v, boolean hasFocus) {
            currentView = v;
            if (hasFocus) {
                int absolutePosition = (int) v.getTag(R.id.epg_item_absolute_position);
                epgProvider.setFocusedItemPosition(absolutePosition);
                v.setZ(1.0f);

                // Removing before posting keeps at most one layout request queued, so fast focus
                // moves across cells cause one relayout per message loop turn.
                handler.removeCallbacks(requestLayoutCommand);
                handler.post(requestLayoutCommand);
            } else {
                // -1 tells the provider that no program is focused; a following gain on another
                // cell sets it again.
                epgProvider.setFocusedItemPosition(-1);

                handler.removeCallbacks(requestLayoutCommand);
                handler.post(requestLayoutCommand);

                AnimateUtil.animateEpgCellOut(v);
                v.setZ(0.0f);
            }
        }
    };


    /**
     * Sets a content description by state: future, current, past catch-up when clickable, or past.
     * A null type matches no branch and leaves the old description from a recycled view in place.
     */
    private void setProgramTypeContentDescription(ViewGroup viewGroup,
                                                  EpgItemProgram.ProgramType programType,
                                                  boolean eventClickable) {
        if (programType == EpgItemProgram.ProgramType.FUTURE) {
            viewGroup.setContentDescription("future");
        } else if (programType == EpgItemProgram.ProgramType.PRESENT) {
            viewGroup.setContentDescription("current");
        } else if (programType == EpgItemProgram.ProgramType.PAST && eventClickable) {
            viewGroup.setContentDescription("pastCatchup");
        } else if (programType == EpgItemProgram.ProgramType.PAST) {
            viewGroup.setContentDescription("past");
        }
    }

    @Override
    public int getItemCount() {
        return epgProvider.getAdapterItemsAmount();
    }

    /**
     * The id is the adapter position, so it changes whenever items shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Receives cell taps and long presses. onClick gets a null program for empty slots, which are
     * always reported as PRESENT.
     */
    public interface OnEpgCellClickListener {
        void onClick(@NonNull EpgItemChannel channel,
                     @Nullable EpgItemProgram epgItem,
                     @NonNull EpgItemProgram.ProgramType programType);

        void onLongClick(@NonNull EpgItemChannel channel,
                         @NonNull EpgItemProgram epgItem,
                         @NonNull EpgItemProgram.ProgramType programType,
                         boolean eventClickable);
    }

    /**
     * Holds the date bar and the jump-to-now controls; the click listener is set on both the small
     * view and its container so either one can be tapped.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final View rootView;
        private final DateLineBar dateLineBar;
        private final View jumpToNowView;
        private final View jumpToNowContainer;

        HeaderViewHolder(View _itemView) {
            super(_itemView);
            this.rootView = _itemView;
            this.dateLineBar = (DateLineBar) rootView.findViewById(R.id.epg_date_bar);
            this.jumpToNowView = rootView.findViewById(R.id.jump_to_now_click_view);
            this.jumpToNowContainer = rootView.findViewById(R.id.vg_jump_to_now);

            // On TV builds the container gets extra padding from a dimension resource, making a
            // bigger target for focus.
            if (App.isTvDongle()) {
                int pad = (int) rootView.getContext().getResources().getDimension(R.dimen.epg_jump_to_now_padding);
                jumpToNowContainer.setPadding(pad, pad, pad, pad);
            }
        }
    }

    /**
     * Used for the header shadow, footer, live line and vertical shadow, whose binding only sets
     * tags.
     */
    private class RootViewHolder extends RecyclerView.ViewHolder {

        private final View rootView;

        RootViewHolder(View _itemView) {
            super(_itemView);
            this.rootView = _itemView;
        }
    }


    private class ChannelViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final ImageView channelLogo;

        ChannelViewHolder(View _itemView) {
            super(_itemView);
            this.rootView = _itemView;
            this.channelLogo = (ImageView) rootView.findViewById(R.id.epg_item_channel_logo);
        }
    }

    /**
     * Package-private and static, unlike the other holders, so code outside the adapter can read
     * the time, title and wrap views.
     */
    static class ProgramViewHolder extends RecyclerView.ViewHolder {
        final View rootView;
        final TextView programTime;
        final TextView programTitle;
        final ViewGroup wrap;

        ProgramViewHolder(View _itemView) {
            super(_itemView);
            this.rootView = _itemView;
            this.programTime = (TextView) rootView.findViewById(R.id.epg_item_program_time);
            this.programTitle = (TextView) rootView.findViewById(R.id.epg_item_program_title);
            this.wrap = (ViewGroup) rootView.findViewById(R.id.program_wrap);
        }
    }

    /**
     * The wrap gets the touch listener and tags; the root gets the TV click listener and its own
     * copy of the tags.
     */
    static class EmptyProgramViewHolder extends RecyclerView.ViewHolder {
        final View rootView;
        final ViewGroup wrap;

        public EmptyProgramViewHolder(View _itemView) {
            super(_itemView);
            this.rootView = _itemView;
            this.wrap = (ViewGroup) rootView.findViewById(R.id.program_wrap);
        }
    }
}
