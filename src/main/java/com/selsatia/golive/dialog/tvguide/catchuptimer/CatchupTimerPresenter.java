/*
 * Holds the channel, program and event response behind the catchup timer dialog, fills the view
 * from them and runs a countdown to the event's availability time. The data comes from the dialog
 * arguments or, if present, from saved state, and saveInstanceState writes it back under the same
 * keys. Each timer tick shows the minutes and seconds left and posts itself again one second
 * later. When nothing is left, the tick asks the view to open the full-screen player and then
 * dismiss. The current time, handler and event item come from small methods of their own instead
 * of being read directly.
 */
package com.selsatia.golive.dialog.tvguide.catchuptimer;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;

import com.selsatia.golive.App;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.data.model.EpgEventResponse;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.mvp.BasePresenter;
import com.selsatia.golive.ui.epg.model.DateTitleType;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;
import com.selsatia.golive.ui.epg.util.EpgUtil;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

class CatchupTimerPresenter extends BasePresenter<CatchupTimerView> {

    private static final String TAG = "CatchupTimerPresenter";

    /**
     * The dialog's newInstance uses the same keys for the arguments, and saveInstanceState uses
     * them for the saved state.
     */
    static String KEY_ARG_CHANNEL = "KEY_ARG_CHANNEL";
    static String KEY_ARG_PROGRAM = "KEY_ARG_PROGRAM";
    static String KEY_ARG_EVENT_RESPONSE = "KEY_ARG_EVENT_RESPONSE";

    EpgItemChannel channel;
    EpgItemProgram program;
    EpgEventResponse eventResponse;

    /**
     * Created without a Looper, so it posts to the thread that built the presenter (the dialog's
     * onCreate). Timer ticks therefore run on that thread and can update views.
     */
    Handler handler = new Handler();

    CatchupTimerPresenter(CatchupTimerView view) {
        super(view);
    }

    /**
     * A null or empty bundle leaves the fields unchanged.
     */
    void checkDialogArguments(Bundle arguments) {
        if (arguments != null && !arguments.isEmpty()) {
            channel = (EpgItemChannel) arguments.getSerializable(KEY_ARG_CHANNEL);
            program = (EpgItemProgram) arguments.getSerializable(KEY_ARG_PROGRAM);
            eventResponse = (EpgEventResponse) arguments.getSerializable(KEY_ARG_EVENT_RESPONSE);
        }
    }

