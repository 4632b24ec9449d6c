// Stand-in for the system contacts provider (android.provider.ContactsContract, authority
// com.android.contacts), which the Robolectric host lacks. It answers ContactsContract.Contacts
// (with has_phone_number worked out from the stored numbers) and CommonDataKinds.Phone from an
// in-memory SQLite database; contacts and numbers are added by inserting into those two URIs.
// Register it with Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
package com.zaldevel.myday.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 0;
    private static final int PHONES = 1;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, Contacts.CONTENT_URI.getPath().substring(1), CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, Phone.CONTENT_URI.getPath().substring(1), PHONES);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE people (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Contacts.DISPLAY_NAME + " TEXT)");
                db.execSQL("CREATE TABLE phones (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Phone.CONTACT_ID + " INTEGER, " + Phone.NUMBER + " TEXT)");
                db.execSQL("CREATE VIEW contacts AS SELECT " + BaseColumns._ID + ", " + Contacts.DISPLAY_NAME
                        + ", EXISTS (SELECT 1 FROM phones WHERE phones." + Phone.CONTACT_ID + " = people."
                        + BaseColumns._ID + ") AS " + Contacts.HAS_PHONE_NUMBER + " FROM people");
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
            throw new IllegalArgumentException("Unknown contacts URI " + uri);
        }
        return code;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(match(uri) == CONTACTS ? "contacts" : "phones",
                projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insertOrThrow(match(uri) == CONTACTS ? "people" : "phones", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app does not change contacts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app does not delete contacts");
    }

    @Override
    public String getType(Uri uri) {
        return match(uri) == CONTACTS ? Contacts.CONTENT_TYPE : Phone.CONTENT_TYPE;
    }
}
