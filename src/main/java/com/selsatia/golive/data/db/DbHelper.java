/*
 * Manages one app-wide SQLite database that holds reminders and a per-channel EPG cache, through a
 * lazily built helper. Reminders go in through putReminderSync, are read by channel or all at
 * once, and are removed singly or when their end time has passed. A channel's EPG is written by
 * putChannelEpg as one channel row plus its program rows. getCachedEpg reads it back only while
 * the channel row's expiration time is still ahead of the given time. clearCachedEpg deletes
 * expired channel rows first and then uses the ids it deleted to remove those channels' programs,
 * so the two tables stay in step.
 */
package com.selsatia.golive.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.Pair;
import com.selsatia.golive.ui.epg.model.Epg;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;
import com.selsatia.golive.utils.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A single shared helper over "SelsatiaGoLive.db". It stores user reminders, which must be kept, and
 * an EPG cache, which can be dropped and fetched again.
 */
public class DbHelper extends SQLiteOpenHelper {
    private static final String TAG = DbHelper.class.getSimpleName();

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which
     * rebuilds the EPG tables empty and keeps the reminder rows.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "SelsatiaGoLive.db";

    /**
     * Volatile so that the unlocked null check in getInstance cannot see a helper that another
     * thread has not finished building.
     */
    private static volatile DbHelper instance;

