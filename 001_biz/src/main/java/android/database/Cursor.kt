/*
 * Closeable row reader: find a column's index by name, then read its string.
 */
package android.database

import java.io.Closeable

interface Cursor : Closeable {
    fun moveToFirst(): Boolean
    fun getString(column: Int): String?
    fun getColumnIndex(name: String): Int
}
