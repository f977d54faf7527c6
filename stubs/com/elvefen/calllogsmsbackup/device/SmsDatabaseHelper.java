// Stand-in for the device's SMS store (the mmssms database), for running the app under Robolectric.
// Shared by SmsProvider (authority "sms") and MmsSmsProvider (authority "mms-sms"); each opens its
// own helper on the same file. Tables: sms, threads (recipient_ids) and canonical_addresses, plus a
// "conversations" view that derives each thread's date, message_count, snippet and read state from
// the sms table. It starts empty.
package com.elvefen.calllogsmsbackup.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.Collection;
import java.util.TreeSet;

class SmsDatabaseHelper extends SQLiteOpenHelper {

    static final String DB_NAME = "device_sms.db";

    SmsDatabaseHelper(Context ctx) {
        super(ctx, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                + " address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                + " protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER,"
                + " reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT,"
                + " locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, error_code INTEGER DEFAULT 0,"
                + " creator TEXT, seen INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_ids TEXT)");
        db.execSQL("CREATE VIEW conversations AS SELECT t._id AS _id, t.recipient_ids AS recipient_ids,"
                + " (SELECT COALESCE(MAX(date), 0) FROM sms WHERE thread_id = t._id) AS date,"
                + " (SELECT COUNT(*) FROM sms WHERE thread_id = t._id) AS message_count,"
                + " (SELECT body FROM sms WHERE thread_id = t._id ORDER BY date DESC LIMIT 1) AS snippet,"
                + " (SELECT COUNT(*) = 0 FROM sms WHERE thread_id = t._id AND read = 0) AS read"
                + " FROM threads t");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The thread whose recipients are exactly these addresses, created when missing. Addresses
     * are matched as exact strings; recipient_ids holds the sorted canonical ids joined by spaces.
     */
    static long getOrCreateThreadId(SQLiteDatabase db, Collection<String> addresses) {
        TreeSet<Long> ids = new TreeSet<Long>();
        for (String address : addresses) {
            ids.add(getOrCreateId(db, "canonical_addresses", "address", address));
        }
        return getOrCreateId(db, "threads", "recipient_ids", TextUtils.join(" ", ids));
    }

    static long getOrCreateId(SQLiteDatabase db, String table, String column, String value) {
        Cursor c = db.query(table, new String[] { "_id" }, column + " = ?", new String[] { value }, null, null, "_id");
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put(column, value);
        return db.insert(table, null, values);
    }

    /**
     * Removes threads that no longer have any message, as the device does after deleting messages.
     * Canonical addresses are kept.
     */
    static int deleteObsoleteThreads(SQLiteDatabase db) {
        return db.delete("threads", "_id NOT IN (SELECT thread_id FROM sms WHERE thread_id IS NOT NULL)", null);
    }
}
