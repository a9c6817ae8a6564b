/*
 * Implements SharedPreferences over java.util.prefs, with one Preferences node per name. Editor
 * puts write to the node immediately, and apply and commit only flush it. Strings too long for one
 * Preferences value span numbered keys, a layout that getString, putString and remove all share.
 */
package android.content

import java.util.prefs.BackingStoreException
import java.util.prefs.Preferences

interface SharedPreferences {
    fun getString(key: String, defValue: String?): String?
    fun getBoolean(key: String, defValue: Boolean): Boolean
    fun getInt(key: String, defValue: Int): Int
    fun getLong(key: String, defValue: Long): Long
    fun contains(key: String): Boolean

    fun edit(): Editor

    interface Editor {
        fun putString(key: String, value: String?): Editor
        fun putBoolean(key: String, value: Boolean): Editor
        fun putInt(key: String, value: Int): Editor
        fun putLong(key: String, value: Long): Editor
        fun remove(key: String): Editor
        @Throws(BackingStoreException::class)
        fun clear(): Editor
        fun apply()
        @Throws(BackingStoreException::class)
        fun commit(): Boolean
    }

    class Stored(name: String): SharedPreferences {
        /**
         * The node path joins the riffalong.prefs property, or its default, with the name, giving
         * each name its own node.
         */
        private val prefs = Preferences.userRoot().node("${System.getProperty("riffalong.prefs", "biz/example/riffalong")}/$name")

        override fun getString(key: String, defValue: String?): String? {
            // A value too long for one Preferences entry was split over numbered keys.
            val parts = prefs.getInt("$key#parts", 0)
            // No part count means a plain entry, so a missing key yields defValue.
            if (parts == 0) return prefs.get(key, defValue)
            // A 20000-character value cut into 8192-character chunks is read back from key, key#1
            // and key#2, joined in that order.
            return (0 until parts).joinToString("") { prefs.get(if (it == 0) key else "$key#$it", "") }
        }
        override fun getBoolean(key: String, defValue: Boolean): Boolean = prefs.getBoolean(key, defValue)
        override fun getInt(key: String, defValue: Int): Int = prefs.getInt(key, defValue)
        override fun getLong(key: String, defValue: Long): Long = prefs.getLong(key, defValue)
        /**
         * Only the base key is checked; split strings keep their first chunk there, so they count
         * as present.
         */
        override fun contains(key: String): Boolean = prefs.get(key, null) != null

        override fun edit(): Editor {
            return object : Editor {
                override fun putString(key: String, value: String?): Editor {
                    // Clearing first drops chunks left by an earlier, longer value that the new
                    // one would not overwrite.
                    remove(key)
                    if(value == null) return this
                    // Preferences takes at most MAX_VALUE_LENGTH characters a value, so longer
                    // text is split over "key", "key#1", "key#2"… with the count in "key#parts".
                    val parts = value.chunked(Preferences.MAX_VALUE_LENGTH)
                    // Values up to the limit, including the empty string, are stored as one plain
                    // entry without a part count.
                    if(parts.size <= 1) prefs.put(key, value) else {
                        parts.forEachIndexed { i, part -> prefs.put(if (i == 0) key else "$key#$i", part) }
                        prefs.putInt("$key#parts", parts.size)
                    }
                    return this
                }

                override fun putBoolean(key: String, value: Boolean): Editor {
                    prefs.putBoolean(key, value)
                    return this
                }

                override fun putInt(key: String, value: Int): Editor {
                    prefs.putInt(key, value)
                    return this
                }

                override fun putLong(key: String, value: Long): Editor {
                    prefs.putLong(key, value)
                    return this
                }

                override fun remove(key: String): Editor {
                    // Chunk 0 lives under the bare key, so chunk removal starts at 1.
                    for (i in 1 until prefs.getInt("$key#parts", 0)) prefs.remove("$key#$i")
                    prefs.remove("$key#parts")
                    prefs.remove(key)
                    return this
                }

                @Throws(BackingStoreException::class)
                override fun clear(): Editor {
                    prefs.clear()
                    return this
                }

                /**
                 * Puts already write to the node, so apply and commit only force a flush to the
                 * backing store.
                 */
                override fun apply() = prefs.flush()
                @Throws(BackingStoreException::class)
                override fun commit(): Boolean {
                    prefs.flush()
                    // Reports true whenever the flush did not throw.
                    return true
                }
            }
        }
    }
}
