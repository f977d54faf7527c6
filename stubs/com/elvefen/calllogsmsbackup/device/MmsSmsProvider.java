// Stand-in for the device's combined MMS-SMS store, for running the app under Robolectric.
// Authority "mms-sms", read only: content://mms-sms/conversations (with or without ?simple=true)
// gives thread rows (_id, recipient_ids), content://mms-sms/canonical-addresses gives (_id, address);
// SMSManager.getDraftNumber reads a draft's number through both. Data lives in SmsDatabaseHelper
// ("device_sms.db"), shared with SmsProvider, which creates threads as messages are inserted.
// Test side: Robolectric.buildContentProvider(MmsSmsProvider.class).create("mms-sms"). Starts empty.
package com.elvefen.calllogsmsbackup.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class MmsSmsProvider extends ContentProvider {

    public static final String AUTHORITY = "mms-sms";

    static final int CONVERSATIONS = 1;
    static final int CANONICAL_ADDRESSES = 2;

    static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(AUTHORITY, "conversations", CONVERSATIONS);
        sMatcher.addURI(AUTHORITY, "canonical-addresses", CANONICAL_ADDRESSES);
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
        String table;
        switch (sMatcher.match(uri)) {
            case CONVERSATIONS:
                table = "threads";
                break;
            case CANONICAL_ADDRESSES:
                table = "canonical_addresses";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return mHelper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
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