    /**
     * A null or empty saved state keeps the values taken from the arguments.
     */
    void checkSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            channel = (EpgItemChannel) savedInstanceState.getSerializable(KEY_ARG_CHANNEL);
            program = (EpgItemProgram) savedInstanceState.getSerializable(KEY_ARG_PROGRAM);
            eventResponse = (EpgEventResponse) savedInstanceState.getSerializable(KEY_ARG_EVENT_RESPONSE);
        }
    }

    Bundle saveInstanceState(@NonNull Bundle outState) {
        outState.putSerializable(KEY_ARG_CHANNEL, channel);
        outState.putSerializable(KEY_ARG_PROGRAM, program);
        outState.putSerializable(KEY_ARG_EVENT_RESPONSE, eventResponse);
        return outState;
    }

    void configureDialog() {
        setDialogText();
        // program and eventResponse are dereferenced without checks, so one of the two readers
        // above must have set them.
        getMvpView().setPreviewImageUrl(eventResponse.getPreviewUrl());
    }

    void setDialogText() {
        getMvpView().setTitle(program.getTitle());
        String subTextInfo = createSubtitle(program.getStartMillis(), program.getEndMillis());
        getMvpView().setSubtitle(subTextInfo);
        // A null or empty description hides the view with GONE, so it takes no space.
        if (eventResponse.getDescription() != null && !eventResponse.getDescription().isEmpty()) {
            getMvpView().setDescriptionVisibility(View.VISIBLE);
            getMvpView().setDescription(eventResponse.getDescription());
        } else {
            getMvpView().setDescriptionVisibility(View.GONE);
        }
    }

    String createSubtitle(long startTimeMillis, long endTimeMillis) {
        String date = getDate(startTimeMillis, System.currentTimeMillis());
        String from = getMvpView().getFormattedTime(startTimeMillis);
        String to = getMvpView().getFormattedTime(endTimeMillis);
        // The result is the date label, a comma, then the start and end times joined by " - ".
        return String.format(Locale.US, "%s, %s - %s", date, from, to);
    }

    /**
     * Both times are cut to their local midnight before comparing. e.g. now on the 5th and start
     * on the 6th are one calendar day apart, so TOMORROW; two days or more is OTHER.
     */
    String getDate(long startTimeMillis, long currentTimeMillis) {
        long day = TimeUnit.DAYS.toMillis(1);

        // "start" is midnight of the current day and "head" is midnight of the event's day.
        long start = new DateTime(currentTimeMillis)
                .withTime(0, 0, 0, 0).getMillis();
        long head = new DateTime(startTimeMillis)
                .withTime(0, 0, 0, 0).getMillis();
        // Whole calendar days, so a day shortened or lengthened by a clock change still counts as one.
        long dayDistance = Math.abs(Days.daysBetween(new LocalDate(start),
                new LocalDate(head)).getDays()) * day;
        DateTitleType dateType;

        if (dayDistance < day) {
            dateType = DateTitleType.TODAY;
        } else if (dayDistance < day * 2) {
            // The distance is absolute, so direction comes from comparing the two midnights: an
            // event day later than today means TOMORROW.
            if (start < head) {
                dateType = DateTitleType.TOMORROW;
            } else {
                dateType = DateTitleType.YESTERDAY;
            }
        } else {
            dateType = DateTitleType.OTHER;
        }

        return getMvpView().getFormattedDate(dateType, startTimeMillis);
    }

    void onCloseViewClick() {
        getMvpView().dismissView();
    }

    void startTimer() {
        getHandler().post(updateTimerTask);
    }

    void stopTimer() {
        getHandler().removeCallbacks(updateTimerTask);
    }

    /**
     * The same Runnable instance is posted and removed, which lets stopTimer cancel a pending
     * tick.
     */
    Runnable updateTimerTask = new Runnable() {
        @Override
        public void run() {
            updateTimer();
        }
    };

    void updateTimer() {
        long availabilityTimeMills = eventResponse.getAvailabilityTime().getTime();

        // Integer division drops the remainder: 125,900 ms left gives 125 s, shown as 2 min 5 s. A
        // result of -1,500 ms gives -1 s, which is shown once before playback starts.
        long secondsLeft = (availabilityTimeMills - getCurrentTime()) / 1000L;
        int minutes = (int) secondsLeft / 60;
        int seconds = (int) secondsLeft % 60;
        getMvpView().setStartEventDescription(minutes, seconds);

        // At zero or below the task is not posted again, so the countdown ends with one launch.
        if (secondsLeft <= 0) {
            startFullScreenPlayback();
        } else {
            getHandler().postDelayed(updateTimerTask, 1000L);
        }
    }

    void startFullScreenPlayback() {
        EventItem eventItem = getEventItem(channel, program, eventResponse);
        Settings settings = Settings.getInstance(App.getContext());
        // The player is started before the dialog is dismissed.
        getMvpView().goToCatchupFullscreen(eventItem, settings);
        getMvpView().dismissView();
    }

    EventItem getEventItem(@NonNull EpgItemChannel channel, @NonNull EpgItemProgram program,
                           @NonNull EpgEventResponse eventResponse) {
        return EpgUtil.getEventItem(channel, program, eventResponse);
    }

    long getCurrentTime() {
        return System.currentTimeMillis();
    }

    Handler getHandler() {
        return handler;
    }
}
