/*
 * Stores string key/value pairs in one SQLite table and exposes them through a content provider
 * whose authority is the game id followed by ".DCContentProvider". The companion object builds
 * authorities and URIs and lists other installed providers whose authority matches the same naming
 * pattern, with this app's provider first. Every request builds a fresh UriMatcher from the
 * incoming URI's authority. The bare table path selects whole-table operations, and the table path
 * plus a numeric segment selects the single row whose key is that segment. onCreate opens the
 * writable database that every other operation uses, and write operations notify resolver
 * observers so cursors from query refresh.
 */
package com.quanevo.dominiclub

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri

class DCContentProvider : ContentProvider() {

    companion object {
        object contentProviderStuff{
            val CURSOR_DIR = "vnd.android.cursor.dir"
            val CURSOR_ITEM = "vnd.android.cursor.item"

            /**
             * Strips every occurrence of the class suffix from the authority and appends it once.
             * For example, "a.b.DCContentProvider" gives back "a.b.DCContentProvider" and "a.b"
             * becomes "a.b.DCContentProvider"; a null authority yields just ".DCContentProvider".
             */
            fun getProviderNameByUri(uri: Uri): String {
                val className = "." + DCContentProvider::class.simpleName
                val reqProvider = uri.authority.orEmpty().replace(className,"")
                return reqProvider + className
            }

            fun getProviderNameByGameInfo(): String {
                val className = "." + DCContentProvider::class.simpleName

                val gameId = Helper.staticFields.m_gameInfo.m_gameId
                return gameId + className
            }

            fun getURL(): String {
                return "content://" + getProviderNameByGameInfo() +
                        "/" + dbStuff.m_tableName
            }

            fun getContentUri(): Uri {
                return Uri.parse(getURL())
            }
        }

        object dbStuff {
            val m_dbName = "DClub"
            val m_tableName = "config"
            val m_dbVersion = 1
            /**
             * The key is the primary key, which lets insert's replace overwrite an existing row
             * with the same key instead of adding a second one.
             */
            val m_createDbTable = "CREATE TABLE " + m_tableName +
                    " (_key CHAR(64) PRIMARY KEY NOT NULL, _value CHAR(128) NOT NULL);"
            val m_dropDbTable = "DROP TABLE IF EXISTS " + m_tableName
            /**
             * Rebuilt on every query call, so its contents never outlive one request.
             */
            var m_keysProjectionMap: HashMap<String, String> = HashMap()
        }

        object dbFields {
            val _key = "_key"
            val _value = "_value"
        }

        object possibleRequests {
            const val CONFIG = 1
            const val CONFIG_BY_KEY = 2
        }

        object Matcher {
            /**
             * The authority registered is derived from the URI being matched, so the authority
             * part always matches for any authority ending in the class suffix. The "#" wildcard
             * accepts only digits, so only numeric keys reach CONFIG_BY_KEY; any other key segment
             * gives NO_MATCH.
             */
            fun get(uri: Uri): UriMatcher {
                val sUriMatcher = UriMatcher(UriMatcher.NO_MATCH)
                sUriMatcher.addURI(contentProviderStuff.getProviderNameByUri(uri),
                    dbStuff.m_tableName, possibleRequests.CONFIG)
                sUriMatcher.addURI(contentProviderStuff.getProviderNameByUri(uri),
                    dbStuff.m_tableName + "/#", possibleRequests.CONFIG_BY_KEY)
                return sUriMatcher
            }
        }

        fun isOurProvider(inProvider: String): Boolean{
            val cur = contentProviderStuff.getProviderNameByGameInfo()
            val curPath = getFullProviderPath(cur)
            return curPath == inProvider
        }

        private fun getFullProviderPath(inProvider: String): String {
            return "content://" + inProvider + "/" +
                    dbStuff.m_tableName
        }

        /**
         * The result always holds this app's own provider URI at index 0, whether or not the
         * package scan finds it. Every other entry is a different installed authority that
         * contains "com.quanevo." followed later by "DCContentProvider".
         */
        public fun getDCContentProviders(context: Context) : ArrayList<String> {
            val res = arrayListOf<String>()
            val myProvider = contentProviderStuff.getProviderNameByGameInfo()

            val packs =
                context.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)

            for (pack in packs) {
                if (null == pack.providers) continue
                for (provider in pack.providers) {
                    if (null == provider || null == provider.authority) continue
                    val regex = Regex("com\\.quanevo\\..*DCContentProvider")
                    val dcProvider = provider.authority
                    // The own authority is skipped here because it is inserted at the front
                    // afterwards, and skipping it keeps it from appearing twice.
                    if (null != dcProvider &&
                        dcProvider != myProvider && regex.containsMatchIn(dcProvider)) {
                        res.add(getFullProviderPath(dcProvider))
                    }
                }
            }

            res.add(0, getFullProviderPath(myProvider))
            return res
        }

        class DatabaseHelper : SQLiteOpenHelper {
            constructor(
                context: Context?,
                name: String?,
                factory: SQLiteDatabase.CursorFactory?,
                version: Int
            ) : super(context, name, factory, version) {}

