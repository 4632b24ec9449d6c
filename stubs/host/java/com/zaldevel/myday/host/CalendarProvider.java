// Stand-in for the system calendar provider (android.provider.CalendarContract, authority
// com.android.calendar), which the Robolectric host lacks. It keeps the calendars, events,
// reminders and colors tables in an in-memory SQLite database, with only the columns the app reads
// and writes. Register it with Robolectric.setupContentProvider(CalendarProvider.class,
// CalendarContract.AUTHORITY).
package com.zaldevel.myday.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Colors;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

public class CalendarProvider extends ContentProvider {
    private static final String[] TABLES = {"calendars", "events", "reminders", "colors"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Even codes are whole tables, odd codes single rows (<table>/<id>).
        for (int i = 0; i < TABLES.length; i++) {
            MATCHER.addURI(CalendarContract.AUTHORITY, TABLES[i], 2 * i);
            MATCHER.addURI(CalendarContract.AUTHORITY, TABLES[i] + "/#", 2 * i + 1);
        }
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null name keeps the database in memory, so each registered provider starts empty.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Calendars.NAME + " TEXT, " + Calendars.ACCOUNT_NAME + " TEXT, "
                        + Calendars.ACCOUNT_TYPE + " TEXT, " + Calendars.VISIBLE + " INTEGER NOT NULL DEFAULT 1)");
                db.execSQL("CREATE TABLE events (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + " TEXT, "
                        + Events.DESCRIPTION + " TEXT, " + Events.DTSTART + " INTEGER, "
                        + Events.DTEND + " INTEGER, " + Events.DURATION + " TEXT, "
                        + Events.EVENT_TIMEZONE + " TEXT, " + Events.ALL_DAY + " INTEGER NOT NULL DEFAULT 0, "
                        + Events.RRULE + " TEXT, " + Events.EVENT_COLOR_KEY + " TEXT, "
                        + Events.CUSTOM_APP_PACKAGE + " TEXT, " + Events.CUSTOM_APP_URI + " TEXT, "
                        + Events.DELETED + " INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE reminders (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Reminders.EVENT_ID + " INTEGER, " + Reminders.MINUTES + " INTEGER, "
                        + Reminders.METHOD + " INTEGER)");
                db.execSQL("CREATE TABLE colors (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Colors.ACCOUNT_NAME + " TEXT, " + Colors.COLOR_KEY + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown calendar URI " + uri);
        }
        return code;
    }

    private static Uri tableUri(int code) {
        return Uri.withAppendedPath(CalendarContract.CONTENT_URI, TABLES[code / 2]);
    }

    /** A row URI narrows the selection to its id. */
    private static String where(int code, String selection) {
        return code % 2 == 0 ? selection : DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + " = ?");
    }

    private static String[] whereArgs(Uri uri, int code, String[] selectionArgs) {
        return code % 2 == 0 ? selectionArgs
                : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        Cursor cursor = helper.getReadableDatabase().query(TABLES[code / 2], projection,
                where(code, selection), whereArgs(uri, code, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), tableUri(code));
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        if (code % 2 != 0) {
            throw new IllegalArgumentException("Insert into a table URI, not " + uri);
        }
        long id = helper.getWritableDatabase().insertOrThrow(TABLES[code / 2], null, values);
        Uri rowUri = ContentUris.withAppendedId(tableUri(code), id);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = helper.getWritableDatabase().update(TABLES[code / 2], values,
                where(code, selection), whereArgs(uri, code, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(tableUri(code), null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = helper.getWritableDatabase().delete(TABLES[code / 2],
                where(code, selection), whereArgs(uri, code, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(tableUri(code), null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        int code = match(uri);
        return (code % 2 == 0 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + TABLES[code / 2];
    }
}
