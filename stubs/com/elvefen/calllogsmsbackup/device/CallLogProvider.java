// Stand-in for the device's call log store, for running the app under Robolectric.
// Authority "call_log": content://call_log/calls (query, insert, delete by selection). An insert
// returns content://call_log/calls/<id>; every change is notified on content://call_log/calls.
// Test side: Robolectric.buildContentProvider(CallLogProvider.class).create("call_log").
// The store starts empty.
package com.elvefen.calllogsmsbackup.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class CallLogProvider extends ContentProvider {

    public static final String AUTHORITY = "call_log";
    public static final Uri CALLS_URI = Uri.parse("content://call_log/calls");

    static class Helper extends SQLiteOpenHelper {
        Helper(Context ctx) {
            super(ctx, "device_calllog.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // the CallLog.Calls columns the app reads and writes
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                    + " date INTEGER, duration INTEGER, type INTEGER, name TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    Helper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new Helper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query("calls", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // An unknown column makes SQLite fail the insert, which returns null here.
        long id = mHelper.getWritableDatabase().insert("calls", null, values);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(CALLS_URI, null);
        return ContentUris.withAppendedId(CALLS_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete("calls", selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(CALLS_URI, null);
        }
        return count;
    }
}
