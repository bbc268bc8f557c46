/*
 * Tests DCContentProvider's config table, whose rows are keyed by a number. A second insert under
 * a key replaces the first, and a key path selects one row. An insert without _key returns null
 * and changes nothing. The provider list puts this game's own config URI first, followed by other
 * installed games, but not every package that has a DCContentProvider authority.
 */
package com.quanevo.dominiclub

import android.content.ContentValues
import android.net.Uri
import com.quanevo.bfg.placeholder.MainActivity
import com.quanevo.bfg.placeholder.NativeLog.lines
import com.quanevo.bfg.placeholder.NativeLog.waitFor
import com.quanevo.bfg.placeholder.OtherApps
import com.quanevo.bfg.placeholder.valuesAt
import com.quanevo.dominiclub.server.DominiClubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DCContentProviderTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val resolver = activity.contentResolver
    private val config = Uri.parse("content://com.quanevo.sc5.DCContentProvider/config")

    private fun entry(key: String, value: String) = ContentValues().apply {
        put("_key", key)
        put("_value", value)
    }

    @Test
    fun configIsInsertedQueriedUpdatedAndDeletedByNumber() {
        resolver.insert(config, entry("1", "a"))
        // Key 1, inserted twice, keeps one row with the later value b.
        resolver.insert(config, entry("1", "b"))
        resolver.insert(config, entry("2", "c"))
        val second = Uri.withAppendedPath(config, "2")
        assertEquals(listOf("b", "c"), resolver.valuesAt(config))
        assertEquals(listOf("c"), resolver.valuesAt(second))
        // The selection is applied, so only the row whose _value is b matches.
        resolver.query(config, null, "_value = ?", arrayOf("b"), null)!!.use { assertEquals(1, it.count) }

        assertEquals(1, resolver.update(second, ContentValues().apply { put("_value", "d") }, null, null))
        assertEquals(listOf("d"), resolver.valuesAt(second))
        assertEquals(1, resolver.delete(Uri.withAppendedPath(config, "1"), null, null))
        assertEquals(listOf("d"), resolver.valuesAt(config))

        // getType gives a dir type for the table and an item type for a key path. Any other path
        // throws IllegalArgumentException.
        assertEquals("vnd.android.cursor.dir/vnd.quanevo.DClub", resolver.getType(config))
        assertEquals("vnd.android.cursor.item/vnd.quanevo.DClub", resolver.getType(second))
        assertThrows(IllegalArgumentException::class.java) {
            resolver.getType(Uri.parse("content://com.quanevo.sc5.DCContentProvider/other"))
        }
    }

    @Test
    fun anInsertThatFailsChangesNoRowAndReturnsNull() {
        resolver.insert(config, entry("1", "a"))
        // Without _key the insert gives null, and row 1 keeps a.
        assertEquals(null, resolver.insert(config, ContentValues().apply { put("_value", "b") }))
        assertEquals(listOf("a"), resolver.valuesAt(config))
    }

    @Test
    fun providersListThisGameFirstThenTheOtherGames() {
        DominiClubServer.start(activity)
        Helper.initDClub(activity, activity.packageName, "Solitaire Club")
        assertTrue(waitFor { "onInitDCClub()" in lines() })
        // Both packages get OtherApps' default signer, so the second is left out for a reason
        // other than its signature.
        OtherApps.install(activity, "com.quanevo.mahjong", "com.quanevo.mahjong.DCContentProvider")
        OtherApps.install(activity, "org.example.game", "org.example.game.DCContentProvider")

        val own = "content://com.quanevo.sc5.DCContentProvider/config"
        assertEquals(listOf(own, "content://com.quanevo.mahjong.DCContentProvider/config"),
            DCContentProvider.getDCContentProviders(activity))
        // isOurProvider is true for this game's config URI and false for another game's.
        assertTrue(DCContentProvider.isOurProvider(own))
        assertFalse(DCContentProvider.isOurProvider("content://com.quanevo.mahjong.DCContentProvider/config"))
    }
}
