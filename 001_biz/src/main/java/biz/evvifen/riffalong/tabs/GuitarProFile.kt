package biz.evvifen.riffalong.tabs

import java.io.File

/**
 * Recognises Guitar Pro files by extension and by signature: the legacy
 * GP 3/4/5 binary format, BCFS/BCFZ containers (`.gpx`), and ZIP archives
 * holding a `Content/score.gpif` score (`.gp`). No parsing happens here.
 */
object GuitarProFile {
    val extensions = setOf("gp", "gp3", "gp4", "gp5", "gpx")

    /** True when [name]'s extension is one of [extensions] (case-insensitive). */
    fun hasGuitarProExtension(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase() in extensions

    /**
     * True when [file]'s bytes match a known Guitar Pro signature. Reads the
     * whole file.
     */
    fun isValid(file: File): Boolean =
        file.length() >= 4 && isValid(file.readBytes())

    /** True when [data]'s leading bytes match a known Guitar Pro signature. */
    fun isValid(data: ByteArray): Boolean {
        // Only the first 32 bytes at most are compared; shorter data is not padded.
        val head = data.copyOf(minOf(32, data.size))

        // Legacy .gp3/.gp4/.gp5: length-prefixed version string.
        val fichier = "FICHIER GUITAR PRO".toByteArray()
        // Byte 0 is the version-string length and must cover the full signature; the data needs at
        // least 19 bytes.
        if (head.size > fichier.size && (head[0].toInt() and 0xFF) >= fichier.size &&
            head.copyOfRange(1, 1 + fichier.size).contentEquals(fichier)) return true

        // .gpx: BCFZ or BCFS container header.
        if (head.startsWith("BCFZ".toByteArray()) || head.startsWith("BCFS".toByteArray())) return true

        // .gp: a ZIP archive; scan all of it for the "Content/score.gpif"
        // entry name rather than only the first local-file header.
        if (head.startsWith(byteArrayOf(0x50, 0x4B, 0x03, 0x04))) {
            // Scans the whole data, not just the head.
            return data.indexOf("Content/score.gpif".toByteArray()) >= 0
        }
        return false
    }

    /** The best-guess Guitar Pro extension for raw file [data] (never null — falls back to `gp`). */
    fun extension(data: ByteArray): String = when {
        data.startsWith(byteArrayOf(0x50, 0x4B, 0x03, 0x04)) -> "gp"
        // "BCF" matches both BCFZ and BCFS headers.
        data.startsWith("BCF".toByteArray()) -> "gpx"
        data.size > 24 -> {
            // Reads up to 30 bytes after the length byte. The data is not validated, and short
            // unknown data falls back to "gp".
            val text = String(data, 1, minOf(30, data.size - 1), Charsets.ISO_8859_1)
            when {
                "v5" in text -> "gp5"
                "v4" in text -> "gp4"
                else -> "gp3"
            }
        }
        else -> "gp"
    }

    private fun ByteArray.startsWith(prefix: ByteArray): Boolean =
        size >= prefix.size && copyOf(prefix.size).contentEquals(prefix)

    private fun ByteArray.indexOf(needle: ByteArray): Int {
        // If the needle is longer than the array, the range is empty and -1 is returned.
        outer@ for (i in 0..size - needle.size) {
            for (j in needle.indices) if (this[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }
}
