/*
 * Decides what the event info dialog shows and does, acting only through the TvGuideEventInfoView
 * interface. Channel, program, event response, dialog type and preview flag are read first from
 * the fragment arguments and then from saved state, and are written back under the same keys. They
 * must be set before initDialogConfiguration picks one of three layouts by type. Click handlers
 * compare a time passed in by the caller with the program's start, end and expiration times to
 * choose live play, catchup play or an error. Reminder changes update the program flag, the alarm
 * and the database, then notify the parent callback so the guide redraws.
 */
package com.selsatia.golive.dialog.tvguide.eventinfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.selsatia.golive.App;
import com.selsatia.golive.R;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.data.model.EpgEventResponse;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.mvp.BasePresenter;
import com.selsatia.golive.ui.epg.model.DateTitleType;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;
import com.selsatia.golive.ui.epg.util.EpgUtil;
import com.selsatia.golive.utils.EpgReminderManager;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

class TvGuideEventInfoPresenter extends BasePresenter<TvGuideEventInfoView> {
    private static final String TAG = "TvGuideEventInfoPresenter";
    /**
     * Keys shared by the dialog's newInstance, argument parsing and saved state, so all three must
     * use the same names.
     */
    static String KEY_ARG_CHANNEL = "KEY_ARG_CHANNEL";
    static String KEY_ARG_PROGRAM = "KEY_ARG_PROGRAM";
    static String KEY_ARG_EVENT_RESPONSE = "KEY_ARG_EVENT_RESPONSE";
    static String KEY_ARG_DIALOG_TYPE = "KEY_ARG_DIALOG_TYPE";
    static String KEY_ARG_IS_USE_PREVIEW_LOADER = "KEY_ARG_IS_USE_PREVIEW_LOADER";

    EpgItemChannel channel;
    EpgItemProgram program;
    EpgEventResponse eventResponse;
    int dialogType;
    TvGuideEventInfoDialog.TvGuideEventInfoDialogCallback callback;
    boolean isUsePreviewLoader;
    /**
     * Owns scheduling, cancelling and storing reminders for this presenter.
     */
    EpgReminderManager reminderManager = new EpgReminderManager();

    TvGuideEventInfoPresenter(TvGuideEventInfoView mvpView) {
        super(mvpView);
    }

    void setDialogCallback(TvGuideEventInfoDialog.TvGuideEventInfoDialogCallback callback) {
        this.callback = callback;
    }

    void checkDialogArguments(Bundle bundle) {
        // A null or empty bundle leaves the fields as they are. A missing type reads as 0, which
        // is TYPE_UNAVAILABLE_FOR_PLAY, and a missing flag reads as false.
        if (bundle != null && !bundle.isEmpty()) {
            channel = (EpgItemChannel) bundle.getSerializable(KEY_ARG_CHANNEL);
            program = (EpgItemProgram) bundle.getSerializable(KEY_ARG_PROGRAM);
            eventResponse = (EpgEventResponse) bundle.getSerializable(KEY_ARG_EVENT_RESPONSE);
            dialogType = bundle.getInt(KEY_ARG_DIALOG_TYPE);
            isUsePreviewLoader = bundle.getBoolean(KEY_ARG_IS_USE_PREVIEW_LOADER);
        }
    }

    void checkSavedInstanceState(Bundle bundle) {
        // On first creation the saved state is null, so the argument values stay.
        if (bundle != null && !bundle.isEmpty()) {
            channel = (EpgItemChannel) bundle.getSerializable(KEY_ARG_CHANNEL);
            program = (EpgItemProgram) bundle.getSerializable(KEY_ARG_PROGRAM);
            eventResponse = (EpgEventResponse) bundle.getSerializable(KEY_ARG_EVENT_RESPONSE);
            dialogType = bundle.getInt(KEY_ARG_DIALOG_TYPE);
            isUsePreviewLoader = bundle.getBoolean(KEY_ARG_IS_USE_PREVIEW_LOADER);
        }
    }

    Bundle saveInstanceState(@NonNull Bundle bundle) {
        bundle.putSerializable(KEY_ARG_CHANNEL, channel);
        bundle.putSerializable(KEY_ARG_PROGRAM, program);
        bundle.putSerializable(KEY_ARG_EVENT_RESPONSE, eventResponse);
        bundle.putInt(KEY_ARG_DIALOG_TYPE, dialogType);
        bundle.putBoolean(KEY_ARG_IS_USE_PREVIEW_LOADER, isUsePreviewLoader);
        return bundle;
    }

