// Stand-in for the device's contacts store, for running the app under Robolectric.
// Authority "com.android.contacts". One raw contact per contact, with the same id, so
// raw_contact_id = contact_id. URIs:
//   contacts[/<id>]      (ContactsContract.Contacts)   _id, display_name, lookup, photo_id, account_type, account_name
//   raw_contacts[/<id>]  (ContactsContract.RawContacts) _id, contact_id, display_name, account_type, account_name
//   data[/<id>]          (ContactsContract.Data)       _id, raw_contact_id, contact_id, mimetype, is_primary,
//                                                      data1..data15 (data15 = Photo.PHOTO blob), display_name,
//                                                      lookup, photo_id
//   data/phones[/<id>]   (CommonDataKinds.Phone)       the data rows of mimetype Phone.CONTENT_ITEM_TYPE
//                                                      (number = data1, type = data2, label = data3)
// Inserting on contacts or raw_contacts creates a contact (lookup defaults to "0r<id>"). Inserting on
// data or data/phones needs raw_contact_id or contact_id; data/phones sets the phone mimetype; a
// StructuredName row sets the contact's display_name, and the first Photo row becomes its photo_id
// (ImageCache reads the photo back through data/<photo_id>). Deleting a contact deletes its data rows.
// Test side: Robolectric.buildContentProvider(ContactsProvider.class).create("com.android.contacts").
// The store starts empty.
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
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class ContactsProvider extends ContentProvider {

    public static final String AUTHORITY = ContactsContract.AUTHORITY;

    static final String DB_NAME = "device_contacts.db";

    static final int CONTACTS = 1;
    static final int CONTACTS_ID = 2;
    static final int RAW_CONTACTS = 3;
    static final int RAW_CONTACTS_ID = 4;
    static final int DATA = 5;
    static final int DATA_ID = 6;
    static final int PHONES = 7;
    static final int PHONES_ID = 8;

    static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(AUTHORITY, "contacts", CONTACTS);
        sMatcher.addURI(AUTHORITY, "contacts/#", CONTACTS_ID);
        sMatcher.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
        sMatcher.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACTS_ID);
        sMatcher.addURI(AUTHORITY, "data", DATA);
        sMatcher.addURI(AUTHORITY, "data/#", DATA_ID);
        sMatcher.addURI(AUTHORITY, "data/phones", PHONES);
        sMatcher.addURI(AUTHORITY, "data/phones/#", PHONES_ID);
    }

    static final List<String> CONTACT_COLUMNS =
            Arrays.asList("display_name", "lookup", "photo_id", "account_type", "account_name");
    static final List<String> DATA_COLUMNS = Arrays.asList("raw_contact_id", "mimetype", "is_primary",
            "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10",
            "data11", "data12", "data13", "data14", "data15");

    static class Helper extends SQLiteOpenHelper {
        Helper(Context ctx) {
            super(ctx, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                    + " lookup TEXT, photo_id INTEGER, account_type TEXT, account_name TEXT)");
            // data1..data15 have no declared type, so values keep the type they were stored with.
            StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " raw_contact_id INTEGER NOT NULL, mimetype TEXT, is_primary INTEGER DEFAULT 0");
            StringBuilder view = new StringBuilder("CREATE VIEW view_data AS SELECT d._id AS _id,"
                    + " d.raw_contact_id AS raw_contact_id, d.raw_contact_id AS contact_id,"
                    + " d.mimetype AS mimetype, d.is_primary AS is_primary");
            for (int i = 1; i <= 15; ++i) {
                data.append(", data").append(i);
                view.append(", d.data").append(i).append(" AS data").append(i);
            }
            db.execSQL(data.append(")").toString());
            db.execSQL(view.append(", c.display_name AS display_name, c.lookup AS lookup,"
                    + " c.photo_id AS photo_id FROM data d JOIN contacts c ON c._id = d.raw_contact_id").toString());
            db.execSQL("CREATE VIEW view_raw_contacts AS SELECT _id, _id AS contact_id, display_name,"
                    + " account_type, account_name FROM contacts");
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
        int match = sMatcher.match(uri);
        return mHelper.getReadableDatabase().query(view(match), projection, where(uri, match, selection),
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = sMatcher.match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues values = initialValues == null ? new ContentValues() : initialValues;
        long id;
        if (match == CONTACTS || match == RAW_CONTACTS) {
            id = db.insert("contacts", null, filter(values, CONTACT_COLUMNS));
            if (id >= 0 && values.getAsString("lookup") == null) {
                db.execSQL("UPDATE contacts SET lookup = '0r" + id + "' WHERE _id = " + id);
            }
        } else if (match == DATA || match == PHONES) {
            ContentValues data = filter(values, DATA_COLUMNS);
            if (!data.containsKey("raw_contact_id")) {
                data.put("raw_contact_id", values.getAsLong("contact_id"));
            }
            if (data.getAsLong("raw_contact_id") == null) {
                throw new IllegalArgumentException("raw_contact_id or contact_id required: " + uri);
            }
            if (match == PHONES) {
                data.put("mimetype", Phone.CONTENT_ITEM_TYPE);
            }
            id = db.insert("data", null, data);
            if (id >= 0) {
                updateContactFromData(db, data, id);
            }
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (id < 0) {
            return null;
        }
        Uri result = ContentUris.withAppendedId(uri, id);
        notifyChange(result);
        return result;
    }

    void updateContactFromData(SQLiteDatabase db, ContentValues data, long dataId) {
        String contactId = data.getAsString("raw_contact_id");
        String mimetype = data.getAsString("mimetype");
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
            String name = data.getAsString(StructuredName.DISPLAY_NAME);
            if (TextUtils.isEmpty(name)) {
                String given = data.getAsString(StructuredName.GIVEN_NAME);
                String family = data.getAsString(StructuredName.FAMILY_NAME);
                name = TextUtils.isEmpty(given) ? family : TextUtils.isEmpty(family) ? given : given + " " + family;
            }
            ContentValues contact = new ContentValues();
            contact.put("display_name", name);
            db.update("contacts", contact, "_id = ?", new String[] { contactId });
        } else if (Photo.CONTENT_ITEM_TYPE.equals(mimetype)) {
            ContentValues contact = new ContentValues();
            contact.put("photo_id", dataId);
            db.update("contacts", contact, "_id = ? AND photo_id IS NULL", new String[] { contactId });
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = sMatcher.match(uri);
        boolean contacts = isContactUri(match);
        ContentValues filtered = filter(values, contacts ? CONTACT_COLUMNS : DATA_COLUMNS);
        int count = mHelper.getWritableDatabase().update(contacts ? "contacts" : "data", filtered,
                idsIn(match, where(uri, match, selection)), selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = sMatcher.match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = db.delete(isContactUri(match) ? "contacts" : "data",
                idsIn(match, where(uri, match, selection)), selectionArgs);
        if (count > 0) {
            db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM contacts)");
            db.execSQL("UPDATE contacts SET photo_id = NULL WHERE photo_id NOT IN (SELECT _id FROM data)");
            notifyChange(uri);
        }
        return count;
    }

    static boolean isContactUri(int match) {
        return match == CONTACTS || match == CONTACTS_ID || match == RAW_CONTACTS || match == RAW_CONTACTS_ID;
    }

    static String view(int match) {
        switch (match) {
            case CONTACTS:
            case CONTACTS_ID:
                return "contacts";
            case RAW_CONTACTS:
            case RAW_CONTACTS_ID:
                return "view_raw_contacts";
            case DATA:
            case DATA_ID:
            case PHONES:
            case PHONES_ID:
                return "view_data";
            default:
                throw new IllegalArgumentException("Unknown URI code " + match);
        }
    }

    static String where(Uri uri, int match, String selection) {
        String where = null;
        if (match == CONTACTS_ID || match == RAW_CONTACTS_ID || match == DATA_ID || match == PHONES_ID) {
            where = "_id = " + ContentUris.parseId(uri);
        }
        if (match == PHONES || match == PHONES_ID) {
            where = DatabaseUtils.concatenateWhere(where, "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        }
        return DatabaseUtils.concatenateWhere(where, selection);
    }

    /** Update and delete select their rows through the queried view, so selections may use its columns. */
    static String idsIn(int match, String where) {
        return "_id IN (SELECT _id FROM " + view(match) + (TextUtils.isEmpty(where) ? "" : " WHERE " + where) + ")";
    }

    static ContentValues filter(ContentValues values, List<String> columns) {
        ContentValues result = new ContentValues();
        if (values == null) {
            return result;
        }
        for (String key : values.keySet()) {
            if (columns.contains(key)) {
                result.putObject(key, values.get(key));
            } else if (key.equals("contact_id") && columns == DATA_COLUMNS) {
                result.putObject("raw_contact_id", values.get(key));
            }
        }
        return result;
    }

    void notifyChange(Uri uri) {
        ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(uri, null);
        if (!uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
            cr.notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        }
        cr.notifyChange(ContactsContract.AUTHORITY_URI, null);
    }
}
