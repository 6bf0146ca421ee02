package com.fenrinia.gpstracking.ui;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The phone's address book for the tests (Robolectric has none): raw contacts, their data rows
 * and groups in SQLite, with the views the app reads (data, phones, e-mails, phone lookup). A
 * raw contact is its own contact; its display name is its structured-name row.
 */
public final class AddressBook extends ContentProvider {

    private static final String CONTACTS = "(SELECT r._id AS _id, r._id AS contact_id, n.data1 AS display_name, 40 AS display_name_source,"
            + " 0 AS times_contacted, NULL AS photo_uri, EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '"
            + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM raw_contacts r LEFT JOIN data n ON n.raw_contact_id = r._id"
            + " AND n.mimetype = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "')";
    private static final String DATA = "(SELECT d.*, c.contact_id, c.display_name, c.display_name_source, c.times_contacted FROM data d JOIN "
            + CONTACTS + " c ON c._id = d.raw_contact_id)";

    private SQLiteDatabase db;

    /** Registers a new, empty address book under the contacts authority. */
    public static AddressBook install() {
        return Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT,"
                + " data15 BLOB)");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT)");
        return true;
    }

    /** Adds a contact with a phone number or an e-mail address (either may be null). */
    public long add(String name, String phone, String email) {
        ContentValues raw = new ContentValues();
        raw.putNull("account_name");
        long id = db.insert("raw_contacts", null, raw);
        row(id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name);
        row(id, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, "1");
        if (phone != null) row(id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone);
        if (email != null) row(id, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email);
        return id;
    }

    private void row(long rawId, String mimetype, String value) {
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", rawId);
        values.put("mimetype", mimetype);
        values.put("data1", value);
        // A number is a mobile one (Phone.TYPE 2).
        values.put("data2", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype) ? "2" : null);
        db.insert("data", null, values);
    }

    private static String table(Uri uri) {
        String path = uri.getPath();
        if (path.startsWith("/raw_contacts")) return "raw_contacts";
        if (path.startsWith("/groups")) return "groups";
        if (path.matches("/contacts/\\d+")) return "(SELECT * FROM " + CONTACTS + " WHERE _id = " + ContentUris.parseId(uri) + ")";
        if (path.startsWith("/phone_lookup/")) {
            return "(SELECT c.* FROM " + CONTACTS + " c JOIN data p ON p.raw_contact_id = c._id AND p.mimetype = '"
                    + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND p.data1 = "
                    + android.database.DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) + ")";
        }
        if (path.startsWith("/data/phones")) return "(SELECT * FROM " + DATA + " WHERE mimetype = '"
                + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "')";
        if (path.startsWith("/data/emails")) return "(SELECT * FROM " + DATA + " WHERE mimetype = '"
                + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'" + (path.startsWith("/data/emails/lookup/")
                ? " AND data1 = " + android.database.DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) : "") + ")";
        return DATA;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query(table(uri), projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPath().startsWith("/data") ? "data" : table(uri);
        return ContentUris.withAppendedId(uri, db.insert(table, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
