// Stand-in for the device's SMS store, for running the app under Robolectric.
// Authority "sms": content://sms/ (query, insert, delete by selection), content://sms/<id> (delete)
// and content://sms/conversations/<thread id> (delete the messages of one thread; thread id -1
// deletes nothing and only clears threads left without messages, which is what
// SMSManager.refreshSMSConversation relies on). An insert with an address and no thread_id is given
// the thread of that address (threads and canonical addresses are created as needed); a draft may
// come with a thread_id and no address. Changes are notified on content://sms/ and
// content://mms-sms/conversations. Data lives in SmsDatabaseHelper ("device_sms.db"), shared
// with MmsSmsProvider.
// Test side: Robolectric.buildContentProvider(SmsProvider.class).create("sms"). Starts empty.
package com.elvefen.calllogsmsbackup.device;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class SmsProvider extends ContentProvider {

    public static final String AUTHORITY = "sms";
    public static final Uri CONTENT_URI = Uri.parse("content://sms/");
    public static final Uri CONVERSATIONS_URI = Uri.parse("content://mms-sms/conversations");

    static final int SMS_ALL = 1;
    static final int SMS_ID = 2;
    static final int SMS_CONVERSATION = 3;

    static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(AUTHORITY, null, SMS_ALL);
        sMatcher.addURI(AUTHORITY, "#", SMS_ID);
        // "*", as "#" does not match -1
        sMatcher.addURI(AUTHORITY, "conversations/*", SMS_CONVERSATION);
    }

    SmsDatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SmsDatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query("sms", projection, where(uri, selection), selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (sMatcher.match(uri) != SMS_ALL) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues values = new ContentValues(initialValues);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String address = values.getAsString("address");
        if (!values.containsKey("thread_id") && !TextUtils.isEmpty(address)) {
            values.put("thread_id", SmsDatabaseHelper.getOrCreateThreadId(db, address));
        }

        long id = db.insert("sms", null, values);
        if (id < 0) {
            return null;
        }
        notifyChange();
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = db.delete("sms", where(uri, selection), selectionArgs);
        int threads = SmsDatabaseHelper.deleteObsoleteThreads(db);
        if (count > 0 || threads > 0) {
            notifyChange();
        }
        return count;
    }

    String where(Uri uri, String selection) {
        String where;
        switch (sMatcher.match(uri)) {
            case SMS_ALL:
                where = null;
                break;
            case SMS_ID:
                where = "_id = " + ContentUris.parseId(uri);
                break;
            case SMS_CONVERSATION:
                where = "thread_id = " + Long.parseLong(uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return DatabaseUtils.concatenateWhere(where, selection);
    }

    void notifyChange() {
        ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(CONTENT_URI, null);
        cr.notifyChange(CONVERSATIONS_URI, null);
    }
}
