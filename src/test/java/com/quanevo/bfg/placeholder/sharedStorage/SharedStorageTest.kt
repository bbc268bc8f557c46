/*
 * Tests SharedStorage and this app's SharedStorageProvider on a Robolectric activity. The first
 * test gives this app a signature and writes values. It then installs two apps whose providers
 * return fixed rows and resets the singleton, showing that rows from the same signer merge by
 * newest _updated while the other signer is skipped. The second test drives this app's own
 * provider by key through a ContentResolver.
 */
package com.quanevo.bfg.placeholder.sharedStorage

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.Signature
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.quanevo.bfg.placeholder.MainActivity
import com.quanevo.bfg.placeholder.OtherApps
import com.quanevo.bfg.placeholder.valuesAt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ContentProviderController

@RunWith(RobolectricTestRunner::class)
class SharedStorageTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val resolver = activity.contentResolver

    // Another app's records, as its SharedStorageProvider gives them: value, updated, key
    private class OtherAppProvider(private val rows: List<Array<String>>) : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                           selectionArgs: Array<String>?, sortOrder: String?): Cursor {
            return MatrixCursor(arrayOf("_value", "_updated", "_key")).apply { rows.forEach { addRow(it) } }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    }

    // As at the next start: SharedStorage keeps one instance a process
    private fun nextStart() {
        // Clears the private static m_instance by reflection, so the next SharedStorage call
        // builds a new instance, as a new process would. Without the reset, the merge checked
        // after installOtherApp would not be seen.
        SharedStorage::class.java.getDeclaredField("m_instance").apply { isAccessible = true }.set(null, null)
    }

    private fun installOtherApp(packageName: String, signer: String, vararg rows: Array<String>) {
        val authority = "$packageName.SharedStorageProvider"
        OtherApps.install(activity, packageName, authority, signer)
        ContentProviderController.of(OtherAppProvider(rows.toList())).create(authority)
    }

    @Test
    fun valuesAreKeptAndMergedWithTheAppsOfTheSameSigner() {
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
            .signatures = arrayOf(Signature("quanevo".toByteArray()))
        // Static fields outlive a single test in the Robolectric sandbox, so the singleton is
        // reset before this test writes.
        nextStart()
        SharedStorage.setValue(activity, "best_score", "42")
        SharedStorage.setValue(activity, "theme", "silver")
        assertEquals("42", SharedStorage.getValue(activity, "best_score"))
        assertTrue(SharedStorage.hasKey(activity, "best_score"))
        assertEquals("", SharedStorage.getValue(activity, "unknown"))
        assertFalse(SharedStorage.hasKey(activity, "unknown"))

        // The same-signer app holds best_score 7 at _updated 1000000000, theme gold at 9999999999,
        // and a level that only it has. After the reset, this app's 42 survives while gold
        // replaces silver. This app's own writes must therefore carry an _updated between those
        // two values.
        installOtherApp("com.quanevo.solitaire", "quanevo",
            arrayOf("7", "1000000000", "best_score"), arrayOf("gold", "9999999999", "theme"), arrayOf("9", "1000000000", "level"))
        // Its rows carry the larger _updated, so reading them would change best_score and add
        // coins.
        installOtherApp("com.quanevo.stranger", "someone else",
            arrayOf("stolen", "9999999999", "best_score"), arrayOf("1", "9999999999", "coins"))
        nextStart()
        // the newest _updated wins; the other signer's app is not read
        assertEquals("42", SharedStorage.getValue(activity, "best_score"))
        assertEquals("gold", SharedStorage.getValue(activity, "theme"))
        assertEquals("9", SharedStorage.getValue(activity, "level"))
        assertFalse(SharedStorage.hasKey(activity, "coins"))
    }

    private fun record(key: String, value: String) = ContentValues().apply {
        put("_key", key)
        put("_value", value)
        put("_updated", 1700000000L)
    }

    @Test
    fun providerInsertsQueriesUpdatesAndDeletesByKey() {
        val table = Uri.parse("content://com.quanevo.sc5.SharedStorageProvider/shared_storage")
        val level = Uri.withAppendedPath(table, "level")
        resolver.insert(table, record("level", "3"))
        // A second insert under key level replaces the first, so the table lists two rows, not
        // three.
        resolver.insert(table, record("level", "4"))
        resolver.insert(table, record("theme", "gold"))
        assertEquals(listOf("4", "gold"), resolver.valuesAt(table))
        assertEquals(listOf("4"), resolver.valuesAt(level))
        resolver.query(table, null, "_value = ?", arrayOf("gold"), null)!!.use { assertEquals(1, it.count) }

        assertEquals(1, resolver.update(level, ContentValues().apply { put("_value", "5") }, null, null))
        assertEquals(listOf("5"), resolver.valuesAt(level))
        assertEquals(1, resolver.delete(level, null, null))
        assertEquals(listOf("gold"), resolver.valuesAt(table))

        // getType answers a dir type for the table path and an item type for a key path.
        assertEquals("vnd.android.shared_storage.dircom.quanevo.sc5.SharedStorageProvider.shared_storage", resolver.getType(table))
        assertEquals("vnd.android.shared_storage.itemcom.quanevo.sc5.SharedStorageProvider.shared_storage", resolver.getType(level))
        // Inserts are accepted only on the table path.
        assertThrows(IllegalArgumentException::class.java) { resolver.insert(level, record("level", "6")) }
    }
}
