// Stand-in for the device's combined MMS-SMS store, for running the app under Robolectric.
// Authority "mms-sms", read only: content://mms-sms/conversations (with or without ?simple=true)
// and content://mms-sms/conversations/<thread id> give thread rows (_id, recipient_ids, date,
// message_count, snippet, read); content://mms-sms/canonical-addresses and
// content://mms-sms/canonical-address/<id> give (_id, address); content://mms-sms/threadID?recipient=X
// (what Telephony.Threads.getOrCreateThreadId queries) finds or creates the thread for the given
// recipients and returns its _id. Data lives in SmsDatabaseHelper ("device_sms.db"), shared with
// SmsProvider, which creates threads as messages are inserted.
// Test side: Robolectric.buildContentProvider(MmsSmsProvider.class).create("mms-sms"). Starts empty.
package com.elvefen.calllogsmsbackup.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public class MmsSmsProvider extends ContentProvider {

    public static final String AUTHORITY = "mms-sms";

    static final int CONVERSATIONS = 1;
    static final int CONVERSATION_ID = 2;
    static final int CANONICAL_ADDRESSES = 3;
    static final int CANONICAL_ADDRESS_ID = 4;
    static final int THREAD_ID = 5;

    static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(AUTHORITY, "conversations", CONVERSATIONS);
        sMatcher.addURI(AUTHORITY, "conversations/#", CONVERSATION_ID);
        sMatcher.addURI(AUTHORITY, "canonical-addresses", CANONICAL_ADDRESSES);
        sMatcher.addURI(AUTHORITY, "canonical-address/#", CANONICAL_ADDRESS_ID);
        sMatcher.addURI(AUTHORITY, "threadID", THREAD_ID);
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
        String table;
        String where = null;
        switch (sMatcher.match(uri)) {
            case CONVERSATIONS:
                table = "conversations";
                break;
            case CONVERSATION_ID:
                table = "conversations";
                where = "_id = " + ContentUris.parseId(uri);
                break;
            case CANONICAL_ADDRESSES:
                table = "canonical_addresses";
                break;
            case CANONICAL_ADDRESS_ID:
                table = "canonical_addresses";
                where = "_id = " + ContentUris.parseId(uri);
                break;
            case THREAD_ID:
                List<String> recipients = uri.getQueryParameters("recipient");
                if (recipients.isEmpty()) {
                    throw new IllegalArgumentException("No recipient in " + uri);
                }
                MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
                cursor.addRow(new Object[] {
                        SmsDatabaseHelper.getOrCreateThreadId(mHelper.getWritableDatabase(), recipients) });
                return cursor;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (TextUtils.isEmpty(sortOrder) && table.equals("conversations")) {
            sortOrder = "date DESC";
        }
        return mHelper.getReadableDatabase().query(table, projection,
                DatabaseUtils.concatenateWhere(where, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only: " + uri);
    }
}
