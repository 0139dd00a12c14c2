package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), a system app this
 * host does not have. It keeps contact data rows in an in-memory SQLite table for the life of the
 * process and answers the queries the app sends: phone rows (content://com.android.contacts/
 * data/phones) with name, number and photo id, filtered and sorted as asked, and data rows by _id
 * (the photo blob in data15). Rows come in through insert on either uri, as the phone's contacts
 * app would add them.
 */
public class ContactsStandIn extends ContentProvider {

    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, mimetype TEXT, "
                        + "display_name TEXT, data1 TEXT, photo_id INTEGER, data15 BLOB)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static boolean phones(Uri uri) {
        return uri.getPath() != null && uri.getPath().startsWith("/data/phones");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (phones(uri)) {
            String where = "mimetype=?" + (selection == null ? "" : " AND (" + selection + ")");
            String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
            args[0] = PHONE;
            if (selectionArgs != null) {
                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            }
            return helper.getReadableDatabase().query("data", projection, where, args, null, null, sortOrder);
        }
        return helper.getReadableDatabase().query("data", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (phones(uri)) {
            row.put("mimetype", PHONE);
        }
        long id = helper.getWritableDatabase().insert("data", null, row);
        return Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Long.toString(id));
    }

    @Override
    public String getType(Uri uri) {
        return phones(uri) ? ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE : ContactsContract.Data.CONTENT_TYPE;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and returns 0, unlike Android's contacts provider, which removes the
        // matching rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and returns 0, unlike Android's contacts provider, which updates the
        // matching rows.
        return 0;
    }
}
