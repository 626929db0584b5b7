/*
 * Stand-in for the system's ContactsProvider (authority com.android.contacts), which Robolectric
 * does not have: on SQLite it keeps raw contacts (account, sourceid, deleted flag, contact_id;
 * each new raw contact gets a contact of its own), their data rows, account settings and
 * aggregation exceptions (TYPE_KEEP_TOGETHER puts both raw contacts under one contact). A sync
 * adapter's delete removes raw contacts with their data; anyone else's marks them deleted.
 * applyBatch with back references is ContentProvider's own. The start and the tests register it.
 */
package app.msgapp.messenger.standins

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.ContactsContract

class ContactsProviderStandIn : ContentProvider() {
    private lateinit var helper: SQLiteOpenHelper
    private val db: SQLiteDatabase get() = helper.writableDatabase
    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS)
        addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACT)
        addURI(ContactsContract.AUTHORITY, "data", DATA)
        addURI(ContactsContract.AUTHORITY, "data/#", DATA_ROW)
        addURI(ContactsContract.AUTHORITY, "settings", SETTINGS)
        addURI(ContactsContract.AUTHORITY, "aggregation_exceptions", AGGREGATION_EXCEPTIONS)
    }

    override fun onCreate(): Boolean {
        helper = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT, account_type TEXT, sourceid TEXT, deleted INTEGER NOT NULL DEFAULT 0)")
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data_sync1 TEXT, is_read_only INTEGER NOT NULL DEFAULT 0)")
                db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, should_sync INTEGER, ungrouped_visible INTEGER)")
                db.execSQL("CREATE TABLE aggregation_exceptions (type INTEGER, raw_contact_id1 INTEGER, raw_contact_id2 INTEGER, UNIQUE (raw_contact_id1, raw_contact_id2) ON CONFLICT REPLACE)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
        return true
    }

    private fun table(uri: Uri) = when (matcher.match(uri)) {
        RAW_CONTACTS, RAW_CONTACT -> "raw_contacts"
        DATA, DATA_ROW -> "data"
        SETTINGS -> "settings"
        AGGREGATION_EXCEPTIONS -> "aggregation_exceptions"
        else -> throw IllegalArgumentException("Unsupported URI $uri")
    }

    /** The selection, narrowed to the row that the URI names. */
    private fun where(uri: Uri, selection: String?, args: Array<out String>?): Pair<String?, Array<String>?> {
        val match = matcher.match(uri)
        if (match != RAW_CONTACT && match != DATA_ROW) return selection to args?.map { it }?.toTypedArray()
        val id = "_id=?" + if (selection.isNullOrBlank()) "" else " AND ($selection)"
        return id to (listOf(uri.lastPathSegment!!) + args.orEmpty()).toTypedArray()
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (where, args) = where(uri, selection, selectionArgs)
        return db.query(table(uri), projection?.map { it }?.toTypedArray(), where, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val table = table(uri)
        // A raw contact kept on the phone may come with no values at all.
        val id = db.insertOrThrow(table, "account_name".takeIf { table == "raw_contacts" }, values ?: ContentValues())
        // A new raw contact is a contact of its own until aggregation joins it with another.
        if (table == "raw_contacts") db.execSQL("UPDATE raw_contacts SET contact_id=_id WHERE _id=?", arrayOf(id))
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        if (matcher.match(uri) == AGGREGATION_EXCEPTIONS) return aggregate(values!!)
        val (where, args) = where(uri, selection, selectionArgs)
        return db.update(table(uri), values, where, args)
    }

    private fun aggregate(values: ContentValues): Int {
        val first = values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1)
        val second = values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2)
        val contacts = listOf(first, second).map { id ->
            db.rawQuery("SELECT contact_id FROM raw_contacts WHERE _id=?", arrayOf(id.toString())).use { if (it.moveToFirst()) it.getLong(0) else return 0 }
        }
        db.insert("aggregation_exceptions", null, values)
        if (values.getAsInteger(ContactsContract.AggregationExceptions.TYPE) == ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER) {
            db.execSQL("UPDATE raw_contacts SET contact_id=? WHERE contact_id IN (?, ?)", arrayOf(contacts.min(), contacts[0], contacts[1]))
        }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (where, args) = where(uri, selection, selectionArgs)
        val table = table(uri)
        if (table != "raw_contacts") return db.delete(table, where, args)
        if (uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER) != "true") {
            return db.update(table, ContentValues().apply { put(ContactsContract.RawContacts.DELETED, 1) }, where, args)
        }
        val ids = db.query(table, arrayOf("_id"), where, args, null, null, null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getLong(0) else null }.toList()
        }
        ids.forEach { id ->
            db.delete("data", "raw_contact_id=?", arrayOf(id.toString()))
            db.delete(table, "_id=?", arrayOf(id.toString()))
        }
        return ids.size
    }

    override fun getType(uri: Uri): String? = null

    private companion object {
        const val RAW_CONTACTS = 1
        const val RAW_CONTACT = 2
        const val DATA = 3
        const val DATA_ROW = 4
        const val SETTINGS = 5
        const val AGGREGATION_EXCEPTIONS = 6
    }
}
