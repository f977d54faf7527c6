// Stand-in for the device's SMS store, for running the app under Robolectric.
// Authority "sms": content://sms/ (query, insert, update, delete by selection), content://sms/<id>,
// the folders content://sms/inbox|sent|draft|outbox|failed|queued[/<id>] (type 1..6), and
// content://sms/conversations/<thread id> (messages of one thread; deleting with thread id -1
// deletes nothing and only clears threads left without messages, which is what
// SMSManager.refreshSMSConversation relies on). An insert with an address and no thread_id is given
// the thread of that address (threads and canonical addresses are created as needed); a draft may
// come with a thread_id and no address. Data lives in SmsDatabaseHelper ("device_sms.db"), shared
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

import java.util.Collections;

public class SmsProvider extends ContentProvider {

    public static final String AUTHORITY = "sms";
    public static final Uri CONTENT_URI = Uri.parse("content://sms/");
    public static final Uri CONVERSATIONS_URI = Uri.parse("content://mms-sms/conversations");

    // index is the message type: 1 inbox, 2 sent, 3 draft, 4 outbox, 5 failed, 6 queued
    static final String[] FOLDERS = { null, "inbox", "sent", "draft", "outbox", "failed", "queued" };

    static final int SMS_ALL = 100;
    static final int SMS_ID = 101;
    static final int SMS_CONVERSATION = 102;
    static final int FOLDER_ID_OFFSET = 10;

    static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(AUTHORITY, null, SMS_ALL);
        sMatcher.addURI(AUTHORITY, "#", SMS_ID);
        sMatcher.addURI(AUTHORITY, "conversations/*", SMS_CONVERSATION);
        for (int type = 1; type < FOLDERS.length; ++type) {
            sMatcher.addURI(AUTHORITY, FOLDERS[type], type);
            sMatcher.addURI(AUTHORITY, FOLDERS[type] + "/#", FOLDER_ID_OFFSET + type);
        }
    }

    SmsDatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SmsDatabaseHelper(getContext());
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
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = "date DESC";
        }
        return mHelper.getReadableDatabase().query("sms", projection, where(uri, selection), selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = sMatcher.match(uri);
        if (match != SMS_ALL && (match < 1 || match >= FOLDERS.length)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
        if (match != SMS_ALL) {
            values.put("type", match);
        } else if (!values.containsKey("type")) {
            values.put("type", 1);
        }
        if (values.getAsLong("date") == null) {
            values.put("date", System.currentTimeMillis());
        }

        SQLiteDatabase db = mHelper.getWritableDatabase();
        Long threadId = values.getAsLong("thread_id");
        String address = values.getAsString("address");
        if ((threadId == null || threadId == 0) && !TextUtils.isEmpty(address)) {
            values.put("thread_id", SmsDatabaseHelper.getOrCreateThreadId(db, Collections.singletonList(address)));
        }

        long id = db.insert("sms", null, values);
        if (id < 0) {
            return null;
        }
        Uri result = ContentUris.withAppendedId(CONTENT_URI, id);
        notifyChange(result);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update("sms", values, where(uri, selection), selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = db.delete("sms", where(uri, selection), selectionArgs);
        int threads = SmsDatabaseHelper.deleteObsoleteThreads(db);
        if (count > 0 || threads > 0) {
            notifyChange(uri);
        }
        return count;
    }

    String where(Uri uri, String selection) {
        int match = sMatcher.match(uri);
        String where;
        if (match == SMS_ALL) {
            where = null;
        } else if (match == SMS_ID) {
            where = "_id = " + ContentUris.parseId(uri);
        } else if (match == SMS_CONVERSATION) {
            String thread = uri.getPathSegments().get(1);
            try {
                where = "thread_id = " + Long.parseLong(thread);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bad conversation thread id: " + thread);
            }
        } else if (match >= 1 && match < FOLDERS.length) {
            where = "type = " + match;
        } else if (match > FOLDER_ID_OFFSET && match < FOLDER_ID_OFFSET + FOLDERS.length) {
            where = "type = " + (match - FOLDER_ID_OFFSET) + " AND _id = " + ContentUris.parseId(uri);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return DatabaseUtils.concatenateWhere(where, selection);
    }

    void notifyChange(Uri uri) {
        ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(uri, null);
        if (!uri.equals(CONTENT_URI)) {
            cr.notifyChange(CONTENT_URI, null);
        }
        cr.notifyChange(CONVERSATIONS_URI, null);
    }
}