            override fun onCreate(db: SQLiteDatabase?) {
                if (null == db) {
                    return
                }
                db.execSQL(dbStuff.m_createDbTable)
            }

            /**
             * An upgrade drops the table and recreates it empty, so all stored pairs are lost on a
             * version bump.
             */
            override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
                if (null == db) {
                    return
                }

                db.execSQL(dbStuff.m_dropDbTable)
                onCreate(db)
            }
        }
    }

    private var db: SQLiteDatabase? = null

    /**
     * Reports success only when a writable database was opened.
     */
    override fun onCreate(): Boolean {
        db = DatabaseHelper(context, dbStuff.m_dbName, null,
            dbStuff.m_dbVersion)
            .getWritableDatabase()
        return db != null
    }

    /**
     * replace returns a new row id when it succeeds, or -1 when it fails. A null database gives
     * null and an immediate null result. An exception is mapped to -1 so that it takes the update
     * fallback below.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val res = try {
            db?.replace(dbStuff.m_tableName, "", values)
        } catch ( e: Exception ){
            print(e.localizedMessage)
            -1L
        }
        res ?: return null
        if (res > 0) {
            val resUri = Uri.withAppendedPath(contentProviderStuff.getContentUri(),
                values?.getAsString(dbFields._key))
            context?.contentResolver?.notifyChange(resUri, null)
            return resUri
        }

        // the replace failed: update the entry with this key, if there is one
        val updated = this.update(uri, values, dbFields._key + " = ?",
            arrayOf(values?.getAsString(dbFields._key)))
        return if (updated > 0) uri else null
    }

    override fun query(uri: Uri, projection: Array<String?>?, selection: String?,
                       selectionArgs: Array<String?>?, sortOrder: String?): Cursor {
        val qb = SQLiteQueryBuilder()
        qb.tables = dbStuff.m_tableName
        dbStuff.m_keysProjectionMap = HashMap()
        dbStuff.m_keysProjectionMap[dbFields._key] = dbFields._key
        dbStuff.m_keysProjectionMap[dbFields._value] = dbFields._value
        // Both matched cases reset the projection map to null, so it only stays in force for
        // unmatched URIs. Those are queried over the whole table with no where clause.
        qb.projectionMap = dbStuff.m_keysProjectionMap

        var resWhere: String? = null
        var resValues: Array<String?>? = null

        val matcher = Matcher.get(uri)
        when( matcher.match(uri)) {
            possibleRequests.CONFIG -> {
                qb.projectionMap = null
                resWhere = selection
                resValues = selectionArgs
            }
            possibleRequests.CONFIG_BY_KEY -> {
                resWhere = dbFields._key + " = ?"
                // For "config/<key>" the segments are ["config", "<key>"], so index 1 is the key.
                resValues = arrayOf(uri.pathSegments[1])
                qb.projectionMap = null
            }
            else -> {}
        }

        val ret = qb.query(db, projection, resWhere, resValues, null,
            null, sortOrder)

        // Ties the cursor to the request URI so that notifyChange on that URI from update or
        // delete refreshes it.
        ret.setNotificationUri(context?.contentResolver, uri)
        return ret
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<String?>?): Int {
        // match the uri to tell a single entry from the whole table
        val res = when (Matcher.get(uri).match(uri)) {
            possibleRequests.CONFIG -> {
                db?.update (dbStuff.m_tableName, values, selection, selectionArgs)
            }
            possibleRequests.CONFIG_BY_KEY -> {
                db?.update(dbStuff.m_tableName, values,
                    dbFields._key + " = ?",
                    arrayOf(uri.pathSegments[1]))
            }
            else -> 0
        }

        // Observers are notified even when nothing matched or no row changed. A null database or
        // an unmatched URI returns 0.
        context?.contentResolver?.notifyChange(uri, null)
        return res ?: 0
    }

    /**
     * Mirrors update. Whole-table deletes honour the caller's selection, while single-entry
     * deletes remove the row whose key equals the path segment.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String?>?): Int {
        val res = when (Matcher.get(uri).match(uri)) {
            possibleRequests.CONFIG -> db?.delete( dbStuff.m_tableName, selection, selectionArgs)
            possibleRequests.CONFIG_BY_KEY -> db?.delete(
                dbStuff.m_tableName,
                dbFields._key + " = ?",
                arrayOf(uri.pathSegments[1]))
            else -> 0
        }

        context?.contentResolver?.notifyChange(uri, null)
        return res ?: 0
    }

    /**
     * Returns "vnd.android.cursor.dir/vnd.quanevo.DClub" for the table and the cursor.item variant
     * for one entry. Any other URI throws.
     */
    override fun getType(uri: Uri): String? {
        return when (Matcher.get(uri).match(uri)) {
            possibleRequests.CONFIG -> {
                contentProviderStuff.CURSOR_DIR + "/vnd.quanevo." +
                        dbStuff.m_dbName
            }
            possibleRequests.CONFIG_BY_KEY -> {
                contentProviderStuff.CURSOR_ITEM + "/vnd.quanevo." +
                        dbStuff.m_dbName
            }
            else -> throw IllegalArgumentException("Unsupported URI: $uri")
        }
    }
}
