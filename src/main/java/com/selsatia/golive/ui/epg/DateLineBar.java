package com.selsatia.golive.ui.epg;

import android.content.Context;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selsatia.golive.R;
import com.selsatia.golive.ui.epg.model.DateTitleType;
import com.selsatia.golive.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * Custom view which is used for displaying the date line of the Epg screen.
 *
 */
public class DateLineBar extends FrameLayout implements View.OnClickListener {

    public interface EpgControl {
        void scrollToTime(long millis);
    }

    private static final String TAG = DateLineBar.class.getCanonicalName();

    /**
     * A fixed 24-hour span, used for the arrow steps and for scaling whole-day distances.
     */
    private final long DAY_MS = TimeUnit.DAYS.toMillis(1);

    private SimpleDateFormat dateFormat;
    private TextView dateTitle;
    private View arrowLeftBtn;
    private View arrowRightBtn;
    private String textToday;
    private String textYesterday;
    private String textTomorrow;

    private long currentCenterTimeMs;
    private EpgControl epgControl;

    public void setEpgControl(EpgControl epgControl) {
        this.epgControl = epgControl;
    }

    public DateLineBar(Context context) {
        super(context);
        init(context);
    }

    public DateLineBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DateLineBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        // inflate the layout
        View rootView = LayoutInflater.from(context).inflate(R.layout.epg_item_date_line_bar, this, true);
        dateTitle = (TextView) rootView.findViewById(R.id.epg_date_text);
        arrowLeftBtn = rootView.findViewById(R.id.epg_date_arrow_left);
        arrowLeftBtn.setOnClickListener(this);
        arrowRightBtn = rootView.findViewById(R.id.epg_date_arrow_right);
        arrowRightBtn.setOnClickListener(this);

        // 0 puts the stored center on 1 January 1970, so the first real setTimeRange() always
        // falls on another day and sets the label.
        currentCenterTimeMs = 0;
        textToday = getResources().getString(R.string.epg_date_text_today);
        textYesterday = getResources().getString(R.string.epg_date_text_yesterday);
        textTomorrow = getResources().getString(R.string.epg_date_text_tomorrow);
        dateFormat = (SimpleDateFormat) DateFormat.getDateFormat(context);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.epg_date_arrow_left:
                // The arrows step exactly one day from the current center time, not to a midnight.
                // Nothing happens beyond a log if epgControl is unset.
                rewindEpgTo(currentCenterTimeMs - DAY_MS);
                break;
            case R.id.epg_date_arrow_right:
                rewindEpgTo(currentCenterTimeMs + DAY_MS);
                break;
        }
    }

    public View getArrowLeftBtn() {
        return arrowLeftBtn;
    }

    public View getArrowRightBtn() {
        return arrowRightBtn;
    }

    /**
     * Rewinds Epg to a given moment in time.
     *
     * @param time - any moment in time
     */
    private void rewindEpgTo(long time) {
        if (epgControl != null) {
            epgControl.scrollToTime(time);
        } else {
            Log.e(TAG, "rewindEpgTo() failed: epgControl is null");
        }
    }

    /**
     * Resets currentCenterTimeMs to 0 so that the label is refreshed
     * on the next setTimeRange() call.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        currentCenterTimeMs = 0;
    }

    protected void setTextLabel(DateTitleType type) {
        Log.d(TAG, "setTextLabel: " + type);
        switch (type) {
            case TODAY:
                dateTitle.setText(textToday);
                break;
            case YESTERDAY:
                dateTitle.setText(textYesterday);
                break;
            case TOMORROW:
                dateTitle.setText(textTomorrow);
                break;
            case OTHER:
                // OTHER formats currentCenterTimeMs, so the field must already hold the new center
                // before this is called.
                String dateAsText = dateFormat.format(new Date(currentCenterTimeMs));
                dateTitle.setText(dateAsText);
                break;
        }
    }

    /**
     * Also called from init() during construction, so an override runs before any subclass fields
     * are initialised.
     */
    protected long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Syncs the date line bar with the given time range which is represented
     * by its starting point (epgStartTimeMs) and an end point (epgEndTimeMs).
     *
     */
    public void setTimeRange(long epgStartTimeMs, long epgEndTimeMs) {
        // check whether the passed arguments are fine
        if (epgStartTimeMs == Long.MAX_VALUE || epgEndTimeMs == Long.MIN_VALUE) {
            // Long.MAX_VALUE as the start or Long.MIN_VALUE as the end marks an empty range and is
            // ignored. Other ranges are not checked.
            Log.w(TAG, "setTimeRange(..) failed: illegal arguments have been passed");
            return;
        }

        // calculate currentCenterLine
        long centerTimeMs = epgStartTimeMs + (epgEndTimeMs - epgStartTimeMs)/2;

        // Same local day as before: the center is stored but the label is not recomputed.
        if (new LocalDate(centerTimeMs).equals(new LocalDate(currentCenterTimeMs))) {
            // same day, the label stays as it is
            currentCenterTimeMs = centerTimeMs;
            return;
        }

        currentCenterTimeMs = centerTimeMs;

        // normalize received value to midnight
        long currentCenterTimeMidnightMs = new DateTime(centerTimeMs).withTime(0, 0, 0, 0).getMillis();
        long nowTimeMidnightMs = new DateTime(getCurrentTime()).withTime(0, 0, 0, 0).getMillis();

        // Both times are normalised to local midnight first. Example: today's midnight and
        // tomorrow's midnight differ by one day, which falls in the second branch, giving
        // TOMORROW.
        long absDeltaTime = Math.abs(Days.daysBetween(new LocalDate(nowTimeMidnightMs),
                new LocalDate(currentCenterTimeMidnightMs)).getDays()) * DAY_MS;

        if (absDeltaTime < DAY_MS) {
            setTextLabel(DateTitleType.TODAY);
        } else if (absDeltaTime < DAY_MS * 2) {
            // is yesterday or tomorrow
            if (nowTimeMidnightMs < currentCenterTimeMidnightMs) {
                setTextLabel(DateTitleType.TOMORROW);
            } else {
                setTextLabel(DateTitleType.YESTERDAY);
            }
        } else {
            setTextLabel(DateTitleType.OTHER);
        }
    }
}
