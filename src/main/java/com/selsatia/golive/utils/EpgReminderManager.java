/*
 * Schedules, cancels and stores reminders for EPG programs, and marks the programs that already
 * have one. A reminder is a broadcast intent to EpgEventReminderReceiver: its data URI carries the
 * channel id and the start and end times, and an extra carries the title. setReminder arms an
 * exact alarm for that intent, cancelReminder removes the alarm when given an equal intent, and
 * the Db methods keep DbHelper in step. The receiver checks the URI and extras with the static
 * validators before reading values with the static getters.
 */
package com.selsatia.golive.utils;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.selsatia.golive.broadcast.EpgEventReminderReceiver;
import com.selsatia.golive.data.db.DbHelper;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.ui.epg.model.Epg;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;

import java.util.List;

public class EpgReminderManager {

    public static final String ACTION_FIRE_EVENT_REMINDER = "com.selsatia.golive.ACTION_FIRE_EVENT_REMINDER";
    private static final String PARAM_CHANNEL_ID_KEY = "channel_id";
    private static final String PARAM_EVENT_START_TIME_KEY = "start_time";
    private static final String PARAM_EVENT_END_TIME_KEY = "end_time";
    private static final String EXTRA_EVENT_TITLE_KEY = "EXTRA_EVENT_TITLE_KEY";
    /**
     * isValidReminderIntentData checks this scheme, authority and path; the query parameters are
     * appended separately for each reminder.
     */
    private static final Uri REMINDER_URI = new Uri.Builder()
            .scheme("content")
            .authority("tv.prabhu.golive")
            .path("reminder").build();