    /**
     * Needs the fields loaded by checkDialogArguments; an unknown type throws instead of showing a
     * half-configured dialog.
     */
    void initDialogConfiguration() {
        switch (dialogType) {
            case TvGuideEventInfoDialog.TYPE_AVAILABLE_FOR_PLAY:
                configureAvailableForPlayDialog();
                break;
            case TvGuideEventInfoDialog.TYPE_UNAVAILABLE_FOR_PLAY:
                configureUnavailableForPlayDialog();
                break;
            case TvGuideEventInfoDialog.TYPE_FUTURE:
                configureFutureDialog();
                break;
            default:
                throw new IllegalArgumentException("Unavailable dialog type is requested");
        }
    }

    /**
     * Shows the preview image under a cover with the unavailable icon, and no play or reminder
     * button.
     */
    private void configureUnavailableForPlayDialog() {
        setDialogText();
        getMvpView().setImageContainerVisibility(View.VISIBLE);
        getMvpView().setPreviewImageUrl(eventResponse.getPreviewUrl());
        getMvpView().setUnavailableVideoCoverVisibility(View.VISIBLE);
        getMvpView().setUnavailableVideoIconVisibility(View.VISIBLE);
        getMvpView().setPlayBtnIconVisibility(View.GONE);
        getMvpView().setRemindMeBtnVisibility(View.GONE);
        getMvpView().requestFocusByDescription();
    }

    private void configureAvailableForPlayDialog() {
        setDialogText();
        getMvpView().setImageContainerVisibility(View.VISIBLE);
        // The flag from newInstance decides whether the image comes from the hosting activity by
        // channel id or from the event's URL.
        if (isUsePreviewLoader) {
            getMvpView().loadPreviewImage(channel.getId());
        } else {
            getMvpView().setPreviewImageUrl(eventResponse.getPreviewUrl());
        }
        getMvpView().setUnavailableVideoCoverVisibility(View.GONE);
        getMvpView().setUnavailableVideoIconVisibility(View.GONE);
        getMvpView().setPlayBtnIconVisibility(View.VISIBLE);
        getMvpView().setRemindMeBtnVisibility(View.GONE);
        getMvpView().requestFocusByPlayBtn();
    }

    private void configureFutureDialog() {
        setDialogText();
        getMvpView().setImageContainerVisibility(View.GONE);
        getMvpView().setUnavailableVideoCoverVisibility(View.GONE);
        getMvpView().setUnavailableVideoIconVisibility(View.GONE);
        getMvpView().setPlayBtnIconVisibility(View.GONE);
        // Dongles never show the reminder button, although the label below is still set.
        if (App.isTvDongle()) {
            getMvpView().setRemindMeBtnVisibility(View.GONE);
        } else {
            getMvpView().setRemindMeBtnVisibility(View.VISIBLE);
        }
        // The label follows the program's reminder flag; the dialog's onClick reads this label
        // back to decide between subscribing and unsubscribing.
        if (program.isHasReminder()) {
            getMvpView().setRemindMeBtnText(R.string.epg_event_info_dialog_remove_reminder);
        } else {
            getMvpView().setRemindMeBtnText(R.string.epg_event_info_dialog_remind_me);
        }
        getMvpView().requestFocusByDescription();
    }

    private void setDialogText() {
        getMvpView().setTitle(program.getTitle());
        String dateAndTime = createSubtitle(program.getStartMillis(), program.getEndMillis());
        getMvpView().setSubtitle(dateAndTime);
        // A null or empty description hides the view instead of leaving an empty block.
        if (eventResponse.getDescription() == null || eventResponse.getDescription().isEmpty()) {
            getMvpView().setDescriptionVisibility(View.GONE);
        } else {
            getMvpView().setDescriptionVisibility(View.VISIBLE);
            getMvpView().setDescription(eventResponse.getDescription());
        }
    }

    /**
     * Builds text such as "Today, 20:00 - 21:00"; the time parts depend on the view's formatter,
     * and Locale.US only fixes the pattern formatting.
     */
    String createSubtitle(long startTimeMillis, long endTimeMillis) {
        String date = getDate(startTimeMillis, System.currentTimeMillis());
        String startTime = getMvpView().getFormattedTime(startTimeMillis);
        String endTime = getMvpView().getFormattedTime(endTimeMillis);
        return String.format(Locale.US, "%s, %s - %s", date, startTime, endTime);
    }

