/*
 * Defines the table names, column names and table-definition text for a local SQLite database with
 * three tables: reminders, cached EPG channels and cached EPG programs. Each table interface
 * carries its own column constants and a CREATE_TABLE_QUERY that starts at the table name, so a
 * caller must put the CREATE TABLE words in front of it.
 */
package com.selsatia.golive.data.db;

public class DbContract {
    private DbContract() {
    }

    /**
     * Re-exports the Android "_id" column so that every table interface below gets the same row id
     * key by extending it.
     */
    interface BaseColumns {
        String _ID = android.provider.BaseColumns._ID;
    }

    public interface ReminderTable extends BaseColumns {
        String TABLE_NAME = "reminder";
        String COLUMN_NAME_CHANNEL_ID = "channel_id";
        String COLUMN_NAME_EVENT_TITLE = "event_title";
        String COLUMN_NAME_EVENT_START_TIME = "event_start_time";
        String COLUMN_NAME_EVENT_END_TIME = "event_end_time";

        /**
         * Holds only the table name and column list, for example "reminder (_id INTEGER PRIMARY
         * KEY, ...)", so the same text can be used with or without IF NOT EXISTS.
         */
        String CREATE_TABLE_QUERY = TABLE_NAME +
                " (" + DbContract.ReminderTable._ID + " INTEGER PRIMARY KEY, " +
                COLUMN_NAME_CHANNEL_ID + " INTEGER, " +
                COLUMN_NAME_EVENT_TITLE + " TEXT, " +
                COLUMN_NAME_EVENT_START_TIME + " INTEGER, " +
                COLUMN_NAME_EVENT_END_TIME + " INTEGER)";
    }

    public interface EpgChannelTable extends BaseColumns {
        String TABLE_NAME = "epg_channels";
        String COLUMN_NAME_CHANNEL_ID = "channel_id";
        String COLUMN_NAME_CHANNEL_NAME = "name";
        /**
         * The cache code compares this per-channel time against the current time to decide whether
         * a channel's cached EPG is still usable.
         */
        String COLUMN_NAME_CHANNEL_EPG_EXPIRATION_TIME = "epg_expiration_time";
        String COLUMN_NAME_IMAGE_URL = "image_url";

        String CREATE_TABLE_QUERY = TABLE_NAME +
                " (" + DbContract.EpgChannelTable._ID + " INTEGER PRIMARY KEY, " +
                COLUMN_NAME_CHANNEL_ID + " INTEGER, " +
                COLUMN_NAME_CHANNEL_EPG_EXPIRATION_TIME + " INTEGER, " +
                COLUMN_NAME_CHANNEL_NAME + " TEXT, " +
                COLUMN_NAME_IMAGE_URL + " TEXT)";
    }

    public interface EpgProgramTable extends BaseColumns {
        String TABLE_NAME = "epg_programs";
        String COLUMN_NAME_CHANNEL_ID = "channel_id";
        String COLUMN_NAME_PROGRAM_ID = "program_id";
        String COLUMN_NAME_PROGRAM_TITLE = "title";
        String COLUMN_NAME_PROGRAM_START_TIME = "start_time";
        String COLUMN_NAME_PROGRAM_END_TIME = "end_time";
        /**
         * Stored per program and read back, but the cache is kept or cleared by the channel
         * table's expiration time.
         */
        String COLUMN_NAME_PROGRAM_EXPIRATION_TIME = "expiration_time";

        String CREATE_TABLE_QUERY = TABLE_NAME +
                " (" + EpgProgramTable._ID + " INTEGER PRIMARY KEY, " +
                COLUMN_NAME_CHANNEL_ID + " INTEGER, " +
                COLUMN_NAME_PROGRAM_ID + " INTEGER, " +
                COLUMN_NAME_PROGRAM_TITLE + " TEXT, " +
                COLUMN_NAME_PROGRAM_START_TIME + " INTEGER, " +
                COLUMN_NAME_PROGRAM_END_TIME + " INTEGER, " +
                COLUMN_NAME_PROGRAM_EXPIRATION_TIME + " INTEGER)";
    }
}
