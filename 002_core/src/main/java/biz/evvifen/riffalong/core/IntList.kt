/*
 * Growable int array: add doubles capacity when full, and toIntArray copies only the first `size`
 * values.
 */
package biz.evvifen.riffalong.core

import kotlin.math.max

class IntList(capacity: Int = 16) {
    private var values = IntArray(max(capacity, 1))
    var size = 0
        private set

    fun add(v: Int) {
        if (size == values.size) values = values.copyOf(size * 2)
        values[size++] = v
    }

    operator fun get(i: Int): Int = values[i]

    fun toIntArray(): IntArray = values.copyOf(size)
}
