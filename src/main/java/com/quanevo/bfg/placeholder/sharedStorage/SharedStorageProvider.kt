/*
 * Exposes a single SQLite key/value table through a content provider, so other components can read
 * and write string values by key using content URIs. The URI matcher sorts each request into
 * either a whole-table request or a single-row request. Each CRUD method then builds its own
 * selection from that result and runs it against the one table. Every method takes its database
 * from the helper created in onCreate, so onCreate must have found a context before any request
 * arrives. Writes call notifyChange, and query cursors subscribe to their URI, so observers see
 * updates.
 */
package com.quanevo.bfg.placeholder.sharedStorage

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.util.Log

class SharedStorageProvider: ContentProvider() {

    private val TAG = SharedStorageProvider::class.simpleName

    companion object staticFields {
        /**
         * One name is used for the database file, the table and the URI path segment.
         */
        val m_dbName = "shared_storage"
        val m_dbVersion = 1
        val m_dbCreateQuery = "CREATE TABLE IF NOT EXISTS `${m_dbName}` (\n" +
                "  `${dbFields._key}` varchar(255) primary key,\n" +
                "  `${dbFields._value}` varchar(255),\n" +
                "  `${dbFields._updated}` timestamp default current_timestamp\n" +
                ");"


        val AUTHORITY = "com.quanevo.sc5." + SharedStorageProvider::class.simpleName
        fun fullContentPathFromAuthority(authority: String): String {
            return "content://" + authority + "/" + m_dbName
        }
        val CONTENT_STR = fullContentPathFromAuthority(AUTHORITY)
        val CONTENT_URI: Uri = Uri.parse(CONTENT_STR)
    }

    /**
     * Codes returned by sUriMatcher.match; anything unmatched yields UriMatcher.NO_MATCH.
     */
    object requestType {
        const val WHOLE_TABLE = 1
        const val ROW_BY_KEY = 2
    }

    object dbFields {
        val _key = "_key"
        val _value = "_value"
        val _updated = "_updated"
    }


    private val sUriMatcher: UriMatcher

    /**
     * "shared_storage" maps to WHOLE_TABLE, and "shared_storage/<one segment>" maps to ROW_BY_KEY,
     * with that segment used as the key.
     */
    init {
        sUriMatcher = UriMatcher(UriMatcher.NO_MATCH)
        sUriMatcher.addURI(staticFields.AUTHORITY, staticFields.m_dbName, requestType.WHOLE_TABLE)
        sUriMatcher.addURI(staticFields.AUTHORITY, "${staticFields.m_dbName}/*", requestType.ROW_BY_KEY)
    }

