/*
 * Wraps text unchanged; parse and toString hand back the same string.
 */
package android.net

class Uri private constructor(val path: String) {
    override fun toString(): String = path

    companion object {
        fun parse(text: String): Uri = Uri(text)
    }
}