    @NonNull
    public Intent createReminderBroadcastIntent(final Context context, @NonNull final EpgItemChannel channel,
                                                @NonNull final EpgItemProgram program) {
        // Pending intents match on action, data and component but not on extras, so the channel
        // and times in the URI tell reminders apart. Rebuilding this intent for the same program
        // later lets cancelReminder find its alarm, since both use request code 0.
        final Intent intent = new Intent(context, EpgEventReminderReceiver.class);
        final Uri intentData = REMINDER_URI.buildUpon()
            .appendQueryParameter(PARAM_CHANNEL_ID_KEY, String.valueOf(channel.getId()))
            .appendQueryParameter(PARAM_EVENT_START_TIME_KEY, String.valueOf(program.getStartMillis()))
            .appendQueryParameter(PARAM_EVENT_END_TIME_KEY, String.valueOf(program.getEndMillis()))
            .build();
        intent.setAction(ACTION_FIRE_EVENT_REMINDER);
        intent.setData(intentData);
        intent.putExtra(EXTRA_EVENT_TITLE_KEY, program.getTitle());
        return intent;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setReminder(final Context context,
                            final Intent startBroadcastIntent,
                            final long triggerAtMillis) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent reminderPI = PendingIntent.getBroadcast(context, 0, startBroadcastIntent, 0);
        if (alarmManager == null) {
            Log.logCrashlyticsException(new IllegalArgumentException("alarmManager is null"));
            return;
        }

        if (reminderPI == null) {
            Log.logCrashlyticsException(new IllegalArgumentException("startBroadcastIntent is null"));
            return;
        }

        // RTC_WAKEUP takes wall-clock millis and wakes the device; from M on, the idle-allowing
        // variant also fires during Doze.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // set exact moment of time event starts
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, reminderPI);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, reminderPI);
        }
    }

    public void cancelReminder(@NonNull final Context context,
                                                @NonNull final Intent startBroadcastIntent) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent reminderPI = PendingIntent.getBroadcast(context, 0, startBroadcastIntent, 0);
        if (alarmManager == null) {
            Log.logCrashlyticsException(new IllegalArgumentException("alarmManager is null"));
            return;
        }

        if (reminderPI == null) {
            Log.logCrashlyticsException(new IllegalArgumentException("startBroadcastIntent is null"));
            return;
        }

        alarmManager.cancel(reminderPI);
    }

    /**
     * removeReminderFromDb deletes by channel id, start and end, so pass it the same program
     * values that were saved.
     */
    public void saveReminderToDb(final Context context, final EpgItemChannel channel, final EpgItemProgram program) {
        final DbHelper dbHelper = DbHelper.getInstance(context);
        dbHelper.putReminderSync(channel.getId(), program.getTitle(), program.getStartMillis(), program.getEndMillis());
    }

    public void removeReminderFromDb(final Context context, final EpgItemChannel channel, final EpgItemProgram program) {
        final DbHelper dbHelper = DbHelper.getInstance(context);
        dbHelper.deleteReminderSync(channel.getId(), program.getStartMillis(), program.getEndMillis());
    }

    /**
     * True only if all three query parameters are present and the scheme, authority and path equal
     * REMINDER_URI. Call this before the getters below, which throw NumberFormatException on a
     * missing or non-numeric value.
     */
    public static boolean isValidReminderIntentData(final Uri data) {
        final boolean containsQueryParams = data.getQueryParameterNames().contains(PARAM_CHANNEL_ID_KEY) &&
                data.getQueryParameterNames().contains(PARAM_EVENT_START_TIME_KEY) &&
                data.getQueryParameterNames().contains(PARAM_EVENT_END_TIME_KEY);
        final boolean isEqualUri = data.getScheme().equals(REMINDER_URI.getScheme()) &&
                data.getAuthority().equals(REMINDER_URI.getAuthority()) &&
                data.getPath().equals(REMINDER_URI.getPath());
        return isEqualUri && containsQueryParams;
    }

    public static int getChannelId(@NonNull final Uri data) {
        return Integer.parseInt(data.getQueryParameter(PARAM_CHANNEL_ID_KEY));
    }

    public static long getStartEventTime(@NonNull final Uri data) {
        return Long.parseLong(data.getQueryParameter(PARAM_EVENT_START_TIME_KEY));
    }

    public static long getEndEventTime(@NonNull final Uri data) {
        return Long.parseLong(data.getQueryParameter(PARAM_EVENT_END_TIME_KEY));
    }

    /**
     * A missing bundle or title key is reported to Crashlytics as well as returning false.
     */
    public static boolean isValidReminderIntentExtra(final Bundle extras) {
        final boolean isValidReminderIntentExtras = extras != null && extras.containsKey(EXTRA_EVENT_TITLE_KEY);
        if (!isValidReminderIntentExtras) {
            Log.logCrashlyticsException(new IllegalArgumentException("Reminder intent extras is not valid"));
        }
        return isValidReminderIntentExtras;
    }

    public static String getTitleFromIntentExtra(final Bundle extras) {
        return extras.getString(EXTRA_EVENT_TITLE_KEY);
    }

    /**
     * The Epg channel and program lists are parallel: getPrograms().get(i) holds the programs of
     * getChannels().get(i).
     */
    public static void setReminders(@NonNull final Context context, @Nullable final Epg iptvEpg) {
        if (iptvEpg == null) {
            return;
        }
        final DbHelper dbHelper = DbHelper.getInstance(context);
        for (int i = 0; i < iptvEpg.getChannels().size(); i++) {
            final List<Long> dbReminders = dbHelper.getSortedReminderProgramsStartTimeSync(iptvEpg.getChannels().get(i).getId());
            final List<EpgItemProgram> currentProgramList = iptvEpg.getPrograms().get(i);
            // Reminder start times arrive sorted, so the scan resumes from the last matched
            // program instead of index 0; this relies on each channel's programs being in time
            // order. A program matches when start <= reminder < end. Example: with programs
            // [100,200) and [200,300) and reminders 150 and 250, 150 marks index 0, and 250 is
            // then scanned from 0 and marks index 1. A reminder that fits no program scans to the
            // end and leaves the position unchanged.
            int currentPosition = 0;
            for (Long dbReminder : dbReminders) {
                for (int j = currentPosition; j < currentProgramList.size(); j++) {
                    final EpgItemProgram epgProgram = currentProgramList.get(j);
                    if (epgProgram.getEndMillis() > dbReminder && epgProgram.getStartMillis() <= dbReminder) {
                        epgProgram.setReminder(true);
                        currentPosition = j;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Each event is marked if any stored reminder for its channel falls in [start, stop); the loop
     * breaks at the first hit because one hit is enough.
     */
    public static void setReminders(@NonNull final Context context, @NonNull final List<EventItem> recentProgramList) {
        final DbHelper dbHelper = DbHelper.getInstance(context);
        for (int i = 0; i < recentProgramList.size(); i++) {
            final List<Long> dbReminders = dbHelper.getSortedReminderProgramsStartTimeSync(recentProgramList.get(i).getChannelId());
            for (Long dbReminder : dbReminders) {
                final EventItem eventItem = recentProgramList.get(i);
                if (eventItem.getStop().getTime() > dbReminder && eventItem.getStart().getTime() <= dbReminder) {
                    eventItem.setReminder(true);
                    break;
                }
            }
        }
    }
}