    /**
     * Uses double-checked locking: only the first call builds the helper, and its context is the
     * one kept; the context given to every later call is ignored.
     */
    public static DbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DbHelper.class) {
                if (instance == null) {
                    instance = new DbHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * After this, the next getInstance call builds and opens a new helper.
     */
    public static void closeInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    private DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * IF NOT EXISTS lets onCreate run again from onUpgrade without failing on tables that are
     * already there, above all the reminder table, which is never dropped.
     */
    private static final String SQL_CREATE_REMINDER_ENTRIES_IF_NOT_EXISTS =
            "CREATE TABLE IF NOT EXISTS " + DbContract.ReminderTable.CREATE_TABLE_QUERY;

    private static final String SQL_CREATE_EPG_CHANNEL_ENTRIES_IF_NOT_EXISTS =
            "CREATE TABLE IF NOT EXISTS " + DbContract.EpgChannelTable.CREATE_TABLE_QUERY;

    private static final String SQL_CREATE_EPG_PROGRAM_ENTRIES_IF_NOT_EXISTS =
            "CREATE TABLE IF NOT EXISTS " + DbContract.EpgProgramTable.CREATE_TABLE_QUERY;

    /**
     * Only the two EPG tables have drop statements; reminder rows hold user choices and are not
     * rebuilt from the network.
     */
    private static final String SQL_DELETE_EPG_CHANNEL_ENTRIES =
            "DROP TABLE IF EXISTS " + DbContract.EpgChannelTable.TABLE_NAME;

    private static final String SQL_DELETE_EPG_PROGRAM_ENTRIES =
            "DROP TABLE IF EXISTS " + DbContract.EpgProgramTable.TABLE_NAME;

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "#onCreate");
        db.execSQL(SQL_CREATE_REMINDER_ENTRIES_IF_NOT_EXISTS);
        db.execSQL(SQL_CREATE_EPG_CHANNEL_ENTRIES_IF_NOT_EXISTS);
        db.execSQL(SQL_CREATE_EPG_PROGRAM_ENTRIES_IF_NOT_EXISTS);
        Log.d(TAG, "#onCreate completed");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "#onUpgrade");
        // Makes sure the reminder table exists before the EPG tables are dropped; the matching
        // statement inside onCreate then does nothing, so existing reminders keep their rows.
        db.execSQL(SQL_CREATE_REMINDER_ENTRIES_IF_NOT_EXISTS);
        db.execSQL(SQL_DELETE_EPG_CHANNEL_ENTRIES);
        db.execSQL(SQL_DELETE_EPG_PROGRAM_ENTRIES);
        // Re-creates the two EPG tables that were just dropped, empty.
        onCreate(db);
        Log.d(TAG, "#onUpgrade completed");
    }

    /**
     * Plain insert with no uniqueness check, so the same reminder saved twice gives two rows with
     * different _id values.
     */
    public void putReminderSync(int channelId, String eventTitle,
                                long eventStart, long eventEnd) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DbContract.ReminderTable.COLUMN_NAME_CHANNEL_ID, channelId);
        cv.put(DbContract.ReminderTable.COLUMN_NAME_EVENT_TITLE, eventTitle);
        cv.put(DbContract.ReminderTable.COLUMN_NAME_EVENT_START_TIME, eventStart);
        cv.put(DbContract.ReminderTable.COLUMN_NAME_EVENT_END_TIME, eventEnd);
        db.insert(DbContract.ReminderTable.TABLE_NAME, null, cv);
    }

    /**
     * Returns the start times of one channel's reminders, ascending, or an empty list when the
     * channel has none.
     */
    @NonNull
    public List<Long> getSortedReminderProgramsStartTimeSync(int channeId) {
        SQLiteDatabase db = getReadableDatabase();
        String selection = DbContract.ReminderTable.COLUMN_NAME_CHANNEL_ID + " = ?";
        String[] columns = new String[]{DbContract.ReminderTable.COLUMN_NAME_EVENT_START_TIME};
        String[] selectionArgs = {String.valueOf(channeId)};
        String sortOrder = DbContract.ReminderTable.COLUMN_NAME_EVENT_START_TIME + " ASC";

        Cursor cursor = db.query(DbContract.ReminderTable.TABLE_NAME, columns, selection,
                selectionArgs, null, null, sortOrder);
        List<Long> reminders = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            reminders.add(cursor.getLong(cursor.getColumnIndex(
                    DbContract.ReminderTable.COLUMN_NAME_EVENT_START_TIME)));
        }
        cursor.close();
        return reminders;
    }

    /**
     * Rebuilds each reminder row as a channel and program pair. The channel carries only its id,
     * with empty name and image URL. The program has id 0 and a null expiration time. The order of
     * the rows is not specified.
     */
    @NonNull
    public List<Pair<EpgItemChannel, EpgItemProgram>> getAllRemindersSync() {
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = new String[]{
                DbContract.ReminderTable.COLUMN_NAME_CHANNEL_ID,
                DbContract.ReminderTable.COLUMN_NAME_EVENT_TITLE,
                DbContract.ReminderTable.COLUMN_NAME_EVENT_START_TIME,
                DbContract.ReminderTable.COLUMN_NAME_EVENT_END_TIME
        };

        Cursor cursor = db.query(DbContract.ReminderTable.TABLE_NAME, columns, null,
                null, null, null, null);
        List<Pair<EpgItemChannel, EpgItemProgram>> reminders = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            int channelId = cursor.getInt(cursor.getColumnIndex(
                    DbContract.ReminderTable.COLUMN_NAME_CHANNEL_ID));
            EpgItemChannel channel = new EpgItemChannel(channelId, "", "");

            long eventStartTime = cursor.getLong(cursor.getColumnIndex(
                    DbContract.ReminderTable.COLUMN_NAME_EVENT_START_TIME));
            long eventEndTime = cursor.getLong(cursor.getColumnIndex(
                    DbContract.ReminderTable.COLUMN_NAME_EVENT_END_TIME));
            String eventTitle = cursor.getString(cursor.getColumnIndex(
                    DbContract.ReminderTable.COLUMN_NAME_EVENT_TITLE));
            EpgItemProgram program = new EpgItemProgram(0, new Date(eventStartTime),
                    new Date(eventEndTime), null, eventTitle);
            reminders.add(new Pair<>(channel, program));
        }
        cursor.close();
        return reminders;
    }

    /**
     * The comparison is strict: with currentTime 1000, a reminder ending at 999 is deleted and one
     * ending at 1000 is kept.
     */
    public void deleteExpiredReminders(long currentTime) {
        SQLiteDatabase db = getWritableDatabase();
        String selection = DbContract.ReminderTable.COLUMN_NAME_EVENT_END_TIME + " < ?";
        String[] selectionArgs = new String[]{String.valueOf(currentTime)};
        db.delete(DbContract.ReminderTable.TABLE_NAME, selection, selectionArgs);
    }

    /**
     * All three values must match, and every matching row is deleted, duplicates included.
     */
    public void deleteReminderSync(int channelId, long eventStart, long eventEnd) {
        SQLiteDatabase db = getWritableDatabase();
        String selection = DbContract.ReminderTable.COLUMN_NAME_CHANNEL_ID + "= ? and " +
                DbContract.ReminderTable.COLUMN_NAME_EVENT_START_TIME + "= ? and " +
                DbContract.ReminderTable.COLUMN_NAME_EVENT_END_TIME + "= ?";
        String[] selectionArgs = new String[]{String.valueOf(channelId),
                String.valueOf(eventStart), String.valueOf(eventEnd)};
        db.delete(DbContract.ReminderTable.TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Dropping and then re-creating leaves both EPG tables empty but present, so later reads and
     * writes still find them. Reminders are not touched.
     */
    public void dropEpgCache() {
        Log.d(TAG, "#dropEpgCache()");
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(SQL_DELETE_EPG_CHANNEL_ENTRIES);
        db.execSQL(SQL_DELETE_EPG_PROGRAM_ENTRIES);
        db.execSQL(SQL_CREATE_EPG_CHANNEL_ENTRIES_IF_NOT_EXISTS);
        db.execSQL(SQL_CREATE_EPG_PROGRAM_ENTRIES_IF_NOT_EXISTS);
    }

    /**
     * Only channels in the given list are checked; cached rows for any other channel stay.
     * Programs are deleted only for channels whose channel row was removed here.
     */
    public void clearCachedEpg(List<Channel> channels, long curTime) {
        Log.d(TAG, "#clearCachedEpg()");
        SQLiteDatabase db = getWritableDatabase();
        clearExpiredEpgPrograms(db, clearExpiredEpgChannels(db, channels, curTime));
    }

    /**
     * Deletes each listed channel's rows whose expiration time is at or before curTime. For
     * example, with curTime 1000 a row expiring at 1000 is deleted and one expiring at 1001 stays.
     * A channel id is returned when at least one row was deleted. An SQLiteException is logged and
     * the loop goes on, but that channel's id is not returned, so its programs are left in place.
     */
    private List<Integer> clearExpiredEpgChannels(SQLiteDatabase db, List<Channel> channels, long curTime) {

        Log.d(TAG, "#clearExpiredEpgChannels()");
        String where = DbContract.EpgChannelTable.COLUMN_NAME_CHANNEL_ID + "= ? and " +
                DbContract.EpgChannelTable.COLUMN_NAME_CHANNEL_EPG_EXPIRATION_TIME + "<= ?";

        List<Integer> cachedChannelsToClear = new ArrayList<>(channels.size());
        for (Channel channel : channels) {
            try {
                int deletedEntries = db.delete(DbContract.EpgChannelTable.TABLE_NAME, where,
                        new String[]{String.valueOf(channel.getId()),
                                String.valueOf(curTime)});
                if (deletedEntries != 0) {
                    cachedChannelsToClear.add(channel.getId());
                }
            } catch (SQLiteException e) {
                Log.e(TAG, "#clearExpiredEpgChannels()", e);
            }
        }
        return cachedChannelsToClear;
    }

    /**
     * Removes every program row of each given channel, whatever the programs' own expiration
     * times.
     */
    private void clearExpiredEpgPrograms(SQLiteDatabase db, List<Integer> cachedChannelsToClear) {
        Log.d(TAG, "#clearExpiredEpgPrograms()");
        String where = DbContract.EpgProgramTable.COLUMN_NAME_CHANNEL_ID + "= ?";
        for (Integer channelId : cachedChannelsToClear) {
            db.delete(DbContract.EpgProgramTable.TABLE_NAME, where,
                    new String[]{String.valueOf(channelId)});
        }
    }

    /**
     * Builds two lists in step: the program list at index i belongs to the channel at index i.
     * Only channels with an unexpired channel row are included.
     */
    public Epg getCachedEpg(List<Channel> actualChannels, long curTime) {
        Log.d(TAG, "#getCachedEpg()");
        SQLiteDatabase db = getWritableDatabase();
        List<EpgItemChannel> epgChannels = getEpgChannels(db, actualChannels, curTime);
        List<List<EpgItemProgram>> epgPrograms = new ArrayList<>();
        for (int i = 0; i < epgChannels.size(); i++) {
            // Runs one query per returned channel.
            List<EpgItemProgram> channelPrograms = getCachedChannelPrograms(db, epgChannels.get(i).getId());
            epgPrograms.add(channelPrograms);
        }
        return new Epg(epgChannels, epgPrograms);
    }

    /**
     * Rows come back in no fixed order. putChannelEpg only inserts, so a channel stored twice has
     * two channel rows and is returned twice here.
     */
    private List<EpgItemChannel> getEpgChannels(SQLiteDatabase db,
                                                List<Channel> actualChannels, long curTime) {
        Log.d(TAG, "#getEpgChannels()");
        String[] projection = {DbContract.EpgChannelTable.COLUMN_NAME_CHANNEL_ID,
                DbContract.EpgChannelTable.COLUMN_NAME_CHANNEL_NAME,
                DbContract.EpgChannelTable.COLUMN_NAME_IMAGE_URL};

        // The ids and curTime are numbers written straight into the SQL. For example, channels 3
        // and 7 with curTime 1000 give "channel_id IN (3, 7) AND epg_expiration_time>1000".
        // Because this check is strict and the clearing check is "<=", a row expiring exactly at
        // curTime is not returned and is cleared.
        String selection = DbContract.EpgChannelTable.COLUMN_NAME_CHANNEL_ID + " IN " +
                '(' + TextUtils.join(", ", toArray(actualChannels)) + ')' + " AND " +
                DbContract.EpgChannelTable.COLUMN_NAME_CHANNEL_EPG_EXPIRATION_TIME + ">" +
                curTime;

        Cursor cursor = db.query(DbContract.EpgChannelTable.TABLE_NAME, projection, selection,
                null, null, null, null);
        // The count sizes the list up front; one EpgItemChannel is added for each row.
        List<EpgItemChannel> channelsFromCache = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            int channelId = cursor.getInt(cursor.getColumnIndex(
                    DbContract.EpgChannelTable.COLUMN_NAME_CHANNEL_ID));
            String channelName = cursor.getString(cursor.getColumnIndex(
                    DbContract.EpgChannelTable.COLUMN_NAME_CHANNEL_NAME));
            String channelUrl = cursor.getString(cursor.getColumnIndex(
                    DbContract.EpgChannelTable.COLUMN_NAME_IMAGE_URL));
            channelsFromCache.add(new EpgItemChannel(channelId, channelName, channelUrl));
        }
        cursor.close();
        return channelsFromCache;
    }

    /**
     * Reads all cached programs of one channel in no specified order. Each stored millisecond
     * value is wrapped in a Date.
     */
    private List<EpgItemProgram> getCachedChannelPrograms(SQLiteDatabase db, int channelId) {
        Log.d(TAG, "#getCachedChannelPrograms()");
        String[] projection = {DbContract.EpgProgramTable.COLUMN_NAME_PROGRAM_ID,
                DbContract.EpgProgramTable.COLUMN_NAME_PROGRAM_TITLE,
                DbContract.EpgProgramTable.COLUMN_NAME_PROGRAM_START_TIME,
                DbContract.EpgProgramTable.COLUMN_NAME_PROGRAM_END_TIME,
                DbContract.EpgProgramTable.COLUMN_NAME_PROGRAM_EXPIRATION_TIME};

        String selection = DbContract.EpgProgramTable.COLUMN_NAME_CHANNEL_ID + "=?";
        Cursor cursor = db.query(DbContract.EpgProgramTable.TABLE_NAME, projection, selection,
                new String[]{String.valueOf(channelId)}, null, null, null);

        List<EpgItemProgram> channelPrograms = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            int programId = cursor.getInt(cursor.getColumnIndex(
                    DbContract.EpgProgramTable.COLUMN_NAME_PROGRAM_ID));
            long startTime = cursor.getLong(cursor.getColumnIndex(
                    DbContract.EpgProgramTable.COLUMN_NAME_PROGRAM_START_TIME));
            long endTime = cursor.getLong(cursor.getColumnIndex(
                    DbContract.EpgProgramTable.COLUMN_NAME_PROGRAM_END_TIME));

            long expirationTime = cursor.getLong(cursor.getColumnIndex(
                    DbContract.EpgProgramTable.COLUMN_NAME_PROGRAM_EXPIRATION_TIME));

            String programTitle = cursor.getString(cursor.getColumnIndex(
                    DbContract.EpgProgramTable.COLUMN_NAME_PROGRAM_TITLE));
            channelPrograms.add(new EpgItemProgram(programId, new Date(startTime),
                    new Date(endTime), new Date(expirationTime), programTitle));
        }
        cursor.close();
        return channelPrograms;
    }

    /**
     * Turns channel ids into strings for TextUtils.join, for example ids 3 and 7 into {"3", "7"}.
     */
    private String[] toArray(List<Channel> channels) {
        String[] res = new String[channels.size()];
        for (int i = 0; i < channels.size(); i++) {
            res[i] = String.valueOf(channels.get(i).getId());
        }
        return res;
    }

    /**
     * Writes the channel row and all its program rows inside one transaction, so they are
     * committed together. The expirationTime given here decides whether getCachedEpg returns the
     * channel (while it is greater than curTime) or clearCachedEpg deletes it (once it is at or
     * before curTime).
     */
    public void putChannelEpg(EpgItemChannel channel, List<EpgItemProgram> epg, long expirationTime) {
        Log.d(TAG, "#putChannelEpg()");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        ContentValues cvChannel = new ContentValues();
        cvChannel.put(DbContract.EpgChannelTable.COLUMN_NAME_CHANNEL_ID, channel.getId());
        cvChannel.put(DbContract.EpgChannelTable.COLUMN_NAME_CHANNEL_NAME, channel.getName());
        cvChannel.put(DbContract.EpgChannelTable.COLUMN_NAME_CHANNEL_EPG_EXPIRATION_TIME, expirationTime);
        cvChannel.put(DbContract.EpgChannelTable.COLUMN_NAME_IMAGE_URL, channel.getImageUrl());
        db.insert(DbContract.EpgChannelTable.TABLE_NAME, null, cvChannel);
        putChannelPrograms(db, channel.getId(), epg);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Runs inside the caller's transaction. An empty list inserts nothing, but the channel row is
     * still stored, so getCachedEpg later returns that channel with an empty program list.
     */
    private void putChannelPrograms(SQLiteDatabase db, int channelId, List<EpgItemProgram> epg) {
        Log.d(TAG, "#putChannelPrograms()");
        for (EpgItemProgram epgProgram : epg) {
            ContentValues cvProgram = new ContentValues();
            cvProgram.put(DbContract.EpgProgramTable.COLUMN_NAME_CHANNEL_ID, channelId);
            cvProgram.put(DbContract.EpgProgramTable.COLUMN_NAME_PROGRAM_ID, epgProgram.getId());
            cvProgram.put(DbContract.EpgProgramTable.COLUMN_NAME_PROGRAM_TITLE, epgProgram.getTitle());
            cvProgram.put(DbContract.EpgProgramTable.COLUMN_NAME_PROGRAM_START_TIME, epgProgram.getStartMillis());
            cvProgram.put(DbContract.EpgProgramTable.COLUMN_NAME_PROGRAM_END_TIME, epgProgram.getEndMillis());
            // Only this per-program value is stored. It is read back as the program's expiration
            // Date, but the cache rules use the channel row's expiration time.
            cvProgram.put(DbContract.EpgProgramTable.COLUMN_NAME_PROGRAM_EXPIRATION_TIME, epgProgram.getExpirationTimeMills());
            db.insert(DbContract.EpgProgramTable.TABLE_NAME, null, cvProgram);
        }
    }
}
