// Stand-in for the device's contacts store, for running the app under Robolectric.
// Authority "com.android.contacts". One raw contact per contact, with the same id, so
// raw_contact_id = contact_id. URIs:
//   raw_contacts  (ContactsContract.RawContacts) insert: display_name; creates a contact
//   data          (ContactsContract.Data)        insert: raw_contact_id, mimetype, data1, data2, data15
//   data/<id>     query: the data row with the contact's columns (ImageCache reads data15 =
//                 Photo.PHOTO through data/<photo_id>)
//   data/phones   (CommonDataKinds.Phone)        the data rows of mimetype Phone.CONTENT_ITEM_TYPE
//                 (number = data1, type = data2) with contact_id, display_name and photo_id;
//                 an insert sets the phone mimetype
// The first Photo row of a contact becomes its photo_id. Every insert is notified on
// ContactsContract.Contacts.CONTENT_URI.
// Test side: Robolectric.buildContentProvider(ContactsProvider.class).create("com.android.contacts").
// The store starts empty.
package com.elvefen.calllogsmsbackup.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;

public class ContactsProvider extends ContentProvider {

    public static final String AUTHORITY = ContactsContract.AUTHORITY;

    static final int RAW_CONTACTS = 1;
    static final int DATA = 2;
    static final int DATA_ID = 3;
    static final int PHONES = 4;

    static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
        sMatcher.addURI(AUTHORITY, "data", DATA);
        sMatcher.addURI(AUTHORITY, "data/#", DATA_ID);
        sMatcher.addURI(AUTHORITY, "data/phones", PHONES);
    }

    static class Helper extends SQLiteOpenHelper {
        Helper(Context ctx) {
            super(ctx, "device_contacts.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                    + " photo_id INTEGER)");
            // data1, data2 and data15 have no declared type, so values keep the type they were stored with.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                    + " mimetype TEXT, data1, data2, data15)");
            db.execSQL("CREATE VIEW view_data AS SELECT d.*, d.raw_contact_id AS contact_id,"
                    + " c.display_name AS display_name, c.photo_id AS photo_id"
                    + " FROM data d JOIN contacts c ON c._id = d.raw_contact_id");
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
        String where;
        switch (sMatcher.match(uri)) {
            case DATA_ID:
                where = "_id = " + ContentUris.parseId(uri);
                break;
            case PHONES:
                where = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return mHelper.getReadableDatabase().query("view_data", projection,
                DatabaseUtils.concatenateWhere(where, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = sMatcher.match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        long id;
        if (match == RAW_CONTACTS) {
            id = db.insert("contacts", null, values);
        } else if (match == DATA || match == PHONES) {
            if (match == PHONES) {
                values = new ContentValues(values);
                values.put("mimetype", Phone.CONTENT_ITEM_TYPE);
            }
            id = db.insert("data", null, values);
            if (id >= 0 && Photo.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
                ContentValues contact = new ContentValues();
                contact.put("photo_id", id);
                db.update("contacts", contact, "_id = ? AND photo_id IS NULL",
                        new String[] { values.getAsString("raw_contact_id") });
            }
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported: " + uri);
    }
}
