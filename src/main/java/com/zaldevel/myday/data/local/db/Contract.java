/*
 * Holds the database file name and schema version used by Helper. For the notes and plans tables
 * it also holds the table and column names and the SQL to create, drop and extend them. The
 * statements are built by joining the type fragments below, so each fragment carries its own
 * leading space. LocalPlanManager builds its queries from these names and reads plan columns by
 * their position in PlansTable.SQL_CREATE_TABLE.
 */
package com.zaldevel.myday.data.local.db;

import android.provider.BaseColumns;

public final class Contract {
    public static final String DATABASE_NAME = "main.db";
    /**
     * Helper passes this to SQLiteOpenHelper. Raising it makes Helper.onUpgrade run with the
     * version stored in an existing file, so onUpgrade must then have a case that adds the new
     * columns.
     */
    public static final int DATABASE_VERSION = 6;

    /**
     * Each fragment starts with a space, so appending fragments to a column name yields text such
     * as "title TEXT NOT NULL".
     */
    public static final String TEXT_TYPE = " TEXT";
    public static final String INTEGER_TYPE = " INTEGER";
    public static final String COMMA_SEP = ",";
    public static final String NOT_NULL = " NOT NULL";

    /**
     * Inherits _ID ("_id") from BaseColumns. AUTOINCREMENT on that key keeps SQLite from reusing
     * the ids of deleted rows.
     */
    public abstract static class NotesTable implements BaseColumns {
        public static final String TABLE_NAME = "notes";
        public static final String COLUMN_NAME_POSITION = "position";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_COLOR = "color";

        public static final String SQL_DELETE_TABLE =
                "DROP TABLE IF EXISTS " + TABLE_NAME;
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE "+ TABLE_NAME + " (" +
                        _ID + " INTEGER PRIMARY KEY" + " AUTOINCREMENT" + COMMA_SEP +
                        COLUMN_NAME_POSITION + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_NAME_TITLE  + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_COLOR  + INTEGER_TYPE +
                " )";
        /**
         * Ends with a space; the caller appends the column name and type, as Helper.onUpgrade does
         * for color.
         */
        public static final String SQL_ADD_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN ";

    }

    /**
     * Besides the key, title, date and repeat are the only NOT NULL columns, so a PlanInfo with a
     * null title or date fails to insert and db.insert returns -1.
     */
    public abstract static class PlansTable implements BaseColumns {
        public static final String TABLE_NAME = "plans";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_SIGNAL_TIME_1 = "signal_time_1";
        public static final String COLUMN_NAME_SIGNAL_TIME_2 = "signal_time_2";
        public static final String COLUMN_NAME_SIGNAL_TIME_3 = "signal_time_3";
        public static final String COLUMN_NAME_SIGNAL_TIME_4 = "signal_time_4";
        public static final String COLUMN_NAME_SIGNAL_TIME_5 = "signal_time_5";
        public static final String COLUMN_NAME_REPEAT = "repeat";
        public static final String COLUMN_NAME_REPEAT_TYPE = "repeat_type";
        public static final String COLUMN_NAME_REPEAT_INTERVAL = "repeat_interval";
        public static final String COLUMN_NAME_REPEAT_DAYS_OF_WEEK = "repeat_days_of_week";
        public static final String COLUMN_NAME_REPEAT_UNTIL = "repeat_until";
        public static final String COLUMN_NAME_REPEAT_UNTIL_DATE = "repeat_until_date";
        public static final String COLUMN_NAME_REPEAT_UNTIL_AMOUNT = "repeat_until_amount";
        public static final String COLUMN_NAME_TIME = "time";
        public static final String COLUMN_NAME_NOTE = "note";
        public static final String COLUMN_NAME_COMPLETE = "complete";
        public static final String COLUMN_NAME_COLOR = "color";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_EXTERNAL_ID = "external_id";


        /**
         * The column order here fixes the indexes that LocalPlanManager.makePlanListWithCursor
         * reads, from 0 for _id through 20 for external_id. Adding a column in the middle shifts
         * every later index.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE "+ TABLE_NAME + " (" +
                        _ID + " INTEGER PRIMARY KEY" + " AUTOINCREMENT" + COMMA_SEP +
                        COLUMN_NAME_TITLE  + TEXT_TYPE + NOT_NULL +  COMMA_SEP +
                        COLUMN_NAME_DATE  + TEXT_TYPE +  NOT_NULL + COMMA_SEP +
                        COLUMN_NAME_SIGNAL_TIME_1  + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_SIGNAL_TIME_2  + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_SIGNAL_TIME_3  + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_SIGNAL_TIME_4  + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_SIGNAL_TIME_5  + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_REPEAT + INTEGER_TYPE + NOT_NULL + COMMA_SEP +
                        COLUMN_NAME_REPEAT_TYPE + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_NAME_REPEAT_INTERVAL + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_NAME_REPEAT_DAYS_OF_WEEK  + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_REPEAT_UNTIL + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_NAME_REPEAT_UNTIL_DATE  + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_REPEAT_UNTIL_AMOUNT + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_NAME_TIME  + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_NOTE  + TEXT_TYPE + COMMA_SEP +
                        COLUMN_NAME_COMPLETE + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_NAME_COLOR + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_NAME_TYPE + INTEGER_TYPE + COMMA_SEP +
                        COLUMN_NAME_EXTERNAL_ID + TEXT_TYPE +
                    " )";
        public static final String SQL_DELETE_TABLE =
                "DROP TABLE IF EXISTS " + TABLE_NAME;
        /**
         * Helper.onUpgrade appends a column name and type to this prefix.
         */
        public static final String SQL_ADD_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN ";
    }
}
