// Stand-in for the device's call log store, for running the app under Robolectric.
// Authority "call_log": content://call_log/calls and content://call_log/calls/<id>.
// The same class can also be created for authority "logs": content://logs/historys[/<id>], the
// Samsung history store LogManager reads when the manufacturer is Samsung. Both authorities share
// one table, as on those devices; the calls view shows only rows whose logtype is phone (100) or
// video phone (500), the history view shows every row.
// Test side: Robolectric.buildContentProvider(CallLogProvider.class).create("call_log")
// (and .create("logs") for the history store). The store starts empty.
package com.elvefen.calllogsmsbackup.device;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

public class CallLogProvider extends ContentProvider {

    public static final String AUTHORITY = "call_log";
    public static final String HISTORY_AUTHORITY = "logs";
    public static final Uri CALLS_URI = Uri.parse("content://call_log/calls");
    public static final Uri HISTORY_URI = Uri.parse("content://logs/historys");

    static final String DB_NAME = "device_calllog.db";
    static final String TABLE = "calls";
    static final String CALLS_FILTER = "logtype IN (100, 500)";

    static final int CALLS = 1;
    static final int CALLS_ID = 2;
    static final int HISTORY = 3;
    static final int HISTORY_ID = 4;

    static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(AUTHORITY, "calls", CALLS);
        sMatcher.addURI(AUTHORITY, "calls/#", CALLS_ID);
        sMatcher.addURI(HISTORY_AUTHORITY, "historys", HISTORY);
        sMatcher.addURI(HISTORY_AUTHORITY, "historys/#", HISTORY_ID);
    }

    static class Helper extends SQLiteOpenHelper {
        Helper(Context ctx) {
            super(ctx, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // CallLog.Calls columns, plus HTC's raw_contact_id and Samsung's logtype.
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                    + " presentation INTEGER NOT NULL DEFAULT 1, date INTEGER, duration INTEGER,"
                    + " type INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT, new INTEGER,"
                    + " is_read INTEGER, countryiso TEXT, geocoded_location TEXT,"
                    + " raw_contact_id INTEGER, logtype INTEGER NOT NULL DEFAULT 100)");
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

    /** Closes the database; ContentProviderController.shutdown() calls it. */
    @Override
    public void shutdown() {
        mHelper.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where = where(uri, selection);
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = "date DESC";
        }
        return mHelper.getReadableDatabase().query(TABLE, projection, where, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = sMatcher.match(uri);
        if (match != CALLS && match != HISTORY) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // An unknown column makes SQLite fail the insert, which returns null here.
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        if (id < 0) {
            return null;
        }
        Uri result = ContentUris.withAppendedId(baseUri(uri), id);
        notifyChange(result, baseUri(uri));
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(TABLE, values, where(uri, selection), selectionArgs);
        if (count > 0) {
            notifyChange(uri, baseUri(uri));
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(TABLE, where(uri, selection), selectionArgs);
        if (count > 0) {
            notifyChange(uri, baseUri(uri));
        }
        return count;
    }

    String where(Uri uri, String selection) {
        String where;
        switch (sMatcher.match(uri)) {
            case CALLS:
                where = CALLS_FILTER;
                break;
            case CALLS_ID:
                where = CALLS_FILTER + " AND _id = " + ContentUris.parseId(uri);
                break;
            case HISTORY:
                where = null;
                break;
            case HISTORY_ID:
                where = "_id = " + ContentUris.parseId(uri);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return DatabaseUtils.concatenateWhere(where, selection);
    }

    static Uri baseUri(Uri uri) {
        return HISTORY_AUTHORITY.equals(uri.getAuthority()) ? HISTORY_URI : CALLS_URI;
    }

    void notifyChange(Uri uri, Uri base) {
        ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(uri, null);
        if (!uri.equals(base)) {
            cr.notifyChange(base, null);
        }
    }
}
