/*
 * Base64 via java.util.Base64; the flags argument is ignored, so encoded output never wraps.
 */
package android.util

object Base64 {
    const val DEFAULT = 0
    const val NO_WRAP = 2

    fun encodeToString(data: ByteArray, flags: Int): String =
        java.util.Base64.getEncoder().encodeToString(data)

    /**
     * The MIME decoder skips line breaks and other non-alphabet characters.
     */
    fun decode(text: String, flags: Int): ByteArray =
        java.util.Base64.getMimeDecoder().decode(text)
}
