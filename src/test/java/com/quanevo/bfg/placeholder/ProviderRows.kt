/*
 * Reads every row in cursor order and closes the cursor. A null cursor, as from an authority
 * nobody serves, throws a NullPointerException.
 */
package com.quanevo.bfg.placeholder

import android.content.ContentResolver
import android.net.Uri

// The _value column of each row that a provider gives for uri
fun ContentResolver.valuesAt(uri: Uri): List<String> {
    return query(uri, null, null, null, null)!!.use { cursor ->
        generateSequence { if (cursor.moveToNext()) cursor.getString(cursor.getColumnIndexOrThrow("_value")) else null }.toList()
    }
}