    private class DBHelper(context: Context): SQLiteOpenHelper(context,
    staticFields.m_dbName, null, staticFields.m_dbVersion
    ) {
        override fun onCreate(db: SQLiteDatabase?) {
            db?.execSQL(staticFields.m_dbCreateQuery)
        }

        override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        }
    }

    private var m_dbHelper: DBHelper? = null
    private var m_db: SQLiteDatabase? = null

    /**
     * Returns false when no context is attached. The helper opens or creates the database only
     * when writableDatabase is first read.
     */
    override fun onCreate(): Boolean {
        Log.d(TAG, "onCreate")
        return context?.let {
            m_dbHelper = DBHelper(it)
            true
        } ?: false
    }

    /**
     * Only the table URI is accepted. Because replace is used, inserting an existing _key
     * overwrites that row instead of failing. The returned URI appends the key, so key "a" yields
     * .../shared_storage/a.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        Log.d(TAG, "insert: $uri")
        if (sUriMatcher.match(uri) != requestType.WHOLE_TABLE) {
            throw IllegalArgumentException("Wrong URI: $uri")
        }

        m_db = m_dbHelper?.writableDatabase
        val id = m_db?.replace(staticFields.m_dbName, null, values)
        val solvedUri = id?.let {
            Uri.withAppendedPath(staticFields.CONTENT_URI, values?.getAsString(dbFields._key))
        } ?: throw IllegalArgumentException("Unable to insert into db: $uri")
        context?.contentResolver?.notifyChange(solvedUri, null)

        return solvedUri
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor? {
        Log.d(TAG, "query: $uri")

        val builder = SQLiteQueryBuilder()
        builder.tables = staticFields.m_dbName

        // Mapping each column to itself limits requested columns to the three table columns; a
        // null projection selects all of them.
        val projectionMap = HashMap<String, String>()
        projectionMap.put(dbFields._key, dbFields._key)
        projectionMap.put(dbFields._value, dbFields._value)
        projectionMap.put(dbFields._updated, dbFields._updated)
        builder.projectionMap = projectionMap

        var db_selection: String? = null
        var db_selargs: Array<String>? = null

        when(sUriMatcher.match(uri)) {
            // The key is bound as an argument taken from the last path segment, and the caller's
            // selection is not used.
            requestType.ROW_BY_KEY -> {
                Log.d(TAG, "ROW_BY_KEY")
                db_selection = "${dbFields._key} = ?"
                db_selargs = arrayOf(
                    uri.lastPathSegment ?: ""
                )
            }
            requestType.WHOLE_TABLE -> {
                Log.d(TAG, "WHOLE_TABLE")
                db_selection = selection
                db_selargs = selectionArgs
            }
        }

        m_db = m_dbHelper?.writableDatabase
        val cursor = builder.query(m_db, projection, db_selection, db_selargs,
        null, null, null)
        // Subscribes the cursor to the request URI, so notifyChange from the write methods lets
        // observers requery.
        cursor.setNotificationUri(context?.contentResolver, uri)
        return cursor
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?,
    selectionArgs: Array<String>?
    ): Int {
        Log.d(TAG, "update: $uri")

        val db_selection = when(sUriMatcher.match(uri)) {
            requestType.WHOLE_TABLE -> {
                Log.d(TAG, "WHOLE_TABLE")
                selection
            }
            // The key is inlined as a quoted literal, so selectionArgs still bind only the ? marks
            // in the caller's selection. For example, .../shared_storage/foo with "_value = ?"
            // becomes "_value = ? AND _key = 'foo'".
            requestType.ROW_BY_KEY -> {
                Log.d(TAG, "ROW_BY_KEY")
                val rowId = uri.lastPathSegment
                Log.d(TAG, "row id = $rowId")
                if (selection.isNullOrEmpty())
                    "${dbFields._key} = ${DatabaseUtils.sqlEscapeString(rowId)}"
                else
                    "$selection AND ${dbFields._key} = ${DatabaseUtils.sqlEscapeString(rowId)}"
            }
            else -> {
                throw IllegalArgumentException("Wrong URI: $uri")
            }
        }

        m_db = m_dbHelper?.writableDatabase
        // Returns 0 when no database could be opened.
        val updCount = m_db?.update(staticFields.m_dbName, values, db_selection, selectionArgs) ?: 0
        context?.contentResolver?.notifyChange(uri, null)

        return updCount
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        Log.d(TAG, "delete: $uri")

        val db_selection = when(sUriMatcher.match(uri)) {
            requestType.WHOLE_TABLE -> {
                Log.d(TAG, "WHOLE_TABLE")
                selection
            }
            // This is the same selection building as in update: the caller's clause is ANDed with
            // the escaped key from the path.
            requestType.ROW_BY_KEY -> {
                Log.d(TAG, "ROW_BY_KEY")
                val rowId = uri.lastPathSegment
                Log.d(TAG, "row id = $rowId")
                if (selection.isNullOrEmpty())
                    "${dbFields._key} = ${DatabaseUtils.sqlEscapeString(rowId)}"
                else
                    "$selection AND ${dbFields._key} = ${DatabaseUtils.sqlEscapeString(rowId)}"
            }
            else -> {
                throw IllegalArgumentException("Wrong URI: $uri")
            }
        }

        m_db = m_dbHelper?.writableDatabase
        // A null db_selection deletes every row in the table.
        val delCount = m_db?.delete(staticFields.m_dbName, db_selection, selectionArgs) ?: 0
        context?.contentResolver?.notifyChange(uri, null)

        return delCount
    }

    override fun getType(uri: Uri): String? {
        Log.d(TAG, "getType: $uri")

        // The table URI gets the ".dir" form, a row URI gets the ".item" form, and unmatched URIs
        // get null.
        val mimeTypeStr = "vnd.android.${staticFields.m_dbName}.item" +
                "${staticFields.AUTHORITY}." +
                staticFields.m_dbName

        return when (sUriMatcher.match(uri)) {
            requestType.WHOLE_TABLE -> {
                mimeTypeStr.replace(".item", ".dir")
            }
            requestType.ROW_BY_KEY -> mimeTypeStr
            else -> null
        }
    }
}
