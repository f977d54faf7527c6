// Stand-in for the device's SMS store (the mmssms database), for running the app under Robolectric.
// Shared by SmsProvider (authority "sms") and MmsSmsProvider (authority "mms-sms"); each opens its
// own helper on the same file. Tables: sms, threads (recipient_ids) and canonical_addresses.
// It starts empty.
package com.elvefen.calllogsmsbackup.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class SmsDatabaseHelper extends SQLiteOpenHelper {

    SmsDatabaseHelper(Context ctx) {
        super(ctx, "device_sms.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // the sms columns the app reads and writes; a message inserted without a type is received (1)
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                + " address TEXT, person INTEGER, date INTEGER, protocol INTEGER, read INTEGER DEFAULT 0,"
                + " status INTEGER DEFAULT -1, type INTEGER DEFAULT 1, body TEXT, locked INTEGER DEFAULT 0,"
                + " seen INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_ids TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The thread whose one recipient is this address, created when missing. Addresses are matched
     * as exact strings; recipient_ids holds the address's canonical id.
     */
    static long getOrCreateThreadId(SQLiteDatabase db, String address) {
        long id = getOrCreateId(db, "canonical_addresses", "address", address);
        return getOrCreateId(db, "threads", "recipient_ids", String.valueOf(id));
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