    String getDate(long timeInMillis, long currentTimeInMillis) {
        DateTitleType dateType;
        final long DAY = TimeUnit.DAYS.toMillis(1);
        // Both times are cut to midnight in the default time zone, and the whole-day gap becomes a
        // positive count in milliseconds. Example: now Monday 23:00 and the program on Tuesday
        // 01:00 are 1 day apart, and the earlier "now" gives TOMORROW. A Sunday program gives
        // YESTERDAY, the same day gives TODAY, and a gap of 2 or more days gives OTHER.
        long fromTimeUtcMillis = new DateTime(currentTimeInMillis)
                .withTime(0, 0, 0, 0).getMillis();
        long toTimeUtcMillis = new DateTime(timeInMillis)
                .withTime(0, 0, 0, 0).getMillis();
        long dayDifference = Math.abs(Days.daysBetween(new LocalDate(fromTimeUtcMillis),
                new LocalDate(toTimeUtcMillis)).getDays()) * DAY;

        if (dayDifference < DAY) {
            dateType = DateTitleType.TODAY;
        } else if (dayDifference < DAY * 2) {
            if (fromTimeUtcMillis < toTimeUtcMillis) {
                dateType = DateTitleType.TOMORROW;
            } else {
                dateType = DateTitleType.YESTERDAY;
            }
        } else {
            dateType = DateTitleType.OTHER;
        }
        return getMvpView().getFormattedDate(dateType, timeInMillis);
    }

    void onCloseViewClick() {
        getMvpView().dismissView();
    }

    void onPlayBtnClick(long currentTime) {
        // Live play only strictly between start and end. Example: start 1000, end 2000, expiration
        // 5000: time 1500 plays live, 1000 and 2500 play catchup, and 6000 shows the
        // no-longer-available error.
        if (program.getStartMillis() < currentTime && currentTime < program.getEndMillis()) {
            getMvpView().goToLiveFullscreen(channel.getId(), Settings.getInstance(App.getContext()));
        } else if (currentTime < program.getExpirationTimeMills()) {
            EventItem eventItem = getEventItem(channel, program, eventResponse);
            getMvpView().goToCatchupFullscreen(eventItem, Settings.getInstance(App.getContext()));
        } else {
            getMvpView().showErrorDialog(com.selsatia.golive.model.Error.Codes.EVENT_NO_LONGER_AVAILABLE);
        }
        // Closes the info dialog in every branch, after the player or error dialog has been
        // requested.
        getMvpView().dismissView();
    }

    EventItem getEventItem(@NonNull EpgItemChannel channel, @NonNull EpgItemProgram program, @NonNull EpgEventResponse eventResponse) {
        return EpgUtil.getEventItem(channel, program, eventResponse);
    }

    void onRemindMeBtnClick(Context context, TvGuideEventInfoDialog.RemindMeBtnState state, long currentTime) {
        switch (state) {
            case REMIND_ME:
                // Reminders can be added or removed only before the program starts; otherwise an
                // error is shown and the guide is still refreshed so it matches the program's
                // state.
                if (currentTime < program.getStartMillis()) {
                    createReminder(context);
                } else {
                    getMvpView().showErrorDialog(com.selsatia.golive.model.Error.Codes.TV_GUIDE_CAN_NOT_SET_REMINDER);
                    updateEpgGrid();
                }
                break;
            case UNSUBSCRIBE:
                if (currentTime < program.getStartMillis()) {
                    removeReminder(context);
                } else {
                    getMvpView().showErrorDialog(com.selsatia.golive.model.Error.Codes.TV_GUIDE_CAN_NOT_UNSUBSCRIBE);
                    updateEpgGrid();
                }
                break;
        }

    }

    private void createReminder(Context context) {
        // Sets the flag and switches the label first, so the next click on the button means
        // unsubscribe.
        program.setReminder(true);
        getMvpView().setRemindMeBtnText(R.string.epg_event_info_dialog_remove_reminder);
        Intent intent = reminderManager.createReminderBroadcastIntent(context, channel, program);
        // The alarm is scheduled for the program's start time, and the reminder is also saved to
        // the database.
        reminderManager.setReminder(context, intent, program.getStartMillis());
        reminderManager.saveReminderToDb(context, channel, program);
        updateEpgGrid();
    }

    private void removeReminder(Context context) {
        program.setReminder(false);
        getMvpView().setRemindMeBtnText(R.string.epg_event_info_dialog_remind_me);
        // Builds the intent the same way createReminder does, then cancels it and deletes the
        // stored reminder.
        Intent intent = reminderManager.createReminderBroadcastIntent(context, channel, program);
        reminderManager.cancelReminder(context, intent);
        reminderManager.removeReminderFromDb(context, channel, program);
        updateEpgGrid();
    }

    void updateEpgGrid() {
        // The callback is null when the dialog has no parent fragment; then no guide refresh
        // happens.
        if (callback != null) {
            callback.updateProgramReminder(channel, program);
            callback.updateUi();
        }
    }
}
